/*
 * Stand-in for the app's backend, written from the app's own calls (data/api/TaiApi.kt): the chat's
 * tools — image options with their costs and the day's remaining count, generate-image and
 * generate-voice (a small PNG / WAV made here, kept under media/generated/ and served to the account it
 * was made for only), the note for a character with its max length, and snapshots of a chat up to a
 * limit. Images and voice messages are paid from a daily allowance (Account.mediaLimit), past it in
 * rcoins; with neither the answer is 402 "insufficient_rcoins".
 */
package stubserver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.ZoneOffset
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

fun Router.addChatToolRoutes(state: State) {
    get("api/v2/chat/{char_id}/image-options") { call ->
        character(state, call)
        imageOptions(state, call.user)
    }

    // An image of the scene, coloured from the character and the last reply.
    post("api/v2/chat/{char_id}/generate-image") { call ->
        val character = character(state, call)
        val thread = thread(state, call)
        val model = call.string("model")
        val cost = IMAGE_COSTS[model] ?: throw apiError(422, "unknown_image_model", "Unknown image model")
        spend(call.user, cost)
        val scene = character.name + thread.messages.lastOrNull { it.role == "model" }?.content.orEmpty()
        val url = store(state, call.user, "rp_images", "png", "image/png", png(scene.hashCode()))
        val message = ChatMessage(
            state.newMessageId(), "model", "", state.now(), type = "image",
            mediaUrl = url, mediaMimeType = "image/png", mediaModel = model,
        )
        thread.messages += message
        thread.updatedAt = message.timestamp
        mediaResponse(state, call.user, message)
    }

    // The last reply read out: a tone as long as its text.
    post("api/v2/chat/{char_id}/generate-voice") { call ->
        val thread = thread(state, call)
        val reply = thread.messages.lastOrNull { it.role == "model" && it.type == "text" }
            ?: throw apiError(400, "nothing_to_voice", "Нет ответа персонажа, который можно озвучить.")
        val rcSpent = spend(call.user, VOICE_COST)
        val url = store(state, call.user, "rp_audio", "wav", "audio/wav", wav(reply.content.length))
        val message = ChatMessage(
            state.newMessageId(), "model", "", state.now(), type = "audio",
            mediaUrl = url, mediaMimeType = "audio/wav", mediaModel = "voice",
        )
        thread.messages += message
        thread.updatedAt = message.timestamp
        mediaResponse(state, call.user, message).apply {
            put("remaining_text", remainingText(call.user))
            put("rc_spent", rcSpent)
        }
    }

    get("media/generated/rp_images/{file}") { call -> media(state, call, "rp_images") }
    get("media/generated/rp_audio/{file}") { call -> media(state, call, "rp_audio") }

    get("api/v2/notes/{char_id}") { call ->
        val account = call.user
        linkedMapOf(
            "status" to "ok",
            "note" to account.notes[character(state, call).id].orEmpty(),
            "max_length" to account.noteMaxLength,
            "is_pro" to account.isPro,
            "is_ultra" to account.isUltra,
        )
    }

    post("api/v2/notes/{char_id}") { call ->
        val account = call.user
        val id = character(state, call).id
        val note = call.string("note_content") ?: throw invalid("note_content")
        if (note.length > account.noteMaxLength) {
            throw apiError(422, "note_too_long", "Заметка длиннее ${account.noteMaxLength} символов.")
        }
        if (note.isBlank()) account.notes.remove(id) else account.notes[id] = note
        ok()
    }

    delete("api/v2/notes/{char_id}") { call ->
        call.user.notes.remove(character(state, call).id)
        ok()
    }

    get("api/v2/snapshots/{char_id}") { call ->
        val account = call.user
        // The character is looked up once, and only when there is a snapshot to compare: with none, no 404.
        val characterId by lazy { character(state, call).id }
        val mine = account.snapshots.filter { it.characterId == characterId }
        linkedMapOf(
            "status" to "ok",
            "snapshots" to mine.map { snapshot ->
                linkedMapOf(
                    "snapshot_id" to snapshot.id,
                    "title" to snapshot.title,
                    "description" to "Сообщений: ${snapshot.messages.size}",
                    "created_at" to iso(snapshot.createdAt),
                )
            },
            "can_create" to (mine.size < account.snapshotLimit),
            "count" to mine.size,
            "limit" to account.snapshotLimit,
        )
    }

    post("api/v2/snapshots/{char_id}") { call ->
        val account = call.user
        val id = character(state, call).id
        if (account.snapshots.count { it.characterId == id } >= account.snapshotLimit) {
            throw apiError(403, "snapshot_limit", "Сохранено кадров: ${account.snapshotLimit} — это предел. Удалите один из них.")
        }
        val messages = thread(state, call).messages.map(::copy)
        account.snapshots += Snapshot(state.newHexId(), id, call.string("title")?.ifBlank { null }, state.now(), messages)
        ok()
    }

    // The thread becomes the snapshot's messages again; the snapshot stays for another restore.
    post("api/v2/snapshots/{char_id}/{snapshot_id}/load") { call ->
        val id = character(state, call).id
        val snapshot = call.user.snapshots.firstOrNull { it.id == call.param("snapshot_id") && it.characterId == id }
            ?: throw apiError(404, "snapshot_not_found", "Snapshot not found")
        val thread = thread(state, call)
        thread.messages.clear()
        thread.messages += snapshot.messages.map(::copy)
        thread.answers.clear()
        thread.updatedAt = state.now()
        ok()
    }

    delete("api/v2/snapshots/{snapshot_id}") { call ->
        if (!call.user.snapshots.removeIf { it.id == call.param("snapshot_id") }) {
            throw apiError(404, "snapshot_not_found", "Snapshot not found")
        }
        ok()
    }
}

/** Each image model's cost against the daily allowance; past it, the cost times RC_PER_UNIT in rcoins. */
private val IMAGE_COSTS = mapOf("normal" to 1.0, "pro" to 2.0)
private const val VOICE_COST = 1.0
private const val RC_PER_UNIT = 10

private fun imageOptions(state: State, account: Account): Map<String, Any?> {
    account.rollQuota()
    val limit = account.mediaLimit
    val remaining = remaining(account)
    val normal = IMAGE_COSTS.getValue("normal")
    val pro = IMAGE_COSTS.getValue("pro")
    val canGenerate = remaining >= normal || account.rcoins >= rc(normal)
    return linkedMapOf(
        "status" to "ok",
        "is_ultra" to account.isUltra,
        "has_image_key" to true,
        "remaining" to remaining,
        "remaining_text" to remainingText(account),
        "limit" to limit,
        "normal_cost" to normal,
        "normal_cost_text" to costText(normal, remaining),
        "normal_cost_rc" to rc(normal),
        "pro_cost" to pro,
        "pro_cost_text" to costText(pro, remaining),
        "pro_cost_rc" to rc(pro),
        "rcoins" to account.rcoins,
        "rc_per_attempt" to rc(VOICE_COST),
        "daily_used_percent" to percent(account.mediaUsed, limit),
        "remaining_percent" to percent(remaining, limit),
        "reset_at" to resetAt(state),
        "normal_cost_percent" to percent(normal, limit),
        "pro_cost_percent" to percent(pro, limit),
        "can_generate_openrouter" to false,
        "can_generate" to canGenerate,
        "message" to if (canGenerate) null else "Изображения на сегодня закончились, а RC не хватает.",
    )
}

/** Takes [cost] from today's allowance, else its price in rcoins (returned); with neither, 402. */
private fun spend(account: Account, cost: Double): Int {
    account.rollQuota()
    if (remaining(account) >= cost) {
        account.mediaUsed += cost
        return 0
    }
    val price = rc(cost)
    if (account.rcoins < price) {
        throw apiError(402, "insufficient_rcoins", "Лимит на сегодня исчерпан, а RC не хватает: нужно $price, у вас ${account.rcoins}.")
    }
    account.rcoins -= price
    return price
}

/** GenerateImageResponse; generate-voice adds its own two fields. */
private fun mediaResponse(state: State, account: Account, message: ChatMessage): MutableMap<String, Any?> = linkedMapOf(
    "status" to "ok",
    "message" to messageDto(message),
    "remaining" to remaining(account),
    "remaining_percent" to percent(remaining(account), account.mediaLimit),
    "reset_at" to resetAt(state),
)

private fun remaining(account: Account): Double = (account.mediaLimit - account.mediaUsed).coerceAtLeast(0.0)

private fun remainingText(account: Account): String = "${amount(remaining(account))} из ${amount(account.mediaLimit)}"

private fun costText(cost: Double, remaining: Double): String =
    if (remaining >= cost) "${amount(cost)} из лимита" else "${rc(cost)} RC"

private fun rc(cost: Double): Int = (cost * RC_PER_UNIT).toInt()

private fun amount(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

private fun percent(part: Double, whole: Double): Double = if (whole == 0.0) 0.0 else Math.round(part * 1000.0 / whole) / 10.0

private fun resetAt(state: State): String = iso(state.today().plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant())

/** Keeps the file for its owner and gives its path, the form RetrofitClient.mediaHeaders sends credentials to. */
private fun store(state: State, account: Account, folder: String, extension: String, type: String, bytes: ByteArray): String {
    val name = "$folder/${state.newHexId()}.$extension"
    state.generatedMedia[name] = GeneratedMedia(account.id, type, bytes)
    return "/media/generated/$name"
}

/** Another account's file is answered as one that does not exist. */
private fun media(state: State, call: Call, folder: String): RawBody {
    val media = state.generatedMedia["$folder/${call.param("file")}"]?.takeIf { it.ownerId == call.user.id }
        ?: throw ApiError(404, "Not Found")
    return RawBody(media.contentType, media.bytes)
}

private fun copy(message: ChatMessage) = ChatMessage(
    message.id, message.role, message.content, message.timestamp, message.type, message.mediaUrl,
    message.mediaMimeType, message.mediaModel, message.variants.toMutableList(), message.variantIndex,
    message.model, message.inputTokens, message.outputTokens,
)

/** A 160×90 PNG: a diagonal gradient between two colours taken from [seed]. */
private fun png(seed: Int): ByteArray {
    val width = 160
    val height = 90
    val from = intArrayOf(seed shr 16 and 0xff, seed shr 8 and 0xff, seed and 0xff)
    val to = intArrayOf(255 - from[1], 255 - from[2], 255 - from[0])
    val pixels = ByteArrayOutputStream()
    for (y in 0 until height) {
        pixels.write(0) // no filter
        for (x in 0 until width) {
            val t = (x + y).toDouble() / (width + height - 2)
            for (c in 0..2) pixels.write((from[c] + (to[c] - from[c]) * t).toInt())
        }
    }
    val compressed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(pixels.toByteArray()) } }
    val header = ByteArrayOutputStream().also { out ->
        DataOutputStream(out).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
    }
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val typed = type.toByteArray() + data
        DataOutputStream(out).apply {
            writeInt(data.size)
            write(typed)
            writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
    }
    chunk("IHDR", header.toByteArray())
    chunk("IDAT", compressed.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A mono 16-bit 8 kHz WAV: a soft 440 Hz tone, 40 ms per character of the text, 0.5–3 s. */
private fun wav(characters: Int): ByteArray {
    val rate = 8000
    val samples = rate * (characters * 40).coerceIn(500, 3000) / 1000
    val data = ByteArray(samples * 2)
    for (i in 0 until samples) {
        val value = (sin(2 * PI * 440 * i / rate) * 8000).toInt()
        data[2 * i] = value.toByte()
        data[2 * i + 1] = (value shr 8).toByte()
    }
    val out = ByteArrayOutputStream()
    fun text(s: String) = out.write(s.toByteArray())
    fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
    fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
    text("RIFF"); int(36 + data.size); text("WAVE")
    text("fmt "); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
    text("data"); int(data.size)
    out.write(data)
    return out.toByteArray()
}
