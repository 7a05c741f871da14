/*
 * Lists the four outcomes that a login attempt reports to callers.
 */
package com.beldara.lm.auth

sealed interface AuthResult {
    data object Success : AuthResult
    data object InvalidCredentials : AuthResult
    data object NetworkError : AuthResult
    data object ServerError : AuthResult
}
