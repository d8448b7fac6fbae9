/*
 * Pairs a user id with a code to be verified.
 */
package ru.gallanor.tai.data.api

data class VerifyCodeRequest(val user_id: Long, val code: String)
