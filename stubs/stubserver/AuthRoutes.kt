/*
 * Stand-in for the app's backend, written from the app's own calls: the sign-in routes that
 * ui/viewmodels/LoginViewModel.kt uses (api/auth/login-by-tid, api/auth/verify-code) and
 * api/auth/logout. A profile id (TID) signs in only accounts that have not turned that off
 * (api/v2/settings/login-privacy). The code that would go out through Telegram is printed to stdout
 * instead and kept for tests (TaiServer.lastCode).
 *
 * Sign-in failures are answered with HTTP 200 and success=false, since LoginViewModel reads the
 * error text from the body; the texts it recognises ("Code not found", "Code expired", "Too many
 * failed attempts", "Invalid code" plus attempts left) are used verbatim.
 */
package stubserver

const val CODE_TTL_SECONDS = 5 * 60L
const val CODE_ATTEMPTS = 5

private val USERNAME = Regex("[A-Za-z0-9_]{1,32}")

fun Router.addAuthRoutes(state: State) {
    // tid is what the user typed: a Telegram username (with or without "@"), or a profile id (TID).
    // An unknown username gets a new account, as a first message to the bot would make one; its terms,
    // consent and date of birth are still to be given, so the app shows its access gate after the code.
    post("api/auth/login-by-tid", Access.PUBLIC) { call ->
        val tid = State.normalizeUsername(call.string("tid").orEmpty())
        val account = when {
            tid.isEmpty() -> return@post authStatus(false, error = "Укажите имя пользователя Telegram.")
            tid.all(Char::isDigit) -> state.accountByProfileId(tid)?.takeUnless { it.tidLoginDisabled }
                ?: return@post authStatus(false, error = "Пользователь не найден.")
            USERNAME.matches(tid) -> state.accountByName(tid) ?: state.createAccount(tid).apply {
                tosAcceptedVersion = null
                privacyConsentVersion = null
                dateOfBirth = null
            }
            else -> return@post authStatus(false, error = "Некорректное имя пользователя Telegram.")
        }
        val code = state.newCode()
        state.pendingCodes[account.id] = LoginCode(code, state.now().plusSeconds(CODE_TTL_SECONDS), CODE_ATTEMPTS)
        state.issuedCodes[account.username.lowercase()] = code
        println("[tai-server] login code for @${account.username}: $code")
        authStatus(true, message = "Code sent", userId = account.id)
    }

    post("api/auth/verify-code", Access.PUBLIC) { call ->
        val userId = call.long("user_id") ?: throw invalid("user_id")
        val code = call.string("code").orEmpty().trim()
        val pending = state.pendingCodes[userId] ?: return@post verifyFailure("Code not found")
        when {
            !state.now().isBefore(pending.expiresAt) -> {
                state.pendingCodes.remove(userId)
                verifyFailure("Code expired")
            }
            code != pending.code -> {
                pending.attemptsLeft -= 1
                if (pending.attemptsLeft <= 0) {
                    state.pendingCodes.remove(userId)
                    verifyFailure("Too many failed attempts")
                } else {
                    verifyFailure("Invalid code, ${pending.attemptsLeft} attempts left")
                }
            }
            else -> {
                state.pendingCodes.remove(userId)
                val account = state.accountById(userId) ?: return@post verifyFailure("Code not found")
                val token = state.newToken()
                state.sessions[token] = account.id
                linkedMapOf(
                    "success" to true,
                    "session_token" to token,
                    "user_id" to account.id,
                    "username" to account.username,
                    "error" to null,
                )
            }
        }
    }

    // Ends only the calling session; the account's other sessions stay valid.
    post("api/auth/logout", Access.PUBLIC) { call ->
        val token = call.token
        if (token == null || state.sessions.remove(token) == null) {
            throw apiError(401, "not_authenticated", "Not authenticated")
        }
        linkedMapOf("success" to true)
    }
}

private fun authStatus(success: Boolean, message: String? = null, error: String? = null, userId: Long? = null) =
    linkedMapOf("success" to success, "message" to message, "error" to error, "user_id" to userId)

private fun verifyFailure(error: String) = linkedMapOf(
    "success" to false,
    "session_token" to null,
    "user_id" to null,
    "username" to null,
    "error" to error,
)

