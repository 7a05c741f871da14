package com.beldara.lm.data.remote.dto

data class AuthResponse(val success: Boolean)
