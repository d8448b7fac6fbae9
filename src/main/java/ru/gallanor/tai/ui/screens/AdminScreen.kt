/*
 * Renders a tabbed admin panel over AdminViewModel. Each AdminSection collects its own ViewState
 * flow, and sectionItems renders it as a loading item, an error with retry, or content. Switching
 * tabs loads any section that is not yet Success. While the overview is selected, a LaunchedEffect
 * runs refreshLiveSnapshotLoop and is cancelled when the tab changes. Card actions (revision
 * decisions, report, appeal and tag decisions, ban and PRO) first open a confirmation dialog, then
 * call callbacks remembered per viewModel. The view model's busy values disable buttons, and its
 * message flow feeds a snackbar that is consumed after showing.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.gallanor.tai.data.api.LabModerationItem
import ru.gallanor.tai.data.api.LabOperationsOverview
import ru.gallanor.tai.data.api.LabSafetyQueue
import ru.gallanor.tai.data.api.LabStatsResponse
import ru.gallanor.tai.data.api.LabUserDto
import ru.gallanor.tai.data.api.LabUsersResponse
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiSnackbarHost
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.AdminViewModel
import ru.gallanor.tai.ui.viewmodels.ViewState
import ru.gallanor.tai.util.formatTid
import ru.gallanor.tai.ui.screens.ComposableSingletonsAdminScreenKt as Labels

/**
 * The admin panel (AdminRoute): a tab per AdminSection over AdminViewModel. The refresh button reloads the
 * shown section; the overview refreshes its live numbers every 30 s while shown; the full lab opens in
 * AdminWebScreen.
 */
@Composable
fun AdminScreen(
    onBackClick: () -> Unit,
    onOpenDrawer: () -> Unit,
    onOpenFullLab: () -> Unit,
    showDrawerButton: Boolean = true,
    viewModel: AdminViewModel = viewModel(),
) {
    // Each state is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED.
    val stats by viewModel.statsState.collectAsStateWithLifecycle()
    val operations by viewModel.operationsState.collectAsStateWithLifecycle()
    val statsUpdatedAt by viewModel.statsUpdatedAt.collectAsStateWithLifecycle()
    val liveRefreshError by viewModel.liveRefreshError.collectAsStateWithLifecycle()
    val moderation by viewModel.moderationState.collectAsStateWithLifecycle()
    // The busy values are compared only with null below. Any non-null value disables the actions
    // on every card of that kind.
    val busyRevisionId by viewModel.busyRevisionId.collectAsStateWithLifecycle()
    val safety by viewModel.safetyState.collectAsStateWithLifecycle()
    val tags by viewModel.tagsState.collectAsStateWithLifecycle()
    val busyQueueItem by viewModel.busyQueueItem.collectAsStateWithLifecycle()
    val users by viewModel.usersState.collectAsStateWithLifecycle()
    val busyUserId by viewModel.busyUserId.collectAsStateWithLifecycle()
    val logs by viewModel.logsState.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()

    // rememberSaveable keeps the selected tab and the search text across configuration changes and
    // state restoration.
    var section by rememberSaveable { mutableStateOf(AdminSection.OVERVIEW) }
    var userQuery by rememberSaveable { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }

    // Each wrapper is created once per viewModel instance. The same callback object is then passed
    // down on every recomposition.
    val refreshOverview = remember(viewModel) { RefreshOverviewFunction(viewModel) }
    val loadModeration = remember(viewModel) { LoadModerationFunction(viewModel) }
    val loadSafety = remember(viewModel) { LoadSafetyFunction(viewModel) }
    val loadTags = remember(viewModel) { LoadTagsFunction(viewModel) }
    val refreshUsers = remember(viewModel) { RefreshUsersFunction(viewModel) }
    val loadLogs = remember(viewModel) { LoadLogsFunction(viewModel) }
    val decideRevision = remember(viewModel) { DecideRevisionFunction(viewModel) }
    val decideQueueItem = remember(viewModel) { DecideQueueItemFunction(viewModel) }
    val changeUsersPage = remember(viewModel) { ChangeUsersPageFunction(viewModel) }
    // Recomputed on each composition from the selected tab, so the top-bar refresh always reloads
    // the tab on screen.
    val reloadSection: () -> Unit = when (section) {
        AdminSection.OVERVIEW -> refreshOverview
        AdminSection.MODERATION -> loadModeration
        AdminSection.SAFETY -> loadSafety
        AdminSection.TAGS -> loadTags
        AdminSection.USERS -> refreshUsers
        AdminSection.LOGS -> loadLogs
    }

    // Keyed on the message. showSnackbar suspends until the snackbar goes away, so consumeMessage
    // runs only after the text has been seen.
    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(tr(text))
        viewModel.consumeMessage()
    }
    // The overview loads itself and, as the permissions allow, moderation, safety and tags; a section
    // nothing has loaded yet (users, logs, one the overview skipped) loads when first opened.
    LaunchedEffect(section) {
        val state = when (section) {
            AdminSection.OVERVIEW -> stats
            AdminSection.MODERATION -> moderation
            AdminSection.SAFETY -> safety
            AdminSection.TAGS -> tags
            AdminSection.USERS -> users
            AdminSection.LOGS -> logs
        }
        // Example: opening USERS while it is Loading or Error calls refreshUsers, and reopening it
        // after Success does nothing. The overview is skipped, because the effect below covers it.
        if (section != AdminSection.OVERVIEW && state !is ViewState.Success) reloadSection()
    }
    LaunchedEffect(viewModel, section) {
        // The call runs in this effect's coroutine, which is cancelled when section or viewModel
        // changes. Leaving the overview therefore stops it.
        if (section == AdminSection.OVERVIEW) viewModel.refreshLiveSnapshotLoop()
    }

    // Derived outside the list so the TAGS branch and tagItem share one list. Any state other than
    // Success yields an empty list.
    val tagList = (tags as? ViewState.Success)?.data?.items.orEmpty()
    // Builds the per-index renderer from the list, the busy queue item and the decision callback.
    // It is invoked below as tagItem(index).
    val tagItem = TagSuggestionListItem(tagList, busyQueueItem, decideQueueItem)
    val userList = (users as? ViewState.Success)?.data?.users.orEmpty()
    // A per-index renderer over userList, given the busy user id and one remembered callback per
    // user action.
    val userItem = UserListItem(
        userList,
        busyUserId,
        onBan = remember(viewModel) { BanUserFunction(viewModel) },
        onUnban = remember(viewModel) { UnbanUserFunction(viewModel) },
        onGrantPro = remember(viewModel) { GrantProFunction(viewModel) },
        onRevokePro = remember(viewModel) { RevokeProFunction(viewModel) },
    )

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "Админка",
                navigationIcon = { IconButton(onClick = onBackClick, content = Labels.backIcon) },
                actions = {
                    IconButton(onClick = reloadSection, content = Labels.refreshIcon)
                    if (showDrawerButton) {
                        IconButton(onClick = onOpenDrawer, content = Labels.menuIcon)
                    }
                },
            )
        },
        snackbarHost = { TaiSnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Tabs come from AdminSection.entries in order, so the entry's ordinal is also its tab
            // index.
            PrimaryScrollableTabRow(selectedTabIndex = section.ordinal, edgePadding = 8.dp) {
                AdminSection.entries.forEach { entry ->
                    Tab(selected = section == entry, onClick = { section = entry }, text = { LocalizedText(entry.title) })
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (section) {
                    AdminSection.OVERVIEW -> {
                        // Stats go through sectionItems with a retry. Operations are handled
                        // separately below, with no retry.
                        sectionItems(stats, refreshOverview) { data ->
                            item { StatsCard(data, statsUpdatedAt, liveRefreshError) }
                        }
                        // While operations are loading, nothing is added; an error shows without a
                        // retry button, because onRetry is null.
                        when (val state = operations) {
                            is ViewState.Success -> item { OperationsCard(state.data) }
                            is ViewState.Error -> item { AdminError(state.message, null) }
                            ViewState.Loading -> Unit
                        }
                        item {
                            Button(onClick = onOpenFullLab, modifier = Modifier.fillMaxWidth(), content = Labels.openFullLabButtonContent)
                        }
                        item(content = Labels.fullLabHintItem)
                    }
                    AdminSection.MODERATION -> {
                        // A manual reload in addition to the top-bar refresh, shown even while the
                        // list is loading or has failed.
                        item { OutlinedButton(onClick = loadModeration, content = Labels.refreshModerationButtonContent) }
                        sectionItems(moderation, loadModeration) { data ->
                            val list = data.items
                            // Items are keyed by revision_id, so each card's remembered decision
                            // and reason stay with their revision when the list changes.
                            items(
                                count = list.size,
                                key = ModerationItemsKey({ it.revision_id }, list),
                                contentType = ModerationItemsContentType(ModerationItemsNullContentType, list),
                            ) { index ->
                                // The card is busy whenever any revision is busy, not only this one.
                                ModerationCard(list[index], busyRevisionId != null, decideRevision)
                            }
                        }
                    }
                    AdminSection.SAFETY -> sectionItems(safety, loadSafety) { queue ->
                        safetyItems(queue, busyQueueItem, decideQueueItem)
                    }
                    // The data argument is ignored, and tagList is used instead. Both come from
                    // the same tags state, so they match.
                    AdminSection.TAGS -> sectionItems(tags, loadTags) {
                        // For an empty list, the placeholder is the only item, since the loop
                        // below adds none.
                        if (tagList.isEmpty()) item(content = Labels.noTagSuggestionsItem)
                        items(count = tagList.size, contentType = TagContentType(TagsNullLambda, tagList)) { index ->
                            tagItem(index)
                        }
                    }
                    AdminSection.USERS -> {
                        item {
                            // Every keystroke passes the text to searchUsers, and the keyboard's
                            // search action calls it with immediate = true.
                            OutlinedTextField(
                                value = userQuery,
                                onValueChange = {
                                    userQuery = it
                                    viewModel.searchUsers(it)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = Labels.userQueryPlaceholder,
                                leadingIcon = Labels.userQueryIcon,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = { viewModel.searchUsers(userQuery, immediate = true) }),
                            )
                        }
                        // Users are keyed by id, and the pager always follows the list, even when
                        // the page is empty.
                        sectionItems(users, refreshUsers) { data ->
                            items(
                                count = userList.size,
                                key = UsersItemKey({ it.id }, userList),
                                contentType = UsersItemContentType(UsersItemNullContentType, userList),
                            ) { index -> userItem(index) }
                            item { UsersPager(data, changeUsersPage) }
                        }
                    }
                    AdminSection.LOGS -> sectionItems(logs, loadLogs) { data ->
                        val lines = data.logs
                        // The per-line renderer is built once from the log lines, then invoked
                        // with the list scope and an index.
                        val line = LogsItemContent(lines)
                        items(count = lines.size, contentType = LogsItemsContentType(LogsItemsNullContentType, lines)) { index ->
                            line(this, index)
                        }
                    }
                }
            }
        }
    }
}

/** A section's loading indicator, its error with a retry, or its content. */
private fun <T> LazyListScope.sectionItems(state: ViewState<T>, onRetry: () -> Unit, content: LazyListScope.(T) -> Unit) {
    // Loading and Error each add exactly one item. Success hands its data to content, which adds
    // its own items.
    when (state) {
        ViewState.Loading -> item(content = Labels.sectionLoadingItem)
        is ViewState.Error -> item { AdminError(state.message, onRetry) }
        is ViewState.Success -> content(state.data)
    }
}

@Composable
internal fun CenteredAdminLoading() {
    // A padded, centered indicator sized to the list width rather than the whole screen.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { TaiLoadingIndicator() }
}

@Composable
private fun AdminError(message: String, onRetry: (() -> Unit)?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LocalizedText(message, color = MaterialTheme.colorScheme.error)
        // A null onRetry shows only the message, as the operations card does.
        if (onRetry != null) Button(onClick = onRetry, content = Labels.retryButtonContent)
    }
}

@Composable
private fun AdminValueRow(label: String, value: String) {
    // The label is at the start of the row and the value at the end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        LocalizedText(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LocalizedText(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun StatsCard(stats: LabStatsResponse, updatedAt: String?, liveRefreshError: String?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            LocalizedText("Статистика", style = MaterialTheme.typography.titleMedium)
            AdminValueRow("Пользователи", stats.users.toString())
            AdminValueRow("Активны сегодня", stats.active_today.toString())
            AdminValueRow("Активны за неделю", stats.active_week.toString())
            AdminValueRow("Сообщения", stats.messages_total.toString())
            AdminValueRow("PRO", stats.pro_users.toString())
            AdminValueRow("Персонажи", stats.characters_total.toString())
            AdminValueRow("Публичные персонажи", stats.public_characters.toString())
            // The database and Redis rows appear only when the stats carry those fields.
            stats.database?.let { AdminValueRow("База данных", it) }
            stats.redis?.let { AdminValueRow("Redis", it) }
            updatedAt?.let {
                LocalizedText("Обновлено в $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            liveRefreshError?.let { LocalizedText(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun OperationsCard(overview: LabOperationsOverview) {
    val system = overview.health.system
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            LocalizedText("Состояние системы", style = MaterialTheme.typography.titleMedium)
            // "%.0f%%" rounds to a whole percent: for example, 42.6 prints as "43%".
            system.cpu?.let { AdminValueRow("CPU", "%.0f%%".format(it)) }
            system.memory?.let { AdminValueRow("Память", "%.0f%%".format(it)) }
            system.disk?.let { AdminValueRow("Диск", "%.0f%%".format(it)) }
            // One decimal place: for example, 12.34 prints as "12.3".
            system.net_speed_mbps?.let { AdminValueRow("Сеть", "%.1f Мбит/с".format(it)) }
            overview.health.database?.let { AdminValueRow("База данных", it) }
            overview.health.redis?.let { AdminValueRow("Redis", it) }
            // Both incident counts share one row: the open total first, the critical count in
            // brackets.
            AdminValueRow("Открытые инциденты", "${overview.open_incident_count} (критических: ${overview.critical_incident_count})")
            AdminValueRow("Техработы", if (overview.maintenance_enabled) "включены" else "выключены")
        }
    }
}

/**
 * A revision waiting for review: its texts, the changes against the live version and the automated checks,
 * the reason for the author, and the three decisions, each confirmed first.
 */
@Composable
private fun ModerationCard(item: LabModerationItem, busy: Boolean, onDecision: (Long, String, String?) -> Unit) {
    // Remembered per revision_id, so another revision rendered in this slot starts with no dialog
    // and an empty reason.
    var decision by remember(item.revision_id) { mutableStateOf<String?>(null) }
    var reason by remember(item.revision_id) { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            LocalizedText(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            LocalizedText(
                listOfNotNull(item.author_name?.let { "Автор: $it" }, item.submitted_at?.take(16)?.replace('T', ' ')).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            LocalizedText(
                if (item.has_live_version) "Изменение опубликованного персонажа" else "Новый персонаж",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            item.description?.takeIf { it.isNotBlank() }?.let { LocalizedText(it) }
            // Long instructions and first messages are capped at six and four lines so the card
            // stays short.
            item.prompt?.takeIf { it.isNotBlank() }?.let { LocalizedText("Инструкции: $it", style = MaterialTheme.typography.bodySmall, maxLines = 6) }
            item.start_message?.takeIf { it.isNotBlank() }?.let {
                LocalizedText("Первое сообщение: $it", style = MaterialTheme.typography.bodySmall, maxLines = 4)
            }
            item.structured.forEach { (field, value) -> LocalizedText("$field: $value", style = MaterialTheme.typography.bodySmall) }
            // A field added or removed shows its missing side as empty quotes, because null
            // becomes "".
            item.diff.forEach { (field, change) ->
                LocalizedText("$field: «${change.before.orEmpty()}» → «${change.after.orEmpty()}»", style = MaterialTheme.typography.bodySmall)
            }
            val checks = item.automated_checks
            LocalizedText(
                if (checks.passed) "Автопроверка пройдена" else "Автопроверка: " + checks.blocked_phrases.joinToString(", "),
                style = MaterialTheme.typography.bodySmall,
                color = if (checks.passed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = Labels.authorReasonLabel,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These buttons only pick a decision. Nothing is sent until the dialog below is
                // confirmed.
                Button(onClick = { decision = "approved" }, enabled = !busy, content = Labels.approveButtonContent)
                OutlinedButton(onClick = { decision = "needs_changes" }, enabled = !busy, content = Labels.needsChangesButtonContent)
                OutlinedButton(onClick = { decision = "rejected" }, enabled = !busy, content = Labels.rejectButtonContent)
            }
        }
    }
    // The dialog shows while a decision is chosen. Closing it or confirming it resets decision to
    // null.
    decision?.let { chosen ->
        val close = { decision = null }
        // The reason is trimmed once. The dialog shows it only if it is non-empty, and onDecision
        // gets null for an empty reason.
        val text = reason.trim()
        AlertDialog(
            onDismissRequest = close,
            title = { LocalizedText(item.name) },
            text = { LocalizedText(REVISION_DECISIONS.getValue(chosen) + if (text.isEmpty()) "" else "\n$text") },
            confirmButton = {
                TextButton(
                    onClick = {
                        close()
                        onDecision(item.revision_id, chosen, text.ifEmpty { null })
                    },
                    content = Labels.revisionConfirmButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = close, content = Labels.revisionCancelButtonContent) },
        )
    }
}

/**
 * Maps the decision codes sent to onDecision to the labels shown in the confirmation dialog.
 */
private val REVISION_DECISIONS = mapOf("approved" to "Одобрить", "needs_changes" to "Доработка", "rejected" to "Отклонить")

/** Reports first, then appeals; each decided through [onDecision] with its kind and id. */
private fun LazyListScope.safetyItems(queue: LabSafetyQueue, busyItem: String?, onDecision: (String, Long, String) -> Unit) {
    // A header is always added, even when there are no reports.
    item { LocalizedText("Жалобы", style = MaterialTheme.typography.titleMedium) }
    val reports = queue.reports
    if (reports.isEmpty()) item(content = Labels.noReportsItem)
    // Report items are not keyed, so each slot's remembered callback follows the report at that
    // index.
    items(count = reports.size, contentType = SafetyReportContentType(SafetyReportNullLambda, reports)) { index ->
        val report = reports[index]
        // Fixes the kind "report" and this report's id; only the decision string varies.
        val callback = remember(onDecision, report) { { decision: String -> onDecision("report", report.id, decision) } }
        // A null comment becomes an empty line under the category. Busy is true whenever any item is busy.
        QueueDecisionCard(
            "Персонаж ${report.character_id}",
            "Причина: ${report.category}" + "\n" + report.comment.orEmpty(),
            listOf("suspended" to "Заблокировать", "dismissed" to "Отклонить жалобу"),
            busyItem != null,
            callback,
        )
    }
    // Appeals follow reports in the same list, with their own header and placeholder.
    item { LocalizedText("Апелляции", style = MaterialTheme.typography.titleMedium) }
    val appeals = queue.appeals
    if (appeals.isEmpty()) item(content = Labels.noAppealsItem)
    items(count = appeals.size, contentType = SafetyAppealContentType(SafetyAppealNullLambda, appeals)) { index ->
        val appeal = appeals[index]
        // Fixes the kind "appeal" and this appeal's id, so the card passes only the decision
        // string.
        val callback = remember(onDecision, appeal) { { decision: String -> onDecision("appeal", appeal.id, decision) } }
        QueueDecisionCard(
            "Персонаж ${appeal.character_id}",
            "Решение #${appeal.decision_id}" + "\n" + appeal.message.orEmpty(),
            listOf("accepted" to "Принять апелляцию", "denied" to "Отказать"),
            busyItem != null,
            callback,
        )
    }
}

/** A report, appeal or tag suggestion with one button per decision, each confirmed first. */
@Composable
internal fun QueueDecisionCard(
    title: String,
    subtitle: String,
    actions: List<Pair<String, String>>,
    busy: Boolean,
    onAction: (String) -> Unit,
) {
    // Keyed on title and subtitle, so a slot that shows another item's text drops any dialog left
    // open.
    var pending by remember(title, subtitle) { mutableStateOf<Pair<String, String>?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            LocalizedText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Trimming removes the trailing line break a caller leaves when the second line is
            // empty, as with a report that has no comment.
            LocalizedText(subtitle.trim(), style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                actions.forEach { action ->
                    OutlinedButton(onClick = { pending = action }, enabled = !busy) { LocalizedText(action.second) }
                }
            }
        }
    }
    // The pending pair holds the decision code sent to onAction and the label used as the dialog
    // title.
    pending?.let { (decision, label) ->
        val close = { pending = null }
        AlertDialog(
            onDismissRequest = close,
            title = { LocalizedText(label) },
            text = { LocalizedText(title) },
            confirmButton = {
                TextButton(
                    onClick = {
                        close()
                        onAction(decision)
                    },
                    content = Labels.queueConfirmButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = close, content = Labels.queueCancelButtonContent) },
        )
    }
}

/** A user found in the lab: status, activity and the ban / PRO actions, each confirmed first. */
@Composable
internal fun AdminUserCard(
    user: LabUserDto,
    updating: Boolean,
    onBan: () -> Unit,
    onUnban: () -> Unit,
    onGrantPro: () -> Unit,
    onRevokePro: () -> Unit,
) {
    // Holds the confirmation question with the action it guards, remembered per user id.
    var pending by remember(user.id) { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Falls back to the numeric id when there is no username, and the same name appears in every
    // question below.
    val name = user.username?.let { "@$it" } ?: "ID ${user.id}"
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            LocalizedText(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            LocalizedText(
                "ID ${user.id} · ${formatTid(user.profile_id)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Present flags are joined on one line, shown in the error color only when the user is
            // banned.
            val status = listOfNotNull(
                "Заблокирован".takeIf { user.is_banned },
                user.pro?.let { "PRO до ${it.take(10)}" },
                "Возраст под сомнением".takeIf { user.age_suspicious },
            )
            if (status.isNotEmpty()) {
                LocalizedText(
                    status.joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (user.is_banned) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            LocalizedText(
                listOfNotNull(
                    "Сообщений: ${user.message_count}",
                    user.model?.let { "модель $it" },
                    user.last_active?.let { "был(а) ${it.take(16).replace('T', ' ')}" },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one of ban or unban is offered, chosen by the current is_banned flag.
                if (user.is_banned) {
                    OutlinedButton(onClick = { pending = "Разбанить $name?" to onUnban }, enabled = !updating, content = Labels.unbanButtonContent)
                } else {
                    OutlinedButton(onClick = { pending = "Забанить $name?" to onBan }, enabled = !updating, content = Labels.banButtonContent)
                }
                // Granting is always offered. Revoking appears only when the user has a PRO value.
                OutlinedButton(onClick = { pending = "Выдать $name PRO на месяц?" to onGrantPro }, enabled = !updating, content = Labels.grantProButtonContent)
                if (user.pro != null) {
                    OutlinedButton(onClick = { pending = "Отозвать PRO у $name?" to onRevokePro }, enabled = !updating, content = Labels.revokeProButtonContent)
                }
            }
        }
    }
    // The dialog closes first, then the chosen action runs, so the buttons cannot confirm it
    // twice.
    pending?.let { (question, action) ->
        val close = { pending = null }
        AlertDialog(
            onDismissRequest = close,
            text = { LocalizedText(question) },
            confirmButton = {
                TextButton(
                    onClick = {
                        close()
                        action()
                    },
                    content = Labels.userActionConfirmButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = close, content = Labels.userActionCancelButtonContent) },
        )
    }
}

@Composable
private fun UsersPager(users: LabUsersResponse, onPageChange: (Int) -> Unit) {
    // Ceiling division with at least one page: a total of 45 at 20 per page gives (45 + 19) / 20 =
    // 3, and a total of 0 gives 1.
    val pages = maxOf(1, (users.total + users.per_page - 1) / maxOf(1, users.per_page))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Previous is disabled on page 1, and next on the last page. Each button passes the
        // current page plus or minus one.
        OutlinedButton(onClick = { onPageChange(users.page - 1) }, enabled = users.page > 1, content = Labels.previousPageButtonContent)
        LocalizedText("Стр. ${users.page} из $pages · всего ${users.total}")
        OutlinedButton(onClick = { onPageChange(users.page + 1) }, enabled = users.page < pages, content = Labels.nextPageButtonContent)
    }
}
