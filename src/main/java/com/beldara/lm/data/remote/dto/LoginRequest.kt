package com.beldara.lm.data.remote.dto

data class LoginRequest(
    val email: String,
    val password: String,
)
