/*
 * Runs the login and session-check API calls and keeps their outcome in SecureStore. Login stores
 * the returned key, user id and auto-login choice, verifyStoredSession checks the stored key, and
 * logout clears it. Network calls run on Dispatchers.IO, and failures come back as AuthResult or a
 * nullable Boolean rather than being thrown.
 */
package com.beldara.lm.auth

import com.beldara.lm.data.local.SecureStore
import com.beldara.lm.data.remote.LmApi
import com.beldara.lm.data.remote.dto.LoginRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val api: LmApi,
    private val store: SecureStore,
) {

    /**
     * Checks local state only, with no network call; a stored key counts only if auto-login was
     * also chosen.
     */
    fun hasStoredSession(): Boolean {
        val key = store.apiKey
        return !key.isNullOrEmpty() && store.autoLoginChecked
    }

    suspend fun login(email: String, password: String, autoLogin: Boolean): AuthResult =
        withContext(Dispatchers.IO) {
            try {
                val response = api.login(LoginRequest(email.trim(), password))
                if (!response.isSuccessful) {
                    // For example, 401 gives InvalidCredentials and 500 gives ServerError.
                    return@withContext when (response.code()) {
                        401, 403 -> AuthResult.InvalidCredentials
                        else -> AuthResult.ServerError
                    }
                }
                val body = response.body()
                val apiKey = body?.apiKey
                // An HTTP success with success=false or no key is also treated as bad credentials.
                if (body == null || !body.success || apiKey.isNullOrEmpty()) {
                    return@withContext AuthResult.InvalidCredentials
                }
                store.apiKey = apiKey
                // The id is saved only when present and positive; otherwise the stored value
                // stays.
                body.user?.id?.let { if (it > 0) store.userId = it }
                store.autoLoginChecked = autoLogin
                // The password is kept only for auto-login; otherwise saved credentials are wiped.
                if (autoLogin) {
                    store.lastEmail = email.trim()
                    store.lastPassword = password
                } else {
                    store.clearSavedCredentials()
                }
                AuthResult.Success
            } catch (_: IOException) {
                AuthResult.NetworkError
            } catch (_: Exception) {
                AuthResult.ServerError
            }
        }

    /**
     * Returns true for a valid key, false when there is no key or the server rejects it, and null
     * otherwise, so an outage leaves the session intact.
     */
    suspend fun verifyStoredSession(): Boolean? = withContext(Dispatchers.IO) {
        val key = store.apiKey ?: return@withContext false
        try {
            val response = api.auth(key)
            if (response.isSuccessful && response.body()?.success == true) {
                true
            } else if (response.code() == 401 || response.code() == 403) {
                store.clearSession()
                false
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    fun logout() {
        store.clearSession()
    }

    fun savedEmail(): String = store.lastEmail.orEmpty()

    fun savedPassword(): String = store.lastPassword.orEmpty()

    fun autoLoginChecked(): Boolean = store.autoLoginChecked
}
