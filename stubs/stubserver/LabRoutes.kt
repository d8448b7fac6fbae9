/*
 * Stand-in for the app's backend, written from the app's own calls (the api/lab calls of TaiApi and the
 * Lab* DTOs, AdminWebScreen's "lab" page): the admin panel. Only accounts marked admin
 * (Account.isAdmin) may call it, each section as its Account.labPermissions allow ("all" allows every
 * one); others get 403. Users are banned, unbanned and given or stripped of PRO for real; the moderation
 * queue holds the revisions publishing sends (State.revisions); reports, appeals and tag suggestions are
 * kept in State; the stats are counted from the state and the logs are the server's own requests.
 */
package stubserver

import java.io.File
import java.lang.management.ManagementFactory
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

fun Router.addLabRoutes(state: State) {
    get("api/lab/me") { call ->
        val account = labAccount(call, null)
        linkedMapOf(
            "user_id" to account.id,
            "username" to account.username,
            "is_super_admin" to ("all" in account.labPermissions),
            "permissions" to account.labPermissions,
        )
    }

    get("api/lab/stats") { call ->
        labAccount(call, "stats")
        labStats(state)
    }

    get("api/lab/operations/overview") { call ->
        labAccount(call, "stats")
        val now = state.now()
        val failures = state.requestLog.filter { it.status >= 500 }
        linkedMapOf(
            "updated_at" to iso(now),
            "health" to linkedMapOf("database" to "ok", "redis" to null, "system" to systemMetrics()),
            "open_incident_count" to failures.count { it.at.isAfter(now.minus(1, ChronoUnit.HOURS)) },
            "critical_incident_count" to failures.count { it.at.isAfter(now.minus(5, ChronoUnit.MINUTES)) },
            "maintenance_enabled" to state.maintenance,
        )
    }

    // lines: how many of the newest lines (1..1000); level: INFO, WARNING or ERROR, empty for all.
    get("api/lab/logs") { call ->
        labAccount(call, "logs")
        val lines = call.query["lines"]?.let { it.toIntOrNull()?.takeIf { n -> n in 1..1000 } ?: throw invalid("lines") } ?: 250
        val level = call.query["level"].orEmpty()
        val matching = state.requestLog.filter { level.isEmpty() || it.level.equals(level, ignoreCase = true) }
        linkedMapOf("logs" to matching.takeLast(lines).map { it.text })
    }

    // q matches the username, the id or the T-ID (its digits); 20 users a page, by id.
    get("api/lab/users") { call ->
        labAccount(call, "users")
        val page = call.query["page"]?.let { it.toIntOrNull()?.takeIf { p -> p >= 1 } ?: throw invalid("page") } ?: 1
        val query = call.query["q"]?.trim()?.removePrefix("@").orEmpty()
        val digits = query.filter(Char::isDigit)
        val found = state.accounts.filter { account ->
            query.isEmpty() || account.username.contains(query, ignoreCase = true) ||
                (digits.isNotEmpty() && (account.id.toString() == digits || account.profileId.contains(digits)))
        }.sortedBy { it.id }
        linkedMapOf(
            "users" to found.drop((page - 1) * USERS_PER_PAGE).take(USERS_PER_PAGE).map { labUser(it) },
            "total" to found.size,
            "page" to page,
            "per_page" to USERS_PER_PAGE,
            "error" to null,
        )
    }

    // The ban takes effect on the account's next call: TaiServer.authorize answers it 403 account_banned.
    post("api/lab/users/{user_id}/ban") { call ->
        labAccount(call, "users")
        val account = labTarget(state, call)
        account.banned = true
        account.banReason = call.string("reason")?.trim()?.ifEmpty { null }
        done()
    }

    post("api/lab/users/{user_id}/unban") { call ->
        labAccount(call, "users")
        val account = labTarget(state, call)
        account.banned = false
        account.banReason = null
        done()
    }

    // Adds months to PRO (from now, or from its end if still running); revoke ends it at once.
    post("api/lab/users/{user_id}/pro") { call ->
        labAccount(call, "users")
        val account = labTarget(state, call)
        if (call.body.get("revoke")?.takeUnless { it.isJsonNull }?.asBoolean == true) {
            account.proUntil = null
        } else {
            val months = call.long("months")?.takeIf { it in 1..36 } ?: throw invalid("months")
            val from = account.proUntil?.takeIf { account.isPro } ?: state.now()
            account.proUntil = from.atOffset(ZoneOffset.UTC).plusMonths(months).toInstant()
        }
        done()
    }

    get("api/lab/ugc/moderation") { call ->
        labAccount(call, "characters")
        linkedMapOf("items" to state.revisions.filter { it.status == "pending" }.map { moderationItem(state, it) })
    }

    // approved: the revision's texts go live and the character becomes public; needs_changes and
    // rejected leave the character as it is, with the reason kept for the author.
    post("api/lab/ugc/moderation/{revision_id}/decision") { call ->
        labAccount(call, "characters")
        val revision = state.revisions.firstOrNull { it.id.toString() == call.param("revision_id") }
            ?: throw apiError(404, "revision_not_found", "Ревизия не найдена.")
        val decision = call.requireString("decision")
        if (decision !in setOf("approved", "needs_changes", "rejected")) throw invalid("decision")
        if (revision.status != "pending") throw alreadyDecided()
        revision.status = decision
        revision.reason = call.string("reason")?.trim()?.ifEmpty { null }
        if (decision == "approved") {
            revision.character.apply {
                name = revision.fields.getValue("name")
                description = revision.fields.getValue("description")
                prompt = revision.fields.getValue("prompt")
                startMessage = revision.fields.getValue("start_message")
                isPublic = true
            }
            state.liveVersions[revision.character.id] = revision.fields
        }
        done()
    }

    get("api/lab/ugc/safety-queue") { call ->
        labAccount(call, "characters")
        linkedMapOf(
            "reports" to state.reports.filter { it.status == "open" }.map {
                linkedMapOf(
                    "id" to it.id, "character_id" to it.characterId, "category" to it.category,
                    "comment" to it.comment, "created_at" to iso(it.createdAt),
                )
            },
            "appeals" to state.appeals.filter { it.status == "pending" }.map {
                linkedMapOf(
                    "id" to it.id, "character_id" to it.characterId, "decision_id" to it.decisionId,
                    "message" to it.message, "created_at" to iso(it.createdAt),
                )
            },
        )
    }

    // suspended takes the character out of the catalogue; dismissed closes the report.
    post("api/lab/ugc/reports/{item_id}/decision") { call ->
        labAccount(call, "characters")
        val report = state.reports.firstOrNull { it.id.toString() == call.param("item_id") } ?: throw itemNotFound()
        val status = call.requireString("status")
        if (status !in setOf("suspended", "dismissed")) throw invalid("status")
        if (report.status != "open") throw alreadyDecided()
        report.status = status
        if (status == "suspended") state.characters.firstOrNull { it.id == report.characterId }?.isPublic = false
        done()
    }

    // accepted puts the suspended character back into the catalogue; denied closes the appeal.
    post("api/lab/ugc/appeals/{item_id}/decision") { call ->
        labAccount(call, "characters")
        val appeal = state.appeals.firstOrNull { it.id.toString() == call.param("item_id") } ?: throw itemNotFound()
        val status = call.requireString("status")
        if (status !in setOf("accepted", "denied")) throw invalid("status")
        if (appeal.status != "pending") throw alreadyDecided()
        appeal.status = status
        if (status == "accepted") state.characters.firstOrNull { it.id == appeal.characterId }?.isPublic = true
        done()
    }

    get("api/lab/ugc/tag-suggestions") { call ->
        labAccount(call, "categories")
        linkedMapOf("items" to state.tagSuggestions.filter { it.status == "pending" }.map { suggestion ->
            linkedMapOf(
                "id" to suggestion.id,
                "name" to suggestion.name,
                "description" to suggestion.description,
                "suggested_by_name" to state.accountById(suggestion.accountId)?.username,
            )
        })
    }

    // approved adds the tag to api/v2/tags.
    post("api/lab/ugc/tag-suggestions/{tag_id}/decision") { call ->
        labAccount(call, "categories")
        val suggestion = state.tagSuggestions.firstOrNull { it.id.toString() == call.param("tag_id") } ?: throw itemNotFound()
        val decision = call.requireString("decision")
        if (decision !in setOf("approved", "rejected")) throw invalid("decision")
        if (suggestion.status != "pending") throw alreadyDecided()
        suggestion.status = decision
        if (decision == "approved") {
            val id = (state.tags.maxOfOrNull { it.id } ?: 0) + 1
            state.tags += Tag(id, suggestion.name.lowercase().replace(' ', '-'), suggestion.name, suggestion.description)
        }
        done()
    }

    // The full lab, opened by AdminWebScreen with the session cookie: a plain page over the same state.
    get("lab") { call ->
        val account = labAccount(call, null)
        RawBody("text/html; charset=utf-8", labPage(state, account).toByteArray(Charsets.UTF_8))
    }
}

/** A version of an own character sent for review: its texts as they were when it was published. */
class Revision(val id: Long, val character: Character, val submittedAt: Instant) {
    val fields: Map<String, String> = linkedMapOf(
        "name" to character.name,
        "description" to character.description,
        "prompt" to character.prompt,
        "start_message" to character.startMessage,
    )

    /** "pending" until decided: "approved", "needs_changes" or "rejected", with the reason for the author. */
    var status = "pending"
    var reason: String? = null
}

/** A user's report on a character: "open" until "suspended" or "dismissed". */
class CharacterReport(val id: Long, val characterId: String, val category: String, val comment: String?, val createdAt: Instant) {
    var status = "open"
}

/** An author's appeal against the report decision [decisionId] (a suspension): "pending" until decided. */
class Appeal(val id: Long, val characterId: String, val decisionId: Long, val message: String?, val createdAt: Instant) {
    var status = "pending"
}

/** One answered request, as api/lab/logs shows it. */
class RequestLogLine(val at: Instant, val method: String, val path: String, val status: Int) {
    val level: String get() = if (status >= 500) "ERROR" else if (status >= 400) "WARNING" else "INFO"
    val text: String get() = "${iso(at)} $level $method /$path $status"
}

/** Sends the character's current texts for review (what publishing an own character does). */
fun State.submitRevision(character: Character): Revision =
    Revision(newLabId(), character, now()).also { revisions += it }

/** Called by TaiServer for every answered request; keeps the newest [MAX_LOG_LINES]. */
fun logRequest(state: State, method: String, path: String, status: Int) {
    state.requestLog += RequestLogLine(state.now(), method, path.trim('/'), status)
    while (state.requestLog.size > MAX_LOG_LINES) state.requestLog.removeFirst()
}

/** The admin account "admin", and one author's character, report, appeal and tag suggestion waiting in the queues. */
fun seedLab(state: State) {
    state.createAccount("admin").isAdmin = true
    val author = state.createAccount("mira")
    state.blockedPhrases += "казино"
    val archivist = Character(
        "201", "Лунный архивариус", "Хранитель библиотеки на обратной стороне Луны.", listOf(2),
        prompt = "Ты — архивариус лунной библиотеки. Говоришь неторопливо и знаешь каждую книгу.",
        startMessage = "Тише, здесь спят книги. Что вы ищете?", isPublic = false, authorId = author.id,
    )
    val baron = Character(
        "202", "Барон Мглы", "Владелец туманного поместья.", listOf(4),
        prompt = "Ты — барон, хозяин поместья, окутанного туманом.", startMessage = "Входите, раз пришли.",
        isPublic = false, authorId = author.id,
    )
    state.characters += listOf(archivist, baron)
    state.submitRevision(archivist)
    val now = state.now()
    val suspension = CharacterReport(state.newLabId(), baron.id, "violence", null, now).apply { status = "suspended" }
    state.reports += suspension
    state.reports += CharacterReport(state.newLabId(), "102", "spam", "Персонаж рекламирует сторонний сайт.", now)
    state.appeals += Appeal(state.newLabId(), baron.id, suspension.id, "Я переписала описание, прошу вернуть персонажа.", now)
    state.tagSuggestions += TagSuggestion(state.newTagSuggestionId(), "Киберпанк", "Неон, корпорации и импланты.", author.id)
}

private const val USERS_PER_PAGE = 20
private const val MAX_LOG_LINES = 1000

/** The caller, if it is an admin with [permission] (null: any admin). */
private fun labAccount(call: Call, permission: String?): Account {
    val account = call.user
    if (!account.isAdmin) throw apiError(403, "admin_required", "Нет доступа к админке.")
    if (permission != null && "all" !in account.labPermissions && permission !in account.labPermissions) {
        throw apiError(403, "permission_denied", "Недостаточно прав для этого раздела.")
    }
    return account
}

private fun labTarget(state: State, call: Call): Account =
    call.param("user_id").toLongOrNull()?.let { state.accountById(it) }
        ?: throw apiError(404, "user_not_found", "User not found")

private fun itemNotFound() = apiError(404, "item_not_found", "Заявка не найдена.")

private fun alreadyDecided() = apiError(409, "already_decided", "Решение по заявке уже принято.")

private fun done() = linkedMapOf("success" to true, "error" to null)

private fun labStats(state: State): Map<String, Any?> {
    val now = state.now()
    val today = state.today().atStartOfDay(ZoneOffset.UTC).toInstant()
    val week = now.minus(7, ChronoUnit.DAYS)
    return linkedMapOf(
        "users" to state.accounts.size,
        "active_today" to state.accounts.count { it.lastActive?.isBefore(today) == false },
        "active_week" to state.accounts.count { it.lastActive?.isAfter(week) == true },
        "messages_total" to state.accounts.sumOf { it.messageCount },
        "pro_users" to state.accounts.count { it.isPro },
        "characters_total" to state.characters.size,
        "public_characters" to state.characters.count { it.isPublic },
        "redis" to null,
        "database" to "ok",
        "error" to null,
    )
}

private fun labUser(account: Account): Map<String, Any?> = linkedMapOf(
    "id" to account.id,
    "username" to account.username,
    "profile_id" to account.profileId,
    "is_banned" to account.banned,
    "pro" to if (account.isPro) account.proUntil?.let(::iso) else null,
    "message_count" to account.messageCount,
    "last_active" to account.lastActive?.let(::iso),
    "model" to account.modelPreference,
    "age_suspicious" to account.ageSuspicious,
)

/** LabModerationItem: the revision's texts, its changes against the approved version and the phrase check. */
private fun moderationItem(state: State, revision: Revision): Map<String, Any?> {
    val character = revision.character
    val live = state.liveVersions[character.id]
    val author = character.authorId?.let { state.accountById(it) }
    val blocked = state.blockedPhrases.filter { phrase -> revision.fields.values.any { it.contains(phrase, ignoreCase = true) } }
    return linkedMapOf(
        "revision_id" to revision.id,
        "character_id" to character.id,
        "name" to revision.fields["name"],
        "author_name" to author?.username,
        "author_id" to author?.id,
        "submitted_at" to iso(revision.submittedAt),
        "has_live_version" to (live != null),
        "description" to revision.fields["description"],
        "prompt" to revision.fields["prompt"],
        "start_message" to revision.fields["start_message"],
        "structured" to linkedMapOf(
            "Категории" to character.categoryIds.mapNotNull { id -> state.categories.firstOrNull { it.id == id }?.name }.joinToString(", "),
            "Теги" to character.tagIds.mapNotNull { id -> state.tags.firstOrNull { it.id == id }?.name }.joinToString(", "),
        ).filterValues { it.isNotEmpty() },
        "diff" to revision.fields.filter { (field, value) -> live != null && live[field] != value }
            .mapValues { (field, value) -> linkedMapOf("before" to live?.get(field), "after" to value) },
        "automated_checks" to linkedMapOf("passed" to blocked.isEmpty(), "blocked_phrases" to blocked),
    )
}

/** This machine's load as the JVM sees it, in percent; the network speed is not measured. */
private fun systemMetrics(): Map<String, Any?> {
    val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
    val runtime = Runtime.getRuntime()
    val root = File("/")
    return linkedMapOf(
        "cpu" to os?.cpuLoad?.takeIf { it >= 0 }?.let { it * 100 },
        "memory" to (runtime.totalMemory() - runtime.freeMemory()) * 100.0 / runtime.maxMemory(),
        "disk" to root.totalSpace.takeIf { it > 0 }?.let { (it - root.usableSpace) * 100.0 / it },
        "net_speed_mbps" to null,
    )
}

private val STAT_LABELS = mapOf(
    "users" to "Пользователи", "active_today" to "Активны сегодня", "active_week" to "Активны за неделю",
    "messages_total" to "Сообщения", "pro_users" to "PRO", "characters_total" to "Персонажи",
    "public_characters" to "Публичные персонажи", "database" to "База данных",
)

private fun labPage(state: State, account: Account): String {
    fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val stats = labStats(state).entries.filter { it.key in STAT_LABELS && it.value != null }.joinToString("") { (key, value) ->
        "<tr><td>${STAT_LABELS.getValue(key)}</td><td>${esc(value.toString())}</td></tr>"
    }
    val characters = state.characters.joinToString("") { character ->
        val author = character.authorId?.let { state.accountById(it)?.username }?.let { "@$it" } ?: "T-AI"
        "<tr><td>${esc(character.id)}</td><td>${esc(character.name)}</td><td>${esc(author)}</td>" +
            "<td>${if (character.isPublic) "публичный" else "скрыт"}</td></tr>"
    }
    val categories = state.categories.joinToString("") { "<li>${esc(it.name)} — ${esc(it.description)}</li>" }
    val admins = state.accounts.filter { it.isAdmin }.joinToString("") { "<li>@${esc(it.username)}: ${esc(it.labPermissions.joinToString())}</li>" }
    return """<!doctype html>
<html lang="ru"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>T-AI Lab</title></head><body>
<h1>T-AI Lab</h1>
<p>Вы вошли как @${esc(account.username)}.</p>
<h2>Статистика</h2><table>$stats</table>
<h2>Очереди</h2><p>На модерации: ${state.revisions.count { it.status == "pending" }} · жалоб: ${state.reports.count { it.status == "open" }} ·
апелляций: ${state.appeals.count { it.status == "pending" }} · предложений категорий: ${state.tagSuggestions.count { it.status == "pending" }}</p>
<h2>Персонажи</h2><table><tr><th>ID</th><th>Имя</th><th>Автор</th><th>Статус</th></tr>$characters</table>
<h2>Категории</h2><ul>$categories</ul>
<h2>Администраторы</h2><ul>$admins</ul>
</body></html>
"""
}
