/*
 * Backs a character browsing screen by exposing paged character lists, categories, favorites and
 * trend filters as flows for the UI to observe. Filter setters store the new query, category or
 * period and call resetAndLoad, which bumps a generation counter, cancels the running load and
 * fetches page 1; loadNextPage then appends further pages. Each load captures the generation it
 * started under, so results or errors from a superseded request are dropped. Favorites change
 * optimistically and are rolled back on failure, while one-off random picks leave through a shared
 * flow.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.CategoryDto
import ru.gallanor.tai.data.api.CharacterDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.api.TrendPreferencesRequest
import ru.gallanor.tai.util.toUserMessage

/**
 * Sentinel category id for setCategoryFilter; loadCharactersPage sends it as the userCreated flag
 * instead of as a category id.
 */
const val USER_CREATED_CATEGORY_ID: Int = -1

class CharactersViewModel : ViewModel() {

    private val api: TaiApi = RetrofitClient.api

    /**
     * Stays Loading or Error only for the first page; later pages report through isLoadingMore and
     * paginationError, so an existing list stays visible.
     */
    private val _charactersState = MutableStateFlow<ViewState<List<CharacterDto>>>(ViewState.Loading)
    val charactersState: StateFlow<ViewState<List<CharacterDto>>> = _charactersState.asStateFlow()

    private val _categoriesState = MutableStateFlow<ViewState<List<CategoryDto>>>(ViewState.Loading)
    val categoriesState: StateFlow<ViewState<List<CategoryDto>>> = _categoriesState.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _paginationError = MutableStateFlow<String?>(null)
    val paginationError: StateFlow<String?> = _paginationError.asStateFlow()

    private val _favoriteIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds.asStateFlow()

    /**
     * Ids whose favorite request is still running; toggleFavorite ignores taps on them until their
     * request finishes.
     */
    private val _favoriteBusyIds = MutableStateFlow<Set<String>>(emptySet())
    val favoriteBusyIds: StateFlow<Set<String>> = _favoriteBusyIds.asStateFlow()

    private val _favoriteError = MutableStateFlow<String?>(null)
    val favoriteError: StateFlow<String?> = _favoriteError.asStateFlow()

    private val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    /**
     * Has no replay, so an id emitted while nothing collects is not delivered later. The one-slot
     * buffer lets emit return without waiting for a slow collector.
     */
    private val _randomCharacterIds = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val randomCharacterIds: SharedFlow<String> = _randomCharacterIds.asSharedFlow()

    /**
     * Starts at "day", so the first load uses the trends endpoint; null switches to plain search.
     */
    private val _trendPeriod = MutableStateFlow<String?>("day")
    val trendPeriod: StateFlow<String?> = _trendPeriod.asStateFlow()

    private val _hideFamiliar = MutableStateFlow(false)
    val hideFamiliar: StateFlow<Boolean> = _hideFamiliar.asStateFlow()

    /**
     * Holds the server's value once a trends response or preference update carries one.
     */
    private val _familiarThreshold = MutableStateFlow(50)
    val familiarThreshold: StateFlow<Int> = _familiarThreshold.asStateFlow()

    private val _trendPreferenceBusy = MutableStateFlow(false)
    val trendPreferenceBusy: StateFlow<Boolean> = _trendPreferenceBusy.asStateFlow()

    /**
     * Next page to request; it only advances after a successful page that reports more data.
     */
    private var currentPage = 1
    private var hasMore = true
    private val pageSize = 30
    private var currentCategoryId: Int? = null
    private var currentQuery: String? = null

    private var charactersJob: Job? = null
    /**
     * Raised by every reset; loads compare the value they captured against it to detect that a
     * newer reset replaced them.
     */
    private var requestGeneration = 0

    /**
     * The three launches run independently, so categories, favorites and characters may arrive in
     * any order.
     */
    init {
        loadCategories()
        loadFavorites()
        resetAndLoad()
    }

    fun setTrendPeriod(period: String?) {
        // Unknown period strings are ignored. The same period is not skipped, so picking it again
        // reloads from page 1.
        if (period != null && period !in setOf("hour", "day", "week", "month", "all")) return
        _trendPeriod.value = period
        resetAndLoad()
    }

    fun setHideFamiliar(hidden: Boolean) {
        // Calls made while a save is running are dropped rather than queued.
        if (_trendPreferenceBusy.value) return
        _trendPreferenceBusy.value = true
        viewModelScope.launch {
            try {
                val response = api.setTrendPreferences(
                    TrendPreferencesRequest(hidden),
                )
                // Applies the values the server returns rather than the requested flag, then
                // reloads so the list matches the saved filter.
                _hideFamiliar.value = response.hide_familiar_characters
                _familiarThreshold.value = response.familiar_message_threshold
                resetAndLoad()
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of being shown as an
                // error.
                throw error
            } catch (error: Exception) {
                _actionError.value = error.toUserMessage("Не удалось сохранить фильтр трендов")
            } finally {
                _trendPreferenceBusy.value = false
            }
        }
    }

    fun loadFavorites() {
        viewModelScope.launch {
            try {
                // Replaces the whole set with the server's ids; on failure the previous set stays.
                _favoriteIds.value = api.getFavoritesTyped().characters.map { it.id }.toSet()
            } catch (error: Exception) {
                _favoriteError.value = error.toUserMessage("Не удалось загрузить избранное")
            }
        }
    }

    fun toggleFavorite(characterId: String) {
        if (characterId in _favoriteBusyIds.value) return
        // The UI flips at once; the request below confirms the change, and the catch block
        // reverses it.
        val wasFavorite = characterId in _favoriteIds.value
        _favoriteBusyIds.value = _favoriteBusyIds.value + characterId
        _favoriteIds.value = if (wasFavorite) {
            _favoriteIds.value - characterId
        } else {
            _favoriteIds.value + characterId
        }
        viewModelScope.launch {
            try {
                if (wasFavorite) api.removeFavorite(characterId) else api.addFavorite(characterId)
                _favoriteError.value = null
            } catch (error: Exception) {
                // Roll back the optimistic update
                _favoriteIds.value = if (wasFavorite) {
                    _favoriteIds.value + characterId
                } else {
                    _favoriteIds.value - characterId
                }
                _favoriteError.value = error.toUserMessage("Не удалось изменить избранное")
            } finally {
                // Runs on success and failure, so the id is always released for the next toggle.
                _favoriteBusyIds.value = _favoriteBusyIds.value - characterId
            }
        }
    }

    fun clearFavoriteError() {
        _favoriteError.value = null
    }

    fun clearActionError() {
        _actionError.value = null
    }

    fun openRandomCharacter() {
        viewModelScope.launch {
            try {
                _randomCharacterIds.emit(api.getRandomCharacter().character.id)
            } catch (error: Exception) {
                _actionError.value = error.toUserMessage("Не удалось выбрать случайного персонажа")
            }
        }
    }

    private fun loadCategories() {
        viewModelScope.launch {
            try {
                val response = api.getCategories()
                _categoriesState.value = ViewState.Success(response.categories)
            } catch (e: Exception) {
                _categoriesState.value = ViewState.Error(
                    e.toUserMessage("Unknown error loading categories")
                )
            }
        }
    }

    fun retry() {
        resetAndLoad()
    }

    /**
     * Bumping the generation before cancelling means a cancelled job that still reaches catch or
     * finally sees a mismatch and leaves the new state alone.
     */
    private fun resetAndLoad() {
        requestGeneration++
        charactersJob?.cancel()
        currentPage = 1
        hasMore = true
        _isLoadingMore.value = false
        _paginationError.value = null
        _charactersState.value = ViewState.Loading
        loadCharactersPage(reset = true)
    }

    /**
     * The default generation is read at call time, so each load carries the counter value current
     * when it was started.
     */
    private fun loadCharactersPage(reset: Boolean, generation: Int = requestGeneration) {
        // Resets always pass. Appends stop while one is already running or after the last page.
        if (!reset && (_isLoadingMore.value || !hasMore)) return

        val requestedPage = if (reset) 1 else currentPage
        charactersJob = viewModelScope.launch {
            // Only appends show the footer spinner; the first page shows through the Loading
            // state.
            if (!reset) _isLoadingMore.value = true
            try {
                val period = _trendPeriod.value
                val query = currentQuery?.takeIf { it.isNotBlank() }
                // USER_CREATED_CATEGORY_ID selects characters created by users and sends no
                // category. A null id sends neither filter.
                val category = currentCategoryId?.takeIf { it != USER_CREATED_CATEGORY_ID }
                // Yields null with no category, false for a real category and true for the
                // sentinel; for example, id 7 sends categoryId 7 and userCreated false.
                val userCreated = currentCategoryId?.equals(USER_CREATED_CATEGORY_ID)
                val response = if (period != null) {
                    api.getCharacterTrends(
                        period = period,
                        query = query,
                        categoryId = category,
                        userCreated = userCreated,
                        page = requestedPage,
                        limit = pageSize,
                    )
                } else {
                    api.searchCharacters(
                        query = query,
                        categoryId = category,
                        userCreated = userCreated,
                        page = requestedPage,
                        limit = pageSize,
                    )
                }
                // Drop responses of requests superseded by a newer reset
                if (generation != requestGeneration) return@launch

                // Either field may be absent from a response; only present values overwrite the
                // stored ones.
                response.hide_familiar_characters?.let { _hideFamiliar.value = it }
                response.familiar_message_threshold?.let { _familiarThreshold.value = it }
                val pageItems = response.characters
                // A reset starts from an empty list; an append builds on the current Success data.
                val current = if (reset) emptyList() else (_charactersState.value as? ViewState.Success)?.data.orEmpty()
                // distinctBy keeps the first occurrence, so a character returned again on a later
                // page keeps its earlier position.
                _charactersState.value = ViewState.Success((current + pageItems).distinctBy { it.id })
                _paginationError.value = null
                // Without has_more, a full page means more may follow. With 30 items, page 2
                // becomes next; with 12 items, hasMore is false and loadNextPage stops.
                hasMore = response.has_more ?: (pageItems.size >= pageSize)
                if (hasMore) currentPage = requestedPage + 1
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A stale request's failure is discarded so it cannot overwrite the state of a
                // newer load.
                if (generation != requestGeneration) return@launch
                val message = error.toUserMessage("Не удалось загрузить персонажей")
                // A failed first page replaces the list with an error; a failed append keeps the
                // loaded items and only sets paginationError.
                if (reset) {
                    _charactersState.value = ViewState.Error(message)
                } else {
                    _paginationError.value = message
                }
            } finally {
                // Only the current request clears the spinner, so a superseded job cannot hide the
                // footer of a newer append.
                if (generation == requestGeneration) _isLoadingMore.value = false
            }
        }
    }

    fun setCategoryFilter(categoryId: Int?) {
        if (currentCategoryId == categoryId) return
        currentCategoryId = categoryId
        resetAndLoad()
    }

    fun setSearchQuery(query: String) {
        // Input is trimmed and blank becomes null; "  cat " and "cat" count as the same query and
        // do not reload.
        val normalized = query.trim().takeIf { it.isNotEmpty() }
        if (currentQuery == normalized) return
        currentQuery = normalized
        resetAndLoad()
    }

    /**
     * Appending only happens over a shown list, so it cannot run during the first load or after
     * its failure.
     */
    fun loadNextPage() {
        val state = _charactersState.value
        if (state !is ViewState.Success) return
        loadCharactersPage(reset = false)
    }

    /**
     * A failed append left currentPage unchanged, so the same page is requested again.
     */
    fun retryNextPage() {
        val state = _charactersState.value
        if (state !is ViewState.Success) return
        loadCharactersPage(reset = false)
    }
}
