/*
 * Keeps the login screen's state in a StateFlow seeded from the repository's saved email, password
 * and auto-login flag. The field handlers copy the state with new values, and submit checks for
 * blank input before it launches auth.login in viewModelScope. It then turns the AuthResult into
 * the loading, errorRes or loggedIn fields.
 */
package com.beldara.lm.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldara.lm.R
import com.beldara.lm.auth.AuthRepository
import com.beldara.lm.auth.AuthResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(private val auth: AuthRepository) : ViewModel() {

    private val _ui =
        MutableStateFlow(
            LoginUiState(
                email = auth.savedEmail(),
                password = auth.savedPassword(),
                autoLogin = auth.autoLoginChecked(),
            )
        )
    val ui: StateFlow<LoginUiState> = _ui.asStateFlow()

    fun onEmail(v: String) {
        // Editing a field clears any shown error, so the error does not linger over new input.
        _ui.value = _ui.value.copy(email = v, errorRes = null)
    }

    fun onPassword(v: String) {
        _ui.value = _ui.value.copy(password = v, errorRes = null)
    }

    fun onAutoLogin(v: Boolean) {
        _ui.value = _ui.value.copy(autoLogin = v)
    }

    fun submit() {
        val s = _ui.value
        // Whitespace-only input counts as blank, so it fails here without a network call.
        if (s.email.isBlank() || s.password.isBlank()) {
            _ui.value = s.copy(errorRes = R.string.login_err_empty)
            return
        }
        _ui.value = s.copy(loading = true, errorRes = null)
        viewModelScope.launch {
            // Sends the snapshot taken before launch, so edits typed while loading is shown are
            // not submitted.
            val result = auth.login(s.email, s.password, s.autoLogin)
            _ui.value =
                when (result) {
                    AuthResult.Success -> _ui.value.copy(loading = false, loggedIn = true)
                    AuthResult.InvalidCredentials ->
                        _ui.value.copy(loading = false, errorRes = R.string.login_err_auth)
                    AuthResult.NetworkError ->
                        _ui.value.copy(loading = false, errorRes = R.string.login_err_network)
                    AuthResult.ServerError ->
                        _ui.value.copy(loading = false, errorRes = R.string.login_err_server)
                }
        }
    }
}
