/*
 * Turns failures from network calls into Russian messages for the user. toUserMessage sorts a
 * throwable by exception type. For an HTTP error it reads the server's JSON "detail" through
 * apiErrorDetailOrNull, and if that gives nothing it falls back to httpStatusMessage by status
 * code. subscriptionRequiredInfoOrNull uses the same parsed detail to spot a 403 that asks the
 * user to subscribe to channels. English server messages are swapped for Russian ones through a
 * lookup table.
 */
package ru.gallanor.tai.util

import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

/**
 * Branch order matters. ConnectException and NoRouteToHostException are subclasses of
 * SocketException, and every network exception here is an IOException. If the SocketException or
 * IOException branches moved up, they would catch those cases first and show a less specific
 * message.
 */
fun Throwable.toUserMessage(fallback: String): String = when (this) {
    is UnknownHostException,
    is ConnectException,
    is NoRouteToHostException -> NO_INTERNET_MESSAGE

    is SocketTimeoutException -> SERVER_TIMEOUT_MESSAGE

    is SSLException -> SECURE_CONNECTION_MESSAGE

    is SocketException -> CONNECTION_INTERRUPTED_MESSAGE

    is IOException -> SERVER_RESPONSE_MESSAGE

    is JsonParseException -> SERVER_RESPONSE_MESSAGE

    is HttpException -> when {
        // A 401 always shows the session message, and its response body is never parsed.
        code() == 401 -> SESSION_EXPIRED_MESSAGE
        // A detail's message is null or non-blank (nullableString); without one, httpStatusMessage names
        // the status (429, 5xx) where it can.
        else -> apiErrorDetailOrNull()?.message ?: httpStatusMessage(code(), fallback)
    }

    else -> fallback
}

/**
 * Gives null when the throwable is not an HttpException or has no error body. OkHttp's string()
 * reads and closes the body, so a given exception's body can be read into a detail only once.
 */
fun Throwable.apiErrorDetailOrNull(): ApiErrorDetail? {
    if (this !is HttpException) return null
    val body = response()?.errorBody()?.string() ?: return null

    // runCatching turns malformed JSON, or a root that is not an object (asJsonObject throws),
    // into null instead of an exception.
    return runCatching {
        val parser = JsonParser()
        // The labeled return gives null from the lambda when there is no "detail" key.
        val element = parser.parse(body).asJsonObject.get("detail") ?: return@runCatching null
        when {
            element.isJsonObject -> {
                val detail = element.asJsonObject
                // getAsJsonArray gives null when "channels" is absent. It throws when "channels"
                // is present but not an array, and runCatching then turns the whole detail into
                // null. Entries that are not strings, or are blank, are dropped, so ["@a", 5]
                // becomes ["@a"].
                val channels = detail.getAsJsonArray("channels")
                    ?.mapNotNull { it.nullableString() }
                    .orEmpty()
                // "code" is preferred and "error" is the fallback. For example,
                // {"error":"subscription_required"} yields code "subscription_required".
                ApiErrorDetail(
                    code = detail.get("code")?.nullableString() ?: detail.get("error")?.nullableString(),
                    message = detail.get("message")?.nullableString()?.localizedApiMessage(),
                    channels = channels
                )
            }
            // A plain string detail such as "User not found" becomes message "Пользователь не
            // найден." with a null code and no channels. Arrays, numbers and JSON null fall
            // through to null.
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                ApiErrorDetail(message = element.nullableString()?.localizedApiMessage())
            }
            else -> null
        }
    }.getOrNull()
}

/**
 * Returns a value only for a non-blank JSON string. Numbers, booleans, JSON null and "   " all
 * give null.
 */
private fun JsonElement.nullableString(): String? =
    takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
        ?.takeIf { it.isNotBlank() }

/**
 * The lookup needs an exact match. Any text not in the table is returned unchanged, still in
 * English.
 */
private fun String.localizedApiMessage(): String =
    API_MESSAGE_TRANSLATIONS[this] ?: this

/**
 * Keys must match the server's text character for character, including case, final punctuation and
 * the en dash in the ranges.
 */
private val API_MESSAGE_TRANSLATIONS = mapOf(
    "Database not initialized" to "Сервис временно недоступен.",
    "Database unavailable" to "Сервис временно недоступен. Попробуйте через минуту.",
    "Unknown image model" to "Неизвестная модель генерации изображений.",
    "Character not found" to "Персонаж не найден.",
    "User not found" to "Пользователь не найден.",
    "Profile not found" to "Профиль не найден.",
    "Empty message" to "Сообщение не может быть пустым.",
    "Unknown response length" to "Неизвестная длина ответа.",
    "Unsupported language" to "Этот язык пока не поддерживается.",
    "api_key cannot be empty" to "API-ключ не может быть пустым.",
    "Nothing to undo" to "Отменять нечего.",
    "No model response to repeat" to "Нет ответа модели для повтора.",
    "No user message to repeat" to "Нет сообщения пользователя для повтора.",
    "Last response changed; retry" to "Ответ уже изменился. Повторите действие.",
    "Snapshot not found" to "Снимок не найден.",
    "Item not found" to "Товар не найден.",
    "Description required for this item" to "Для этого товара нужно описание.",
    "This item cannot be bought with tickets" to "Этот товар нельзя купить за билеты.",
    "Failed to charge tickets" to "Не удалось списать билеты.",
    "This item cannot be bought via YooMoney" to "Этот товар нельзя оплатить через ЮMoney.",
    "YooMoney payments are unavailable" to "Оплата через ЮMoney временно недоступна.",
    "Invalid payment_method" to "Неизвестный способ оплаты.",
    "Invalid sub_type/months combination" to "Этот срок недоступен для выбранной подписки.",
    "Trial already used or you already have PRO" to "Пробный период уже использован или PRO уже активен.",
    "Invalid name" to "Проверьте имя персонажа.",
    "Invalid prompt" to "Проверьте prompt персонажа.",
    "Invalid start message" to "Проверьте первое сообщение персонажа.",
    "Invalid base64 image" to "Не удалось прочитать изображение.",
    "Banner must be no larger than 6 MB" to "Баннер должен быть не больше 6 МБ.",
    "Unsupported or invalid image" to "Файл повреждён или имеет неподдерживаемый формат.",
    "Supported formats: JPEG, PNG, WEBP" to "Поддерживаются JPEG, PNG и WEBP.",
    "Banner storage is unavailable" to "Хранилище баннеров временно недоступно.",
    "Could not store banner" to "Не удалось сохранить баннер.",
    "Could not resolve stored banner" to "Не удалось получить сохранённый баннер.",
    "Invalid Duo member" to "Укажите другого доступного участника Duo.",
    "User already linked to another Duo" to "Пользователь уже привязан к другому Duo.",
    "Could not link Duo member" to "Не удалось привязать участника Duo.",
    "Invalid idempotency key" to "Операция устарела. Повторите её.",
    "Amount must be between 1 and 1000" to "Количество должно быть от 1 до 1000.",
    "Invalid recipient or amount" to "Проверьте получателя и сумму.",
    "Price must be positive" to "Цена должна быть больше нуля.",
    "Invalid recipient" to "Получатель не найден или указан неверно.",
    "Unknown delivery surface" to "Неизвестный способ доставки сообщений.",
    "You already have an active P2P session" to "У вас уже есть активная P2P-сессия.",
    "Fandom is limited to 30 characters" to "Название фандома — не больше 30 символов.",
    "Room is no longer available" to "Комната уже недоступна.",
    "Request not found" to "Приглашение не найдено.",
    "Request already processed" to "Приглашение уже обработано.",
    "Message must contain 1–10000 characters" to "Сообщение должно содержать от 1 до 10 000 символов.",
    "No active P2P session" to "Нет активной P2P-сессии.",
    "Report must contain 5–2000 characters" to "Жалоба должна содержать от 5 до 2000 символов.",
)

/**
 * All three must hold: status 403, code "subscription_required" and at least one channel.
 * Otherwise null is returned and the caller treats the error as an ordinary one.
 */
fun Throwable.subscriptionRequiredInfoOrNull(): SubscriptionRequiredInfo? {
    if (this !is HttpException || code() != 403) return null
    val error = apiErrorDetailOrNull() ?: return null
    if (error.code != "subscription_required" || error.channels.isEmpty()) return null
    return SubscriptionRequiredInfo(
        message = error.message ?: "Подпишитесь на обязательные каналы и повторите попытку.",
        channels = error.channels,
    )
}

/**
 * Maps a bare status code for callers that have no exception. 504 is matched before the 500..599
 * range, so it shows the timeout text. 503 shows the unavailable text. 404 returns the fallback.
 */
fun httpStatusMessage(code: Int, fallback: String): String = when (code) {
    401 -> SESSION_EXPIRED_MESSAGE
    408, 504 -> SERVER_TIMEOUT_MESSAGE
    429 -> "Слишком много запросов. Подождите немного и попробуйте снова."
    in 500..599 -> "Сервис временно недоступен. Попробуйте чуть позже."
    else -> fallback
}

/**
 * These constants are shared by toUserMessage and httpStatusMessage, so one edit changes the text
 * both paths show.
 */
private const val NO_INTERNET_MESSAGE =
    "Нет подключения к интернету. Проверьте соединение и попробуйте снова."

private const val SERVER_TIMEOUT_MESSAGE =
    "Сервер не успел ответить. Попробуйте ещё раз."

private const val SECURE_CONNECTION_MESSAGE =
    "Не удалось установить безопасное соединение с сервером."

private const val CONNECTION_INTERRUPTED_MESSAGE =
    "Соединение с сервером прервалось. Повторите отправку."

private const val SERVER_RESPONSE_MESSAGE =
    "Не удалось получить корректный ответ сервера. Попробуйте ещё раз."

private const val SESSION_EXPIRED_MESSAGE =
    "Сессия истекла. Выйдите из аккаунта и войдите снова."
