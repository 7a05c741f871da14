/*
 * Immutable snapshot of the login screen: credentials, auto-login choice, progress, error string
 * resource and success flag.
 */
package com.beldara.lm.ui.login

import androidx.annotation.StringRes

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val autoLogin: Boolean = false,
    val loading: Boolean = false,
    @param:StringRes val errorRes: Int? = null,
    val loggedIn: Boolean = false,
)
