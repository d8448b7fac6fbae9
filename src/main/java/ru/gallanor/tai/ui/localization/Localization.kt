/*
 * Turns the app's Russian interface strings into English or Belarusian at display time. An
 * exact-match table covers fixed texts. A short list of regex patterns covers texts that embed a
 * run-time value, such as a provider name. tr picks the language from AppSettings.language and
 * tries the table first, then the patterns, and otherwise returns the Russian text. The two
 * LocalizedText composables are drop-in Text replacements that run their string through tr. Any
 * Russian text with no entry is shown as it is, whatever language is chosen. A key written twice
 * in mapOf keeps only its last translation.
 */
package ru.gallanor.tai.ui.localization

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import ru.gallanor.tai.AppSettings

/** Russian text → its English and Belarusian text. */
internal val translations: Map<String, Translation> = mapOf(
    "Главная" to Translation("Home", "Галоўная"),
    "Недавние" to Translation("Recent", "Нядаўнія"),
    "Персонажи" to Translation("Characters", "Персанажы"),
    "Профиль" to Translation("Profile", "Профіль"),
    "Настройки" to Translation("Settings", "Налады"),
    "Случайный персонаж" to Translation("Random character", "Выпадковы персанаж"),
    "Подписка и покупки" to Translation("Subscription and purchases", "Падпіска і пакупкі"),
    "Кошелёк" to Translation("Wallet", "Кашалёк"),
    "Подписки" to Translation("Subscriptions", "Падпіскі"),
    "Магазин" to Translation("Shop", "Крама"),
    "Свои персонажи" to Translation("My characters", "Свае персанажы"),
    "Найти пользователя" to Translation("Find a user", "Знайсці карыстальніка"),
    "Админка" to Translation("Admin", "Адмінка"),
    "Аватар профиля" to Translation("Profile picture", "Аватар профілю"),
    "Недавние чаты" to Translation("Recent chats", "Нядаўнія чаты"),
    "Персонаж" to Translation("Character", "Персанаж"),
    "Редактирование" to Translation("Editing", "Рэдагаванне"),
    "Открыть меню" to Translation("Open menu", "Адкрыць меню"),
    "Назад" to Translation("Back", "Назад"),
    "Аккаунт, баланс и награды" to Translation("Account, balance and rewards", "Акаўнт, баланс і ўзнагароды"),
    "Чат и ответы" to Translation("Chat and replies", "Чат і адказы"),
    "Генерация, длина ответа и размер текста" to Translation("Generation, reply length and text size", "Генерацыя, даўжыня адказу і памер тэксту"),
    "Оформление" to Translation("Appearance", "Афармленне"),
    "Тема, цвета, фон чатов и эффекты" to Translation("Theme, colours, chat background and effects", "Тэма, колеры, фон чатаў і эфекты"),
    "Навигация" to Translation("Navigation", "Навігацыя"),
    "Нижнее и боковое меню" to Translation("Bottom and side menus", "Ніжняе і бакавое меню"),
    "Язык приложения" to Translation("App language", "Мова праграмы"),
    "API ключи" to Translation("API keys", "API-ключы"),
    "Gemini и OpenRouter" to Translation("Gemini and OpenRouter", "Gemini і OpenRouter"),
    "О приложении" to Translation("About", "Пра праграму"),
    "Версия и обновления" to Translation("Version and updates", "Версія і абнаўленні"),
    "Выйти" to Translation("Log out", "Выйсці"),
    "Отключить регистрацию по T-ID" to Translation("Turn off sign-in by T-ID", "Адключыць уваход па T-ID"),
    "Вход по одноразовой ссылке остаётся доступным" to Translation("Sign-in by one-time link stays available", "Уваход па аднаразовай спасылцы застаецца даступным"),
    "Не удалось загрузить настройку входа" to Translation("Could not load the sign-in setting", "Не ўдалося загрузіць наладу ўваходу"),
    "Не удалось сохранить настройку входа" to Translation("Could not save the sign-in setting", "Не ўдалося захаваць наладу ўваходу"),
    "Вход на другом устройстве" to Translation("Sign in on another device", "Уваход на іншай прыладзе"),
    "Подтвердите код с экрана другого устройства" to Translation("Approve the code shown on the other device", "Пацвердзіце код з экрана іншай прылады"),
    "Введите код, который показывает устройство, где вы входите в T-AI." to Translation("Enter the code shown by the device where you are signing in to T-AI.", "Увядзіце код, які паказвае прылада, дзе вы ўваходзіце ў T-AI."),
    "Код" to Translation("Code", "Код"),
    "Подтвердить" to Translation("Approve", "Пацвердзіць"),
    "Не удалось подтвердить вход" to Translation("Could not approve the sign-in", "Не ўдалося пацвердзіць уваход"),
    "Отмена" to Translation("Cancel", "Адмена"),
    "Модель ответов" to Translation("Reply model", "Мадэль адказаў"),
    "Быстрая" to Translation("Fast", "Хуткая"),
    "Сбалансированная" to Translation("Balanced", "Збалансаваная"),
    "Продвинутая · PRO" to Translation("Advanced · PRO", "Прасунутая · PRO"),
    "Максимальная · ULTRA" to Translation("Maximum · ULTRA", "Максімальная · ULTRA"),
    "Эта модель доступна с подпиской PRO" to Translation("This model needs a PRO subscription", "Гэтая мадэль даступная з падпіскай PRO"),
    "Эта модель доступна с подпиской ULTRA" to Translation("This model needs an ULTRA subscription", "Гэтая мадэль даступная з падпіскай ULTRA"),
    "Длина ответа" to Translation("Reply length", "Даўжыня адказу"),
    "Коротко" to Translation("Short", "Коратка"),
    "Стандартно" to Translation("Standard", "Стандартна"),
    "Развёрнуто" to Translation("Detailed", "Разгорнута"),
    "Размер текста в чате" to Translation("Chat text size", "Памер тэксту ў чаце"),
    "Мелкий" to Translation("Small", "Дробны"),
    "Стандартный" to Translation("Standard", "Стандартны"),
    "Крупный" to Translation("Large", "Буйны"),
    "Живой фон чата" to Translation("Live chat background", "Жывы фон чата"),
    "Узор за сообщениями, пока не выбраны обои" to Translation("A pattern behind the messages while no wallpaper is set", "Узор за паведамленнямі, пакуль не выбраны шпалеры"),
    "Не удалось загрузить настройки" to Translation("Could not load the settings", "Не ўдалося загрузіць налады"),
    "Повторить" to Translation("Retry", "Паўтарыць"),
    "Тема" to Translation("Theme", "Тэма"),
    "Как в системе" to Translation("System default", "Як у сістэме"),
    "Светлая" to Translation("Light", "Светлая"),
    "Тёмная" to Translation("Dark", "Цёмная"),
    "Цвета Material You" to Translation("Material You colours", "Колеры Material You"),
    "Цвета из обоев, Android 12 и новее" to Translation("Colours from the wallpaper, Android 12 and later", "Колеры са шпалер, Android 12 і навейшыя"),
    "Акцентный цвет" to Translation("Accent colour", "Акцэнтны колер"),
    "Шрифт" to Translation("Font", "Шрыфт"),
    "Системный" to Translation("System", "Сістэмны"),
    "Стиль интерфейса" to Translation("Interface style", "Стыль інтэрфейсу"),
    "Классический" to Translation("Classic", "Класічны"),
    "Свежий: стекло и капсулы" to Translation("Fresh: glass and capsules", "Свежы: шкло і капсулы"),
    "Стекло" to Translation("Glass", "Шкло"),
    "Жидкое стекло" to Translation("Liquid glass", "Вадкае шкло"),
    "Матовое" to Translation("Frosted", "Матавае"),
    "Сплошной цвет" to Translation("Solid colour", "Суцэльны колер"),
    "Меньше эффектов" to Translation("Fewer effects", "Менш эфектаў"),
    "Без размытия и жидкого стекла" to Translation("No blur and no liquid glass", "Без размыцця і вадкага шкла"),
    "Цвет значков" to Translation("Icon colour", "Колер значкоў"),
    "Цветные" to Translation("Colourful", "Каляровыя"),
    "В цвет акцента" to Translation("Accent colour", "У колер акцэнту"),
    "Объём значков" to Translation("Icon depth", "Аб'ём значкоў"),
    "Плоские" to Translation("Flat", "Плоскія"),
    "Стандартные" to Translation("Standard", "Стандартныя"),
    "С тенью" to Translation("With shadow", "З ценем"),
    "Синий" to Translation("Blue", "Сіні"),
    "Небесный" to Translation("Sky", "Нябесны"),
    "Голубой" to Translation("Cyan", "Блакітны"),
    "Бирюзовый" to Translation("Teal", "Бірузовы"),
    "Изумрудный" to Translation("Emerald", "Смарагдавы"),
    "Лаймовый" to Translation("Lime", "Лаймавы"),
    "Янтарный" to Translation("Amber", "Бурштынавы"),
    "Оранжевый" to Translation("Orange", "Аранжавы"),
    "Коралловый" to Translation("Coral", "Каралавы"),
    "Красный" to Translation("Red", "Чырвоны"),
    "Розовый" to Translation("Rose", "Ружовы"),
    "Сливовый" to Translation("Plum", "Слівавы"),
    "Фиолетовый" to Translation("Violet", "Фіялетавы"),
    "Лавандовый" to Translation("Lavender", "Лавандавы"),
    "Индиго" to Translation("Indigo", "Індыга"),
    "Графитовый" to Translation("Graphite", "Графітавы"),
    "Нижнее меню" to Translation("Bottom menu", "Ніжняе меню"),
    "Вкладки внизу экрана" to Translation("Tabs at the bottom of the screen", "Укладкі ўнізе экрана"),
    "Боковое меню" to Translation("Side menu", "Бакавое меню"),
    "Кнопка меню и жест от края экрана" to Translation("The menu button and a swipe from the edge", "Кнопка меню і жэст ад краю экрана"),
    "Стиль нижнего меню" to Translation("Bottom menu style", "Стыль ніжняга меню"),
    "Монолит" to Translation("Monolith", "Маналіт"),
    "Капсула" to Translation("Capsule", "Капсула"),
    "Стиль выбирается при включённом нижнем меню в свежем интерфейсе" to Translation("The style can be chosen with the bottom menu on in the fresh interface", "Стыль выбіраецца пры ўключаным ніжнім меню ў свежым інтэрфейсе"),
    "Язык" to Translation("Language", "Мова"),
    "Меню и настройки переводятся сразу; остальные тексты пока на русском" to Translation("Menus and settings switch at once; other texts are still in Russian", "Меню і налады перакладаюцца адразу; астатнія тэксты пакуль па-руску"),
    "Версия" to Translation("Version", "Версія"),
    "Проверить обновления" to Translation("Check for updates", "Праверыць абнаўленні"),
    "Проверяем…" to Translation("Checking…", "Правяраем…"),
    "Скачать новую версию, если она вышла" to Translation("Download the new version if there is one", "Спампаваць новую версію, калі яна выйшла"),
    "У вас последняя версия" to Translation("You have the latest version", "У вас апошняя версія"),
    "Не удалось проверить обновления. Проверьте подключение к интернету." to Translation("Could not check for updates. Check your internet connection.", "Не ўдалося праверыць абнаўленні. Праверце падключэнне да інтэрнэту."),
    "Кредиты" to Translation("Credits", "Падзякі"),
    "Люди, которые делают T-AI" to Translation("The people who make T-AI", "Людзі, якія робяць T-AI"),
    "Не удалось открыть кредиты" to Translation("Could not open the credits", "Не ўдалося адкрыць падзякі"),
    "Спасибо всем, кто пользуется T-AI." to Translation("Thanks to everyone who uses T-AI.", "Дзякуй усім, хто карыстаецца T-AI."),
    "Закрыть" to Translation("Close", "Закрыць"),
    "Ошибка загрузки настроек" to Translation("Could not load the settings", "Памылка загрузкі налад"),
    "Настройки сохранены" to Translation("Settings saved", "Налады захаваны"),
    "Ошибка сохранения" to Translation("Could not save", "Памылка захавання"),
    "Ошибка сохранения ключа" to Translation("Could not save the key", "Памылка захавання ключа"),
    "Ошибка удаления ключа" to Translation("Could not delete the key", "Памылка выдалення ключа"),
    "Со своим ключом запросы идут через вашего провайдера." to Translation("With your own key, requests go through your provider.", "Са сваім ключом запыты ідуць праз вашага правайдара."),
    "Ключ не задан" to Translation("No key set", "Ключ не зададзены"),
    "Сохранить" to Translation("Save", "Захаваць"),
    "Получить ключ" to Translation("Get a key", "Атрымаць ключ"),
    "Введите ключ" to Translation("Enter the key", "Увядзіце ключ"),
    "Удалить" to Translation("Delete", "Выдаліць"),
    "Запросы через этого провайдера перестанут работать, пока вы не добавите новый ключ." to Translation("Requests through this provider will stop working until you add a new key.", "Запыты праз гэтага правайдара перастануць працаваць, пакуль вы не дадасце новы ключ."),
)

/** Texts built at run time: the pattern matches the Russian text, the replacements may use its groups ($1). */
internal val dynamicTranslations: List<DynamicTranslation> = listOf(
    DynamicTranslation(Regex("Ключ (.+) сохранён"), "Key $1 saved", "Ключ $1 захаваны"),
    DynamicTranslation(Regex("Ключ (.+) удалён"), "Key $1 deleted", "Ключ $1 выдалены"),
    DynamicTranslation(Regex("Удалить ключ (.+)\\?"), "Delete the $1 key?", "Выдаліць ключ $1?"),
    DynamicTranslation(Regex("Вход подтверждён: (.+)"), "Sign-in approved: $1", "Уваход пацверджаны: $1"),
)

/**
 * The app's texts are Russian; this gives the text in AppSettings.language, or the Russian text where no
 * translation exists. Read inside composition, it recomposes when the language changes.
 */
fun tr(text: String): String {
    // The setting is read before any early return, so every call inside composition subscribes to
    // it. Switching from Russian to English then recomposes texts that were previously returned
    // untranslated.
    val language = AppSettings.language.value
    // Any value other than "en" or "be", including Russian or an unset code, returns the input
    // unchanged without touching either table.
    if (language != "en" && language != "be") return text
    // The lookup needs the whole string to match a key exactly, including punctuation and ellipsis
    // characters. For example, "Проверяем…" with language "en" gives "Checking…". "Проверяем..."
    // with three dots would miss and fall through to the patterns.
    translations[text]?.let { return if (language == "en") it.english else it.belarusian }
    // Patterns are tried in list order, and matches requires the whole text to match, not a
    // substring. "Ключ Gemini сохранён" matches the first pattern. "Ошибка: Ключ Gemini сохранён"
    // matches none and is returned unchanged. When more than one pattern could match, the earlier
    // one wins.
    val dynamic = dynamicTranslations.firstOrNull { it.pattern.matches(text) } ?: return text
    // Because the pattern already matched the entire text, replace swaps the whole string for the
    // replacement, with $1 filled from the captured group. For example, "Удалить ключ OpenRouter?"
    // in Belarusian becomes "Выдаліць ключ OpenRouter?". The captured part is copied as it is and
    // never translated itself. In the replacement template, "$" and "\" are special, so any new
    // replacement text needs them escaped.
    return text.replace(dynamic.pattern, if (language == "en") dynamic.english else dynamic.belarusian)
}

/** A Text that shows tr(text). */
@Composable
fun LocalizedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // Every styling parameter is forwarded unchanged, and only the string goes through tr. Callers
    // can swap Text for LocalizedText without changing layout, and the composable recomposes when
    // the language setting changes.
    Text(
        text = tr(text),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = style,
    )
}

/** A Text of styled text (e.g. HTML turned into spans); translated only where its whole text has a translation. */
@Composable
fun LocalizedText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    // Only the plain characters are translated. Span boundaries in an AnnotatedString point at
    // offsets in the Russian text, so they cannot be carried over to a translation of a different
    // length.
    val translated = tr(text.text)
    // When tr returns the same string, the original AnnotatedString is kept with all its spans.
    // When it returns a translation, a fresh AnnotatedString is built and every span, link and
    // inline style is dropped. A Belarusian translation identical to the Russian, such as "Назад",
    // keeps its styling.
    Text(
        text = if (translated == text.text) text else AnnotatedString(translated),
        modifier = modifier,
        color = color,
        style = style,
    )
}
