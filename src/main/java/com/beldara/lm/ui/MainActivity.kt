/*
 * Hosts the app's Compose UI and switches among three screens held in one state value. The root
 * first shows a spinner while a launched effect checks the stored session, then moves to login or
 * home. A successful login moves to home, and session expiry logs out and returns to login. Each
 * logout bumps a counter that keys the login view model, and a small factory builds view models
 * from lambdas.
 */
package com.beldara.lm.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldara.lm.App
import com.beldara.lm.ui.login.LoginScreen
import com.beldara.lm.ui.login.LoginViewModel
import com.beldara.lm.ui.queue.QueueScreen

/**
 * Sets a full-size themed surface and hands the application object to AppRoot.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) { AppRoot(App.get(this)) }
            }
        }
    }
}

@Composable
fun AppRoot(app: App) {
    // Kept across recompositions, so assigning it switches the screen; starts on SPLASH until the
    // session check below sets it.
    val screen = remember { mutableStateOf(Screen.SPLASH) }
    // Counts logouts, so each return to LOGIN gets a fresh LoginViewModel whose loggedIn is false.
    val logouts = remember { mutableIntStateOf(0) }

    // Keyed on Unit, so the session check runs once when AppRoot enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // With no stored session there is nothing to verify, so go straight to login.
        if (!app.authRepository.hasStoredSession()) {
            screen.value = Screen.LOGIN
            return@LaunchedEffect
        }
        when (app.authRepository.verifyStoredSession()) {
            true -> screen.value = Screen.HOME
            false -> screen.value = Screen.LOGIN
            // When the session cannot be confirmed, still go to the home screen.
            null -> screen.value = Screen.HOME
        }
    }

    when (screen.value) {
        Screen.SPLASH -> SplashContent()
        Screen.LOGIN -> {
            // The key changes after each logout, for example from "login-0" to "login-1", so
            // viewModel builds a new instance instead of returning the cached one.
            val vm: LoginViewModel = viewModel(
                key = "login-${logouts.intValue}",
                factory = simpleFactory { LoginViewModel(app.authRepository) },
            )
            LoginScreen(
                viewModel = vm,
                onLoggedIn = { screen.value = Screen.HOME },
            )
        }
        Screen.HOME -> QueueScreen(
            onSessionExpired = {
                app.authRepository.logout()
                logouts.intValue++
                screen.value = Screen.LOGIN
            },
        )
    }
}

@Composable
private fun SplashContent() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Wraps a lambda as a ViewModelProvider.Factory; create ignores modelClass and casts the lambda's
 * result, so callers must request the type the lambda builds.
 */
private inline fun <VM : ViewModel> simpleFactory(crossinline createViewModel: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            createViewModel() as T
    }
