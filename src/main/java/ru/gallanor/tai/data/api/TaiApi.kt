/*
 * Declares the Retrofit contract for the backend. Each suspend method is one HTTP call whose path
 * is relative to the configured base URL, and Retrofit builds the implementation at runtime from
 * the annotations. A call goes through the generated proxy, which fills the path segments, appends
 * the non-null query values and serializes any @Body object. It then deserializes the reply into
 * the declared return type, or throws if the status is not successful. Most routes sit under
 * api/v2, sign-in and device linking under api/auth, moderation and administration under api/lab,
 * and version manifests under static/app. Some methods return typed DTOs; others return a raw Map
 * that callers read by key.
 */
package ru.gallanor.tai.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The interface holds no state; the base URL and converters come from the Retrofit instance that
 * creates it. Kotlin default arguments are filled in on the caller's side before the proxy runs,
 * so leaving out an argument sends its default value rather than dropping the parameter.
 */
interface TaiApi {

    @GET("api/v2/bootstrap")
    suspend fun getBootstrap(): BootstrapResponse

    @GET("api/v2/profile")
    suspend fun getProfile(): UserProfileDto

    @GET("api/v2/settings")
    suspend fun getSettings(): UserSettingsDto

    @POST("api/v2/settings")
    suspend fun updateSettings(@Body req: UpdateSettingsRequest): UpdateSettingsResponse

    @GET("api/v2/settings/login-privacy")
    suspend fun getLoginPrivacy(): LoginPrivacyDto

    /**
     * The request body and the reply use the same LoginPrivacyDto type, unlike updateSettings,
     * which has separate request and response types.
     */
    @POST("api/v2/settings/login-privacy")
    suspend fun saveLoginPrivacy(@Body req: LoginPrivacyDto): LoginPrivacyDto

    @GET("api/v2/credits")
    suspend fun getCredits(): CreditsDto

    @GET("api/v2/characters")
    suspend fun getCharacters(): CharacterResponse

    @GET("api/v2/recents")
    suspend fun getRecentCharacters(
        @Query("limit") limit: Int? = null,
    ): RecentCharactersResponse

    /**
     * Here period, page and limit are non-null with defaults, so they are always sent; only query,
     * category_id and user_created drop out when null. For example, passing only categoryId = 5
     * gives ?period=day&category_id=5&page=1&limit=30, with parameters in declaration order.
     */
    @GET("api/v2/catalog/trends")
    suspend fun getCharacterTrends(
        @Query("period") period: String = "day",
        @Query("query") query: String? = null,
        @Query("category_id") categoryId: Int? = null,
        @Query("user_created") userCreated: Boolean? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 30,
    ): CharacterResponse

    @GET("api/v2/characters/{char_id}")
    suspend fun getCharacterDetail(@Path("char_id") charId: String): CharacterDetailDto

    @GET("api/v2/characters/random")
    suspend fun getRandomCharacter(): RandomCharacterResponse

    /**
     * Every filter is nullable and defaults to null, so a call with no arguments sends no query
     * string. Each filter appears only when the caller passes a non-null value, unlike
     * getCharacterTrends, which always sends paging values.
     */
    @GET("api/v2/catalog/search")
    suspend fun searchCharacters(
        @Query("query") query: String? = null,
        @Query("category_id") categoryId: Int? = null,
        @Query("user_created") userCreated: Boolean? = null,
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null,
    ): CharacterResponse

    @GET("api/v2/categories")
    suspend fun getCategories(): CategoryResponse

    @GET("api/v2/tags")
    suspend fun getCharacterTags(): CharacterTagsResponse

    @POST("api/v2/tags/suggestions")
    suspend fun suggestCharacterTag(@Body request: CharacterTagSuggestionRequest): CharacterTagSuggestionResponse

    @PATCH("api/v2/catalog/preferences")
    suspend fun setTrendPreferences(@Body request: TrendPreferencesRequest): TrendPreferencesResponse

    @GET("api/v2/shop/catalog")
    suspend fun getShopCatalog(): ShopCatalogResponse

    @GET("api/v2/shop/orders")
    suspend fun getOrderHistory(): OrderHistoryResponse

    @POST("api/v2/shop/orders")
    suspend fun createOrder(@Body req: CreateOrderRequest): CreateOrderResponse

    /**
     * The reply type is the same CreateOrderResponse that createOrder returns, so both purchase
     * paths can be handled by the same response code.
     */
    @POST("api/v2/shop/rcoins/order")
    suspend fun createRcoinPurchase(@Body request: RcoinPurchaseRequest): CreateOrderResponse

    @GET("api/v2/subscriptions/plans")
    suspend fun getSubscriptionPlans(): SubscriptionPlansResponse

    @POST("api/v2/subscriptions/pay")
    suspend fun paySubscription(@Body req: SubscriptionPayRequest): SubscriptionPayResponse

    @POST("api/v2/subscriptions/trial")
    suspend fun activateTrial(): TrialActivateResponse

    /**
     * Issues the same GET as getFavorites. This variant deserializes into FavoritesResponse, while
     * getFavorites exposes the raw map.
     */
    @GET("api/v2/favorites")
    suspend fun getFavoritesTyped(): FavoritesResponse

    @GET("api/v2/favorites")
    suspend fun getFavorites(): Map<String, Any?>

    @POST("api/v2/favorites/{char_id}")
    suspend fun addFavorite(@Path("char_id") charId: String): Map<String, Any?>

    @DELETE("api/v2/favorites/{char_id}")
    suspend fun removeFavorite(@Path("char_id") charId: String): Map<String, Any?>

    /**
     * Issues the same GET as getOwnCharacters but returns the typed OwnCharactersResponse instead
     * of the raw map.
     */
    @GET("api/v2/own-characters")
    suspend fun getOwnCharactersDto(): OwnCharactersResponse

    @GET("api/v2/own-characters")
    suspend fun getOwnCharacters(): Map<String, Any?>

    @POST("api/v2/own-characters")
    suspend fun createOwnCharacter(@Body request: OwnCharacterCreateRequest): Map<String, Any?>

    @PATCH("api/v2/own-characters/{char_id}")
    suspend fun updateOwnCharacter(
        @Path("char_id") charId: String,
        @Body request: OwnCharacterUpdateRequest,
    ): Map<String, Any?>

    @DELETE("api/v2/own-characters/{char_id}")
    suspend fun deleteOwnCharacter(@Path("char_id") charId: String): Map<String, Any?>

    @POST("api/v2/own-characters/{char_id}/restore")
    suspend fun restoreOwnCharacter(@Path("char_id") charId: String): Map<String, Any?>

    @POST("api/v2/own-characters/{char_id}/publish")
    suspend fun publishOwnCharacter(@Path("char_id") charId: String): Map<String, Any?>

    @POST("api/v2/own-characters/{char_id}/unpublish")
    suspend fun unpublishOwnCharacter(@Path("char_id") charId: String): Map<String, Any?>

    /**
     * The banner is set with POST and cleared with DELETE on the same per-character path, and both
     * return a raw map.
     */
    @POST("api/v2/own-characters/{char_id}/banner")
    suspend fun updateOwnCharacterBanner(
        @Path("char_id") charId: String,
        @Body request: OwnCharacterBannerRequest,
    ): Map<String, Any?>

    @DELETE("api/v2/own-characters/{char_id}/banner")
    suspend fun deleteOwnCharacterBanner(@Path("char_id") charId: String): Map<String, Any?>

    /**
     * Personas are addressed by Int ids in the path, while characters elsewhere use String ids.
     */
    @GET("api/v2/personas")
    suspend fun getPersonas(): PersonasResponse

    @POST("api/v2/personas")
    suspend fun createPersona(@Body request: PersonaCreateRequest): GenericStatusResponse

    /**
     * Takes no persona id, unlike activatePersona, so it acts on whichever persona is currently
     * active for the session.
     */
    @POST("api/v2/personas/deactivate")
    suspend fun deactivatePersona(): GenericStatusResponse

    @POST("api/v2/personas/{persona_id}/activate")
    suspend fun activatePersona(@Path("persona_id") personaId: Int): GenericStatusResponse

    @PATCH("api/v2/personas/{persona_id}")
    suspend fun updatePersona(
        @Path("persona_id") personaId: Int,
        @Body request: PersonaUpdateRequest,
    ): GenericStatusResponse

    @POST("api/v2/personas/{persona_id}/avatar")
    suspend fun updatePersonaAvatar(
        @Path("persona_id") personaId: Int,
        @Body request: PersonaAvatarRequest,
    ): GenericStatusResponse

    @DELETE("api/v2/personas/{persona_id}/avatar")
    suspend fun deletePersonaAvatar(@Path("persona_id") personaId: Int): GenericStatusResponse

    @DELETE("api/v2/personas/{persona_id}")
    suspend fun deletePersona(@Path("persona_id") personaId: Int): GenericStatusResponse

    /**
     * The limit is always sent and defaults to 12.
     */
    @GET("api/v2/profiles/random")
    suspend fun getRandomProfiles(
        @Query("limit") limit: Int = 12,
    ): Map<String, Any?>

    /**
     * The query is non-nullable, so q is always present in the request, even when the string is
     * empty.
     */
    @GET("api/v2/profiles/search")
    suspend fun searchProfiles(
        @Query("q") query: String,
    ): Map<String, Any?>

    @GET("api/v2/profiles/ratings")
    suspend fun getProfileRatings(
        @Query("limit") limit: Int = 20,
    ): Map<String, Any?>

    @GET("api/v2/profiles/{identifier}")
    suspend fun getPublicProfile(@Path("identifier") identifier: String): Map<String, Any?>

    /**
     * Reading, saving and deleting a note all use the same per-character path and differ only in
     * the HTTP method.
     */
    @GET("api/v2/notes/{char_id}")
    suspend fun getNote(@Path("char_id") charId: String): NoteResponse

    @POST("api/v2/notes/{char_id}")
    suspend fun saveNote(
        @Path("char_id") charId: String,
        @Body req: NoteRequest,
    ): GenericStatusResponse

    @DELETE("api/v2/notes/{char_id}")
    suspend fun deleteNote(@Path("char_id") charId: String): GenericStatusResponse

    @GET("api/v2/snapshots/{char_id}")
    suspend fun getSnapshots(@Path("char_id") charId: String): SnapshotsResponse

    @POST("api/v2/snapshots/{char_id}")
    suspend fun createSnapshot(
        @Path("char_id") charId: String,
        @Body req: SnapshotCreateRequest,
    ): GenericStatusResponse

    /**
     * Loading a snapshot needs both the character id and the snapshot id, while deleteSnapshot
     * addresses the snapshot by its id alone.
     */
    @POST("api/v2/snapshots/{char_id}/{snapshot_id}/load")
    suspend fun loadSnapshot(
        @Path("char_id") charId: String,
        @Path("snapshot_id") snapshotId: String,
    ): GenericStatusResponse

    @DELETE("api/v2/snapshots/{snapshot_id}")
    suspend fun deleteSnapshot(@Path("snapshot_id") snapshotId: String): GenericStatusResponse

    /**
     * The provider goes into the path and the key travels in the request body, so the key itself
     * is not part of the URL.
     */
    @POST("api/v2/api-key/{provider}")
    suspend fun saveApiKey(
        @Path("provider") provider: String,
        @Body req: ApiKeyRequest,
    ): GenericStatusResponse

    @DELETE("api/v2/api-key/{provider}")
    suspend fun deleteApiKey(@Path("provider") provider: String): GenericStatusResponse

    @POST("api/v2/onboarding/privacy-consent")
    suspend fun acceptPrivacyConsent(
        @Body request: PrivacyConsentAcceptRequest,
    ): GenericStatusResponse

    @POST("api/v2/onboarding/tos")
    suspend fun acceptTos(
        @Body request: TosAcceptRequest,
    ): GenericStatusResponse

    /**
     * limit defaults to 200 and is always sent. before_message_id is added only when non-null, so
     * the first page is requested without it and later pages pass a message id as the cursor.
     */
    @GET("api/v2/chat/{char_id}/history")
    suspend fun getChatHistory(
        @Path("char_id") charId: String,
        @Query("before_message_id") beforeMessageId: Long? = null,
        @Query("limit") limit: Int = 200,
    ): ChatHistoryResponse

    /**
     * A null authorization adds no header from this parameter. A non-null value is sent as the
     * Authorization header of this one request only.
     */
    @POST("api/v2/chat/{char_id}/send")
    suspend fun sendMessage(
        @Path("char_id") charId: String,
        @Body request: ChatSendRequest,
        @Header("Authorization") authorization: String? = null,
    ): ChatSendResponse

    @POST("api/v2/chat/{char_id}/generate-image")
    suspend fun generateImage(
        @Path("char_id") charId: String,
        @Body request: GenerateImageRequest,
        @Header("Authorization") authorization: String? = null,
    ): GenerateImageResponse

    @GET("api/v2/chat/{char_id}/image-options")
    suspend fun getImageGenerationOptions(
        @Path("char_id") charId: String,
    ): ImageGenerationOptionsResponse

    /**
     * When the caller omits the body, a new default GenerateVoiceRequest is built and serialized
     * for that call.
     */
    @POST("api/v2/chat/{char_id}/generate-voice")
    suspend fun generateVoice(
        @Path("char_id") charId: String,
        @Body request: GenerateVoiceRequest = GenerateVoiceRequest(),
        @Header("Authorization") authorization: String? = null,
    ): GenerateVoiceResponse

    /**
     * Sends no body; the character in the path is the only input. The reply has the same
     * ChatSendResponse shape as sendMessage and repeatReply.
     */
    @POST("api/v2/chat/{char_id}/continue")
    suspend fun continueReply(
        @Path("char_id") charId: String,
        @Header("Authorization") authorization: String? = null,
    ): ChatSendResponse

    @POST("api/v2/chat/{char_id}/repeat")
    suspend fun repeatReply(
        @Path("char_id") charId: String,
        @Header("Authorization") authorization: String? = null,
    ): ChatSendResponse

    /**
     * Sends the chosen variant in ReplyVariantSelectRequest and returns its own response type
     * rather than ChatSendResponse.
     */
    @POST("api/v2/chat/{char_id}/repeat/select")
    suspend fun selectReplyVariant(
        @Path("char_id") charId: String,
        @Body request: ReplyVariantSelectRequest,
    ): ReplyVariantSelectResponse

    /**
     * Clearing, undoing and truncating all change the stored history for the character in the
     * path. Only truncate carries a body that says how far to cut.
     */
    @DELETE("api/v2/chat/{char_id}/history")
    suspend fun clearHistory(@Path("char_id") charId: String): GenericStatusResponse

    @POST("api/v2/chat/{char_id}/undo")
    suspend fun undoLastMessage(@Path("char_id") charId: String): GenericStatusResponse

    @POST("api/v2/chat/{char_id}/truncate")
    suspend fun truncateHistory(
        @Path("char_id") charId: String,
        @Body req: TruncateRequest,
    ): GenericStatusResponse

    @POST("api/v2/presence/heartbeat")
    suspend fun sendHeartbeat(): GenericStatusResponse

    @POST("api/v2/push/installations")
    suspend fun registerPushInstallation(@Body request: PushInstallationRequest): GenericStatusResponse

    @HTTP(method = "DELETE", path = "api/v2/push/installations", hasBody = true)
    suspend fun unregisterPushInstallation(
        @Header("Authorization") authorization: String,
        @Header("Cookie") sessionCookie: String,
        @Body request: PushInstallationRequest,
    ): GenericStatusResponse

    /**
     * This path lies outside api/ on the same base URL. It and getBetaAppVersion fetch JSON files,
     * and both parse into AppVersionDto.
     */
    @GET("static/app/version.json")
    suspend fun getAppVersion(): AppVersionDto

    @GET("static/app/version-beta.json")
    suspend fun getBetaAppVersion(): AppVersionDto

    @POST("api/auth/logout")
    suspend fun logout(): LogoutResponse

    /**
     * Approves, for this session's account, the sign-in of the device that shows [code].
     */
    @POST("api/auth/device-link/{code}/approve")
    suspend fun approveDeviceLink(@Path("code") code: String): DeviceLinkApproveResponse

    @GET("api/lab/me")
    suspend fun getLabMe(): LabMeResponse

    @GET("api/lab/ugc/moderation")
    suspend fun getLabModeration(): LabModerationResponse

    /**
     * Moderation decisions address a revision by a Long id in the path and return the shared
     * LabActionResponse.
     */
    @POST("api/lab/ugc/moderation/{revision_id}/decision")
    suspend fun decideLabModeration(
        @Path("revision_id") revisionId: Long,
        @Body request: LabModerationDecision,
    ): LabActionResponse

    @GET("api/lab/ugc/tag-suggestions")
    suspend fun getLabTagSuggestions(): LabTagSuggestions

    /**
     * The Kotlin parameter id is bound to the tag_id path segment. decideLabReport and
     * decideLabAppeal do the same with item_id.
     */
    @POST("api/lab/ugc/tag-suggestions/{tag_id}/decision")
    suspend fun decideLabTag(
        @Path("tag_id") id: Long,
        @Body request: LabTagDecision,
    ): LabActionResponse

    @GET("api/lab/ugc/safety-queue")
    suspend fun getLabSafetyQueue(): LabSafetyQueue

    @POST("api/lab/ugc/reports/{item_id}/decision")
    suspend fun decideLabReport(
        @Path("item_id") id: Long,
        @Body request: LabSafetyDecision,
    ): LabActionResponse

    /**
     * Uses the same LabSafetyDecision body as decideLabReport; only the path separates appeals
     * from reports.
     */
    @POST("api/lab/ugc/appeals/{item_id}/decision")
    suspend fun decideLabAppeal(
        @Path("item_id") id: Long,
        @Body request: LabSafetyDecision,
    ): LabActionResponse

    /**
     * page is always sent and defaults to 1, while q is added only when the caller passes a
     * non-null search string.
     */
    @GET("api/lab/users")
    suspend fun getLabUsers(
        @Query("page") page: Int = 1,
        @Query("q") query: String? = null,
    ): LabUsersResponse

    /**
     * Pro management, ban and unban all act on the user id in the path. Only unban sends no body.
     */
    @POST("api/lab/users/{user_id}/pro")
    suspend fun labManagePro(
        @Path("user_id") userId: Long,
        @Body request: LabProRequest,
    ): LabActionResponse

    @POST("api/lab/users/{user_id}/ban")
    suspend fun labBanUser(
        @Path("user_id") userId: Long,
        @Body request: LabBanRequest,
    ): LabActionResponse

    @POST("api/lab/users/{user_id}/unban")
    suspend fun labUnbanUser(@Path("user_id") userId: Long): LabActionResponse

    @GET("api/lab/stats")
    suspend fun getLabStats(): LabStatsResponse

    /**
     * lines defaults to 250, and both parameters are always present in the request.
     */
    @GET("api/lab/logs")
    suspend fun getLabLogs(
        @Query("lines") lines: Int = 250,
        @Query("level") level: String = "",
    ): LabLogsResponse

    @GET("api/lab/operations/overview")
    suspend fun getLabOperationsOverview(): LabOperationsOverview

    /**
     * The three sign-in calls send typed request bodies; verifyCode has its own response type,
     * while the other two share AuthStatusResponse.
     */
    @POST("api/auth/login-by-tid")
    suspend fun loginByTid(@Body request: LoginByTidRequest): AuthStatusResponse

    @POST("api/auth/request-code")
    suspend fun requestCode(@Body request: RequestCodeRequest): AuthStatusResponse

    @POST("api/auth/verify-code")
    suspend fun verifyCode(@Body request: VerifyCodeRequest): VerifyCodeResponse

    @POST("api/v2/onboarding/date-of-birth")
    suspend fun saveDateOfBirth(@Body request: DateOfBirthRequest): GenericStatusResponse

    /**
     * Wallet calls return raw maps, so callers read balances and results by key.
     */
    @GET("api/v2/wallet")
    suspend fun getWallet(): Map<String, Any?>

    @POST("api/v2/wallet/review-reward")
    suspend fun submitReviewReward(@Body request: ReviewRewardRequest): Map<String, Any?>

    /**
     * Ticket and rcoin transfers send the same BalanceTransferRequest body; only the path picks
     * the currency.
     */
    @POST("api/v2/wallet/tickets/transfer")
    suspend fun transferTickets(@Body request: BalanceTransferRequest): Map<String, Any?>

    @POST("api/v2/wallet/rcoins/transfer")
    suspend fun transferRcoins(@Body request: BalanceTransferRequest): Map<String, Any?>

    /**
     * Linking, reading and unlinking share one path and differ only in the HTTP method.
     */
    @POST("api/v2/ultra/duo")
    suspend fun linkUltraDuo(@Body request: UltraDuoLinkRequest): Map<String, Any?>

    @GET("api/v2/ultra/duo")
    suspend fun getUltraDuo(): Map<String, Any?>

    @DELETE("api/v2/ultra/duo")
    suspend fun unlinkUltraDuo(): Map<String, Any?>

    @GET("api/v2/p2p/status")
    suspend fun getP2pStatus(): Map<String, Any?>

    @GET("api/v2/p2p/rooms")
    suspend fun getP2pRooms(
        @Query("limit") limit: Int = 20,
    ): Map<String, Any?>

    /**
     * The surface path segment defaults to "android" when the caller omits it.
     */
    @POST("api/v2/p2p/surface/{surface}")
    suspend fun setP2pSurface(@Path("surface") surface: String = "android"): Map<String, Any?>

    @DELETE("api/v2/p2p/session")
    suspend fun endP2pSession(): Map<String, Any?>

    /**
     * Joining the queue and claiming a room send the same P2PQueueRequest body; claiming also
     * names the room id in the path.
     */
    @POST("api/v2/p2p/queue")
    suspend fun joinP2pQueue(@Body request: P2PQueueRequest): Map<String, Any?>

    @DELETE("api/v2/p2p/queue")
    suspend fun leaveP2pQueue(): Map<String, Any?>

    @POST("api/v2/p2p/rooms/{room_id}/claim")
    suspend fun claimP2pRoom(
        @Path("room_id") roomId: Int,
        @Body request: P2PQueueRequest,
    ): Map<String, Any?>

    /**
     * Both parameters are always sent, so a call with no arguments requests after_id=0&limit=100.
     * Callers pass a message id as after_id to request only later messages.
     */
    @GET("api/v2/p2p/messages")
    suspend fun getP2pMessages(
        @Query("after_id") afterId: Int = 0,
        @Query("limit") limit: Int = 100,
    ): Map<String, Any?>

    @POST("api/v2/p2p/messages")
    suspend fun sendP2pMessage(@Body request: P2PMessageRequest): Map<String, Any?>

    @POST("api/v2/p2p/requests")
    suspend fun createP2pRequest(@Body request: P2PDirectRequest): Map<String, Any?>

    /**
     * The request id goes in the path and the decision in the body.
     */
    @POST("api/v2/p2p/requests/{request_id}/decision")
    suspend fun decideP2pRequest(
        @Path("request_id") requestId: Int,
        @Body request: P2PRequestDecision,
    ): Map<String, Any?>

    /**
     * Reports are posted as a P2PReportRequest body, and the reply comes back as a raw map like
     * the other p2p calls.
     */
    @POST("api/v2/p2p/report")
    suspend fun reportP2p(@Body request: P2PReportRequest): Map<String, Any?>
}
