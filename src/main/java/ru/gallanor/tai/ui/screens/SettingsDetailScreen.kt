/*
 * Renders one settings page, chosen by SettingsCategory, inside a scaffold with a back button and
 * a snackbar host. Account settings are collected from SettingsViewModel flows and sent back
 * through its setters. Device settings are read from AppSettings MutableState fields; each change
 * is written through a SessionManager save method and then copied back into AppSettings, so the
 * app and this page recompose at once. The update check state is collected once and used twice: an
 * effect turns its results into snackbars or a pending update, and the About page shows a spinner
 * from it. SettingsFeedback runs for every page, so errors and save results from the view model
 * always surface.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.gallanor.tai.AppSettings
import ru.gallanor.tai.BuildConfig
import ru.gallanor.tai.canChooseBottomNavigationStyle
import ru.gallanor.tai.canToggleBottomNavigation
import ru.gallanor.tai.canToggleSideDrawer
import ru.gallanor.tai.data.local.SessionManager
import ru.gallanor.tai.ui.components.TaiAccentPicker
import ru.gallanor.tai.ui.components.TaiCreditsControl
import ru.gallanor.tai.ui.components.TaiLoadingIndicator
import ru.gallanor.tai.ui.components.TaiSegmentPosition
import ru.gallanor.tai.ui.components.TaiSettingsChoices
import ru.gallanor.tai.ui.components.TaiSettingsRow
import ru.gallanor.tai.ui.components.TaiSettingsSwitch
import ru.gallanor.tai.ui.components.TaiSnackbarHost
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.components.taiSegmentShape
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.setApplicationLanguage
import ru.gallanor.tai.ui.localization.tr
import ru.gallanor.tai.ui.viewmodels.SettingsViewModel
import ru.gallanor.tai.ui.viewmodels.UpdateCheckState

/** The reply models, weakest first; the stronger two need PRO or ULTRA. */
private val modelChoices = listOf(
    ModelChoice("low", "Быстрая"),
    ModelChoice("medium", "Сбалансированная"),
    ModelChoice("high", "Продвинутая · PRO", proOnly = true),
    ModelChoice("very_high", "Максимальная · ULTRA", ultraOnly = true),
)

/**
 * One settings page (SettingsDetailRoute). The model, reply length and language are the account's
 * and go to the server; the rest is this device's, kept by SessionManager and applied at once
 * through AppSettings.
 */
@Composable
fun SettingsDetailScreen(
    category: SettingsCategory,
    sessionManager: SessionManager,
    onBack: () -> Unit,
    viewModel: SettingsViewModel = viewModel(),
) {
    // Collected here rather than in AboutSettings so that one value drives both the result effect
    // below and the About page's spinner.
    val updateCheckState by viewModel.updateCheckState.collectAsStateWithLifecycle()
    // Remembered so the host survives recomposition. ChatSettings gets it too, for its
    // subscription message.
    val snackbarHostState = remember { SnackbarHostState() }

    SettingsFeedback(viewModel, snackbarHostState)
    // Keyed on the state, so the effect runs again whenever the state changes. Any state not
    // listed, such as Checking, returns early without dismissing, which leaves it in place for the
    // About row's spinner.
    LaunchedEffect(updateCheckState) {
        when (val state = updateCheckState) {
            UpdateCheckState.UpToDate -> showLatestVersionMessage(snackbarHostState)
            is UpdateCheckState.Failed -> showUpdateFailureMessage(snackbarHostState, state)
            // The app's update dialog (TaiNavGraph) offers it.
            is UpdateCheckState.Available -> AppSettings.pendingUpdate.value = state.info
            else -> return@LaunchedEffect
        }
        // Reached only after a handled result. It clears the result in the view model so the next
        // check starts from a fresh state.
        viewModel.dismissUpdateCheckState()
    }

    // The scaffold padding is applied before the scroll so content clears the top bar. The inner
    // 16dp padding scrolls with the content.
    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = category.title,
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Назад")) }
                },
            )
        },
        snackbarHost = { TaiSnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A new SettingsCategory needs a branch here as well as its title.
            when (category) {
                // Only the chat page gets the snackbar host, for the message shown when a
                // subscription is required.
                SettingsCategory.CHAT -> ChatSettings(sessionManager, viewModel, snackbarHostState)
                SettingsCategory.APPEARANCE -> AppearanceSettings(sessionManager)
                SettingsCategory.NAVIGATION -> NavigationSettings(sessionManager)
                SettingsCategory.LANGUAGE -> LanguageSettings(viewModel)
                // Receives the state already collected above instead of collecting it a second
                // time.
                SettingsCategory.ABOUT -> AboutSettings(viewModel, updateCheckState)
            }
        }
    }
}

/**
 * The ColumnScope receiver is what allows Modifier.align on the loading indicator below.
 */
@Composable
private fun ColumnScope.ChatSettings(
    sessionManager: SessionManager,
    viewModel: SettingsViewModel,
    snackbarHostState: SnackbarHostState,
) {
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val modelPreference by viewModel.modelPreference.collectAsStateWithLifecycle()
    val responseLength by viewModel.responseLength.collectAsStateWithLifecycle()
    // Remembered per view model so the same setter is reused across recompositions.
    val setModelPreference = remember(viewModel) { ModelPreferenceSetter(viewModel) }
    val scope = rememberCoroutineScope()
    // Copied into a plain local because a delegated property cannot be smart-cast. This lets
    // current.is_pro be read without a null check.
    val current = settings

    // Loaded settings win over the loading flag, so a reload keeps the choices on screen. The
    // error and retry only appear when there are no settings and nothing is loading.
    when {
        current != null -> {
            SettingsChoiceSection("Модель ответов", modelChoices.map { it.id to it.label }, modelPreference) { id ->
                val choice = modelChoices.first { it.id == id }
                // ULTRA also unlocks PRO models. For example, with is_pro true and is_ultra false,
                // "high" is allowed but "very_high" shows the ULTRA message and keeps the old
                // choice.
                val allowed = when {
                    choice.ultraOnly -> current.is_ultra
                    choice.proOnly -> current.is_pro || current.is_ultra
                    else -> true
                }
                if (allowed) {
                    setModelPreference(id)
                } else {
                    val plan = if (choice.ultraOnly) "ULTRA" else "PRO"
                    // showSnackbar suspends, so it runs in the composition's scope rather than
                    // blocking the click handler.
                    scope.launch { snackbarHostState.showSnackbar(tr("Эта модель доступна с подпиской $plan")) }
                }
            }
            SettingsChoiceSection("Длина ответа", RESPONSE_LENGTHS, responseLength, onSelect = viewModel::setResponseLength)
        }
        // Centred horizontally within the column.
        isLoading -> TaiLoadingIndicator(Modifier.align(Alignment.CenterHorizontally))
        else -> {
            LocalizedText("Не удалось загрузить настройки", color = MaterialTheme.colorScheme.error)
            // Remembered per view model so the button keeps the same click action.
            Button(onClick = remember(viewModel) { loadSettingsAction(viewModel) }) { LocalizedText("Повторить") }
        }
    }

    // Placed outside the when, so the device chat settings stay usable even when the account
    // settings fail to load.
    StoredChoiceSection(
        "Размер текста в чате",
        listOf("small" to "Мелкий", "standard" to "Стандартный", "large" to "Крупный"),
        AppSettings.chatFontSizePreset,
        sessionManager::saveChatFontSize,
        sessionManager::getChatFontSize,
    )
    SettingsSwitchRow(
        Icons.Default.AutoAwesome,
        "Живой фон чата",
        "Узор за сообщениями, пока не выбраны обои",
        AppSettings.chatBackdropEnabled,
        sessionManager::saveChatBackdropEnabled,
    )
}

@Composable
private fun AppearanceSettings(sessionManager: SessionManager) {
    StoredChoiceSection(
        "Тема",
        listOf("system" to "Как в системе", "light" to "Светлая", "dark" to "Тёмная", "amoled" to "AMOLED"),
        AppSettings.themeMode,
        sessionManager::saveTheme,
        sessionManager::getTheme,
    )
    SettingsSwitchRow(
        Icons.Default.ColorLens,
        "Цвета Material You",
        "Цвета из обоев, Android 12 и новее",
        AppSettings.useMonetColors,
        sessionManager::saveUseMonetColors,
    )
    // Uses a card of its own, since the accent picker is not a list of options.
    SettingsSectionTitle("Акцентный цвет")
    SettingsCard {
        // Saves the colour and then reads it back from SessionManager, so AppSettings holds
        // exactly what was stored, as StoredChoiceSection does for text choices.
        TaiAccentPicker(AppSettings.accentColor.value) {
            sessionManager.saveAccentColor(it)
            AppSettings.accentColor.value = sessionManager.getAccentColor()
        }
    }
    StoredChoiceSection(
        "Шрифт",
        listOf("system" to "Системный", "roboto" to "Roboto", "modern_sans_serif_7" to "Modern Sans Serif 7"),
        AppSettings.fontFamilyMode,
        sessionManager::saveFontFamily,
        sessionManager::getFontFamily,
    )
    StoredChoiceSection(
        "Стиль интерфейса",
        listOf("classic" to "Классический", "fresh" to "Свежий: стекло и капсулы"),
        AppSettings.interfaceStyle,
        sessionManager::saveInterfaceStyle,
        sessionManager::getInterfaceStyle,
    )
    StoredChoiceSection(
        "Стекло",
        listOf("liquid" to "Жидкое стекло", "material" to "Матовое", "solid" to "Сплошной цвет"),
        AppSettings.glassStyle,
        sessionManager::saveGlassStyle,
        sessionManager::getGlassStyle,
    )
    SettingsSwitchRow(
        Icons.Default.BatterySaver,
        "Меньше эффектов",
        "Без размытия и жидкого стекла",
        AppSettings.reduceVisualEffects,
        sessionManager::saveReduceVisualEffects,
    )
    StoredChoiceSection(
        "Цвет значков",
        listOf("color" to "Цветные", "mono" to "В цвет акцента"),
        AppSettings.iconColorStyle,
        sessionManager::saveIconColorStyle,
        sessionManager::getIconColorStyle,
    )
    StoredChoiceSection(
        "Объём значков",
        listOf("flat" to "Плоские", "standard" to "Стандартные", "deep" to "С тенью"),
        AppSettings.iconDepth,
        sessionManager::saveIconDepth,
        sessionManager::getIconDepth,
    )
}

@Composable
private fun NavigationSettings(sessionManager: SessionManager) {
    // Reading both values during composition subscribes the page to them, so flipping one switch
    // recomputes whether the other may be turned off.
    val bottomNavigation = AppSettings.bottomNavigationEnabled.value
    val sideDrawer = AppSettings.sideDrawerEnabled.value
    // AppSettingsKt's rules keep one of the two on: the switch of the last one left is disabled.
    SettingsSwitchRow(
        Icons.Default.Navigation,
        "Нижнее меню",
        "Вкладки внизу экрана",
        AppSettings.bottomNavigationEnabled,
        sessionManager::saveBottomNavigationEnabled,
        enabled = canToggleBottomNavigation(bottomNavigation, sideDrawer),
        position = TaiSegmentPosition.First,
    )
    SettingsSwitchRow(
        Icons.Default.Menu,
        "Боковое меню",
        "Кнопка меню и жест от края экрана",
        AppSettings.sideDrawerEnabled,
        sessionManager::saveSideDrawerEnabled,
        enabled = canToggleSideDrawer(bottomNavigation, sideDrawer),
        position = TaiSegmentPosition.Last,
    )
    // Depends on the interface style set on the Appearance page too. With the "classic" style or
    // with the bottom menu off, the choice is shown but disabled.
    val styleChoosable = canChooseBottomNavigationStyle(bottomNavigation, AppSettings.interfaceStyle.value)
    StoredChoiceSection(
        "Стиль нижнего меню",
        listOf("classic" to "Монолит", "expressive" to "Капсула"),
        AppSettings.bottomNavigationStyle,
        sessionManager::saveBottomNavigationStyle,
        sessionManager::getBottomNavigationStyle,
        enabled = styleChoosable,
    )
    // The explanation is shown only while the choice is disabled.
    if (!styleChoosable) {
        LocalizedText(
            "Стиль выбирается при включённом нижнем меню в свежем интерфейсе",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun LanguageSettings(viewModel: SettingsViewModel) {
    // Captured during composition, because setApplicationLanguage needs a Context and the click
    // handler runs outside composition.
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // A save sends every account setting, so the account's language changes only once they are
    // loaded; when they cannot be, the language still changes on this device.
    SettingsChoiceSection(
        "Язык",
        listOf("ru" to "Русский", "en" to "English", "be" to "Беларуская"),
        AppSettings.language.value,
        enabled = settings != null || !isLoading,
    ) {
        // The device language always changes first. The account is updated only when its settings
        // exist to be sent.
        setApplicationLanguage(context, it)
        if (settings != null) viewModel.setLanguage(it)
    }
    LocalizedText(
        "Меню и настройки переводятся сразу; остальные тексты пока на русском",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun AboutSettings(viewModel: SettingsViewModel, updateCheckState: UpdateCheckState) {
    // Checking is the only state that changes this page: it swaps the subtitle and adds a spinner.
    val checking = updateCheckState == UpdateCheckState.Checking
    TaiSettingsRow(
        Icons.Default.Info,
        "Версия",
        value = BuildConfig.VERSION_NAME,
        position = TaiSegmentPosition.First,
        onClick = {},
    )
    TaiSettingsRow(
        Icons.Default.SystemUpdate,
        "Проверить обновления",
        subtitle = if (checking) "Проверяем…" else "Скачать новую версию, если она вышла",
        position = TaiSegmentPosition.Last,
        onClick = viewModel::checkForUpdates,
        trailingContent = if (checking) {
            { TaiLoadingIndicator(Modifier.size(24.dp)) }
        } else {
            null
        },
    )
    TaiCreditsControl()
}

/** Shows the view model's errors and save results as snackbars, each cleared once shown. */
@Composable
internal fun SettingsFeedback(viewModel: SettingsViewModel, snackbarHostState: SnackbarHostState) {
    // Each value is null when there is nothing to show.
    val error by viewModel.error.collectAsStateWithLifecycle()
    val saveSuccess by viewModel.saveSuccess.collectAsStateWithLifecycle()
    // Keyed on the value, so a null key does nothing. Because the value is cleared after showing,
    // a later identical message changes the key again and is shown again.
    LaunchedEffect(error) {
        error?.let { showSettingsErrorAndClear(snackbarHostState, it, viewModel) }
    }
    LaunchedEffect(saveSuccess) {
        saveSuccess?.let { showSettingsSuccessAndClear(snackbarHostState, it, viewModel) }
    }
}

@Composable
private fun SettingsSectionTitle(title: String) {
    LocalizedText(
        title,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    // Single segment shape: a standalone card with every corner rounded.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = taiSegmentShape(TaiSegmentPosition.Single),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) { content() }
    }
}

@Composable
private fun SettingsChoiceSection(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) {
    SettingsSectionTitle(title)
    // enabled is passed straight through, so a disabled section still shows its current choice.
    SettingsCard { TaiSettingsChoices(options, selected, enabled, onSelect) }
}

/** A choice of this device kept by SessionManager: saved, then read back (normalised) into AppSettings. */
@Composable
private fun StoredChoiceSection(
    title: String,
    options: List<Pair<String, String>>,
    setting: MutableState<String>,
    save: (String) -> Unit,
    read: () -> String,
    enabled: Boolean = true,
) {
    // AppSettings changes only after save returns. If save throws, the shown choice stays as it
    // was.
    SettingsChoiceSection(title, options, setting.value, enabled) {
        save(it)
        setting.value = read()
    }
}

/** A switch of this device kept by SessionManager: saved, then set in AppSettings. */
@Composable
private fun SettingsSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    setting: MutableState<Boolean>,
    save: (Boolean) -> Unit,
    enabled: Boolean = true,
    position: TaiSegmentPosition = TaiSegmentPosition.Single,
) {
    // Read during composition, so the row's click toggles from the value currently shown.
    val checked = setting.value
    // Shared by the row click and the switch itself: persist first, then update the state that
    // recomposes the app.
    val onCheckedChange: (Boolean) -> Unit = {
        save(it)
        setting.value = it
    }
    TaiSettingsRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        position = position,
        onClick = { if (enabled) onCheckedChange(!checked) },
        trailingContent = { TaiSettingsSwitch(checked, onCheckedChange, title, enabled) },
    )
}
