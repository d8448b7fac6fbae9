/*
 * Holds the admin screen's state as StateFlows, each wrapping a ViewState of one lab API response,
 * and fills them from RetrofitClient.api calls launched in viewModelScope. Construction calls
 * refreshOverview, which loads the current user and the stats in parallel and then uses the user's
 * permissions to decide which queues to load. User search is debounced and keeps its query and
 * page in private fields, which later reloads reuse. Decisions and user changes each have a busy
 * flow that makes a repeat call return early while it is set, and they report their outcome
 * through message until consumeMessage clears it.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.concurrent.CancellationException
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.gallanor.tai.data.api.LabActionResponse
import ru.gallanor.tai.data.api.LabBanRequest
import ru.gallanor.tai.data.api.LabLogsResponse
import ru.gallanor.tai.data.api.LabMeResponse
import ru.gallanor.tai.data.api.LabModerationDecision
import ru.gallanor.tai.data.api.LabModerationResponse
import ru.gallanor.tai.data.api.LabOperationsOverview
import ru.gallanor.tai.data.api.LabProRequest
import ru.gallanor.tai.data.api.LabSafetyDecision
import ru.gallanor.tai.data.api.LabSafetyQueue
import ru.gallanor.tai.data.api.LabStatsResponse
import ru.gallanor.tai.data.api.LabTagDecision
import ru.gallanor.tai.data.api.LabTagSuggestions
import ru.gallanor.tai.data.api.LabUsersResponse
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.util.toUserMessage

class AdminViewModel : ViewModel() {
    private val api: TaiApi = RetrofitClient.api

    /**
     * Starts as Loading and is set by refreshOverview. Its permissions decide which sections load
     * and whether refreshLiveSnapshot does anything.
     */
    private val _meState = MutableStateFlow<ViewState<LabMeResponse>>(ViewState.Loading)
    val meState: StateFlow<ViewState<LabMeResponse>> = _meState.asStateFlow()

    private val _statsState = MutableStateFlow<ViewState<LabStatsResponse>>(ViewState.Loading)
    val statsState: StateFlow<ViewState<LabStatsResponse>> = _statsState.asStateFlow()

    private val _usersState = MutableStateFlow<ViewState<LabUsersResponse>>(ViewState.Loading)
    val usersState: StateFlow<ViewState<LabUsersResponse>> = _usersState.asStateFlow()

    private val _logsState = MutableStateFlow<ViewState<LabLogsResponse>>(ViewState.Loading)
    val logsState: StateFlow<ViewState<LabLogsResponse>> = _logsState.asStateFlow()

    private val _moderationState = MutableStateFlow<ViewState<LabModerationResponse>>(ViewState.Loading)
    val moderationState: StateFlow<ViewState<LabModerationResponse>> = _moderationState.asStateFlow()

    /**
     * Holds the id of the revision whose decision is in flight, or null when none is.
     * decideRevision returns early while it is non-null.
     */
    private val _busyRevisionId = MutableStateFlow<Long?>(null)
    val busyRevisionId: StateFlow<Long?> = _busyRevisionId.asStateFlow()

    private val _safetyState = MutableStateFlow<ViewState<LabSafetyQueue>>(ViewState.Loading)
    val safetyState: StateFlow<ViewState<LabSafetyQueue>> = _safetyState.asStateFlow()

    private val _tagsState = MutableStateFlow<ViewState<LabTagSuggestions>>(ViewState.Loading)
    val tagsState: StateFlow<ViewState<LabTagSuggestions>> = _tagsState.asStateFlow()

    private val _operationsState = MutableStateFlow<ViewState<LabOperationsOverview>>(ViewState.Loading)
    val operationsState: StateFlow<ViewState<LabOperationsOverview>> = _operationsState.asStateFlow()

    /**
     * Local wall-clock time, as HH:mm:ss, of the last stats load that succeeded. It stays null
     * until the first success.
     */
    private val _statsUpdatedAt = MutableStateFlow<String?>(null)
    val statsUpdatedAt: StateFlow<String?> = _statsUpdatedAt.asStateFlow()

    /**
     * Holds the last refreshLiveSnapshot failure. Only a successful stats refresh clears it, so
     * the screen can keep showing old data along with this text.
     */
    private val _liveRefreshError = MutableStateFlow<String?>(null)
    val liveRefreshError: StateFlow<String?> = _liveRefreshError.asStateFlow()

    /**
     * Uses the key "kind:id", for example "report:42" or "tag:7", so one flow covers all three
     * queue kinds.
     */
    private val _busyQueueItem = MutableStateFlow<String?>(null)
    val busyQueueItem: StateFlow<String?> = _busyQueueItem.asStateFlow()

    private val _busyUserId = MutableStateFlow<Long?>(null)
    val busyUserId: StateFlow<Long?> = _busyUserId.asStateFlow()

    /**
     * One-shot text for the result of an action. It stays set until consumeMessage clears it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Remembered so that refreshUsers, changeUsersPage and mutateUser reload with the same search
     * and page.
     */
    private var currentQuery: String = ""
    private var currentPage: Int = 1
    private var searchJob: Job? = null
    /**
     * Checked by refreshLiveSnapshot so that a new refresh is skipped while the previous one is
     * still running.
     */
    private var liveRefreshJob: Job? = null

    init {
        refreshOverview()
    }

    fun refreshOverview() {
        viewModelScope.launch {
            _meState.value = ViewState.Loading
            _statsState.value = ViewState.Loading
            // Both requests start before either is awaited, so they run at the same time.
            // runCatching turns a failure into a Result, so one failing request neither throws out
            // of await nor cancels the other.
            val meDeferred = async { fetchLabMe() }
            val statsDeferred = async { fetchLabStats() }

            _meState.value = meDeferred.await()
                .fold(
                    onSuccess = { response -> ViewState.Success(response) },
                    onFailure = { error -> ViewState.Error(error.toUserMessage("Нет доступа к админке")) },
                )

            // Only load the sections the current user is allowed to see
            val permissions = (_meState.value as? ViewState.Success<LabMeResponse>)?.data?.permissions
            // permissions is null when the user request failed or its data has none, and then no
            // section loads. Each load call launches its own coroutine, so they run alongside the
            // stats request. For example, ["categories"] loads only tags, while ["all"] loads all
            // four sections.
            if (permissions != null) {
                if ("all" in permissions || "characters" in permissions) {
                    loadModeration()
                    loadSafety()
                }
                if ("all" in permissions || "categories" in permissions) {
                    loadTags()
                }
                if ("all" in permissions || "stats" in permissions) {
                    loadOperations()
                }
            }

            // The stats are awaited only after the section loads have been started. A response
            // that arrives but carries an error field still becomes Error with that server text.
            _statsState.value = statsDeferred.await()
                .fold(
                    onSuccess = { response ->
                        response.error?.let { message -> ViewState.Error(message) }
                            ?: run {
                                // The timestamp is stamped only on this success path, so a failed
                                // load leaves the previous time in place.
                                val success = ViewState.Success(response)
                                markStatsUpdated()
                                success
                            }
                    },
                    onFailure = { error -> ViewState.Error(error.toUserMessage("Не удалось загрузить статистику")) },
                )
        }
    }

    // Runs as one of the parallel requests of the overview refresh.
    private suspend fun fetchLabMe(): Result<LabMeResponse> = runCatching { api.getLabMe() }

    // Runs as one of the parallel requests of the overview refresh.
    private suspend fun fetchLabStats(): Result<LabStatsResponse> = runCatching { api.getLabStats() }

    private fun markStatsUpdated() {
        // A new formatter is created on each call. It uses the device's default locale and time
        // zone.
        _statsUpdatedAt.value = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    }

    fun refreshLiveSnapshot() {
        // A job that has finished is no longer active, so a later call may start again.
        // Overlapping calls are dropped rather than queued.
        if (liveRefreshJob?.isActive == true) return
        val permissions = (_meState.value as? ViewState.Success<LabMeResponse>)?.data?.permissions.orEmpty()
        // An empty list is used while meState is not Success, so live refresh does nothing until
        // the overview has loaded a user with "all" or "stats".
        if ("all" !in permissions && "stats" !in permissions) return
        liveRefreshJob = viewModelScope.launch {
            val statsDeferred = async { runCatching { api.getLabStats() } }
            val operationsDeferred = async { runCatching { api.getLabOperationsOverview() } }

            // Live refresh keeps the last shown data and only reports the failure
            statsDeferred.await().onSuccess { response ->
                if (response.error != null) {
                    // Unlike refreshOverview, a response with an error field leaves statsState
                    // unchanged and only records the text.
                    _liveRefreshError.value = response.error
                } else {
                    _statsState.value = ViewState.Success(response)
                    _liveRefreshError.value = null
                    markStatsUpdated()
                }
            }.onFailure { error ->
                _liveRefreshError.value = error.toUserMessage("Статистика временно не обновляется")
            }

            // This runs after the stats result, so an operations failure overwrites any stats
            // error text. An operations success does not clear liveRefreshError.
            operationsDeferred.await().onSuccess { overview ->
                _operationsState.value = ViewState.Success(overview)
            }.onFailure { error ->
                _liveRefreshError.value = error.toUserMessage("Состояние системы временно не обновляется")
            }
        }
    }

    fun searchUsers(query: String, immediate: Boolean = false) {
        val normalized = query.trim()
        // The page resets to 1 only when the trimmed query changes. Passing the same query, as
        // changeUsersPage and refreshUsers do, keeps the current page.
        if (normalized != currentQuery) currentPage = 1
        currentQuery = normalized
        // Only the newest search may load. Typing "a", "ab", "abc" within 350 ms sends one
        // request, for "abc". If the coroutine is cancelled during the wait, loadUsersNow never runs.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce typed queries unless an immediate search was requested
            if (!immediate) delay(350)
            loadUsersNow()
        }
    }

    /**
     * Repeats the current query at once, without the debounce delay, and keeps the page.
     */
    fun refreshUsers() = searchUsers(currentQuery, immediate = true)

    fun changeUsersPage(page: Int) {
        // Pages below 1 and the page already shown are ignored. No upper bound is checked here.
        if (page >= 1 && page != currentPage) {
            currentPage = page
            searchUsers(currentQuery, immediate = true)
        }
    }

    private suspend fun loadUsersNow() {
        _usersState.value = ViewState.Loading
        _usersState.value = try {
            // The query is already trimmed, so an all-space query becomes "" and is sent as null.
            val response = api.getLabUsers(currentPage, currentQuery.ifBlank { null })
            val error = response.error
            // A response with a non-null error field is shown as Error even though the call itself
            // returned.
            if (error != null) ViewState.Error(error) else ViewState.Success(response)
        } catch (cancellation: CancellationException) {
            // A newer search cancelled this one; it sets the state itself.
            throw cancellation
        } catch (throwable: Throwable) {
            ViewState.Error(throwable.toUserMessage("Не удалось загрузить пользователей"))
        }
    }

    fun loadLogs() {
        viewModelScope.launch {
            _logsState.value = ViewState.Loading
            _logsState.value = try {
                // No call in this class starts a logs load; it runs only when this is called from
                // outside.
                ViewState.Success(api.getLabLogs())
            } catch (throwable: Throwable) {
                ViewState.Error(throwable.toUserMessage("Не удалось загрузить логи"))
            }
        }
    }

    fun loadModeration() {
        viewModelScope.launch {
            _moderationState.value = ViewState.Loading
            _moderationState.value = try {
                ViewState.Success(api.getLabModeration())
            } catch (throwable: Throwable) {
                ViewState.Error(throwable.toUserMessage("Не удалось загрузить очередь модерации"))
            }
        }
    }

    fun decideRevision(revisionId: Long, decision: String, reason: String?) {
        // While one revision is being decided, any further decision is dropped and not queued.
        if (_busyRevisionId.value != null) return
        viewModelScope.launch {
            _busyRevisionId.value = revisionId
            try {
                val result = api.decideLabModeration(revisionId, LabModerationDecision(decision, reason))
                // error() throws IllegalStateException with the server's text, or the fallback
                // text. The catch below turns that into message.
                if (!result.success) error(result.error ?: "Решение не сохранено")
                _message.value = "Решение сохранено"
                // The queue is reloaded inside the same try, so if the reload fails, the catch
                // replaces the success message with the failure text.
                _moderationState.value = ViewState.Success(api.getLabModeration())
            } catch (exception: Exception) {
                _message.value = exception.toUserMessage("Решение не сохранено. Обновите очередь")
            } finally {
                // Runs on success, failure and cancellation, so the busy marker never stays set
                // after the coroutine ends.
                _busyRevisionId.value = null
            }
        }
    }

    fun loadSafety() {
        viewModelScope.launch {
            _safetyState.value = ViewState.Loading
            _safetyState.value = try {
                ViewState.Success(api.getLabSafetyQueue())
            } catch (throwable: Throwable) {
                ViewState.Error(throwable.toUserMessage("Не удалось загрузить жалобы и апелляции"))
            }
        }
    }

    fun loadTags() {
        viewModelScope.launch {
            _tagsState.value = ViewState.Loading
            _tagsState.value = try {
                ViewState.Success(api.getLabTagSuggestions())
            } catch (throwable: Throwable) {
                ViewState.Error(throwable.toUserMessage("Не удалось загрузить предложения категорий"))
            }
        }
    }

    fun loadOperations() {
        viewModelScope.launch {
            _operationsState.value = ViewState.Loading
            _operationsState.value = try {
                ViewState.Success(api.getLabOperationsOverview())
            } catch (throwable: Throwable) {
                ViewState.Error(throwable.toUserMessage("Не удалось загрузить состояние системы"))
            }
        }
    }

    fun decideQueueItem(kind: String, id: Long, decision: String) {
        if (_busyQueueItem.value != null) return
        viewModelScope.launch {
            _busyQueueItem.value = "$kind:$id"
            try {
                // An unknown kind throws before any request is sent, and that throw lands in the
                // catch below.
                val result = when (kind) {
                    "tag" -> api.decideLabTag(id, LabTagDecision(decision))
                    "report" -> api.decideLabReport(id, LabSafetyDecision(decision))
                    "appeal" -> api.decideLabAppeal(id, LabSafetyDecision(decision))
                    else -> error("Неизвестный тип заявки")
                }
                if (!result.success) error(result.error ?: "Решение не сохранено")
                _message.value = "Решение сохранено"
                // Reports and appeals both live in the safety queue, so either one reloads it. The
                // reload launches its own coroutine, so busyQueueItem is cleared before the list
                // finishes reloading.
                when (kind) {
                    "tag" -> loadTags()
                    else -> loadSafety()
                }
            } catch (exception: Exception) {
                _message.value = exception.toUserMessage("Решение не сохранено. Обновите очередь")
            } finally {
                _busyQueueItem.value = null
            }
        }
    }

    fun banUser(userId: Long) = mutateUser(userId, "Пользователь заблокирован") {
        // Every ban sends the same fixed reason text.
        api.labBanUser(userId, LabBanRequest("Заблокирован через T-AI Android"))
    }

    fun unbanUser(userId: Long) = mutateUser(userId, "Пользователь разблокирован") {
        api.labUnbanUser(userId)
    }

    fun grantPro(userId: Long) = mutateUser(userId, "PRO выдан на месяц") {
        api.labManagePro(userId, LabProRequest(1))
    }

    fun revokePro(userId: Long) = mutateUser(userId, "PRO отозван") {
        api.labManagePro(userId, LabProRequest(comment = "Отозвано через T-AI Android", revoke = true))
    }

    /**
     * Shared path for the four user actions. The action must return a LabActionResponse, and its
     * success flag decides whether the success message or the error text is shown.
     */
    private fun mutateUser(
        userId: Long,
        successMessage: String,
        action: suspend () -> LabActionResponse,
    ) {
        // Only one user change runs at a time. A call for any user, including a different one,
        // returns early while busyUserId is set.
        if (_busyUserId.value != null) return
        viewModelScope.launch {
            _busyUserId.value = userId
            try {
                val result = action()
                if (!result.success) error(result.error ?: "Операция не выполнена")
                _message.value = successMessage
                // Called directly rather than launched, so busyUserId stays set until the list has
                // reloaded with the current query and page. loadUsersNow handles its own errors,
                // except cancellation.
                loadUsersNow()
            } catch (exception: Exception) {
                _message.value = exception.toUserMessage("Операция не выполнена")
            } finally {
                _busyUserId.value = null
            }
        }
    }

    fun consumeMessage() {
        // Clearing the message lets the same text show again if the next action produces an
        // identical message.
        _message.value = null
    }
}
