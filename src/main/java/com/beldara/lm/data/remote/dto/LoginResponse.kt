package com.beldara.lm.data.remote.dto

data class LoginResponse(
    val success: Boolean,
    val apiKey: String?,
    val user: User?,
) {
    data class User(val id: Long)
}
