/*
 * Tests sign-in against the stub server. Empty fields fail without a request, a wrong password
 * shows the auth error, and the right one opens the queue and stores the key and password. Logout
 * clears the key. A stopped server gives the network error, and a stored key is checked again at
 * start.
 */
package com.beldara.lm

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppHarness() {
    @Test fun signInShowsErrorsThenOpensQueueAndLogsOut() {
        launch()
        waitForText(text(R.string.login_button))
        click(text(R.string.login_button))
        waitForText(text(R.string.login_err_empty))
        // A request count of zero shows the empty-field error is raised locally.
        assertEquals(0, server.requestCount)

        signIn(password = "wrong")
        waitForText(text(R.string.login_err_auth))
        // Replaces the "wrong" password left in the field, so only the right one is sent.
        compose.onNodeWithText(text(R.string.login_password)).performTextReplacement(PASSWORD)
        click(text(R.string.login_button))
        waitForText(text(R.string.queue_tab_song))
        assertNotNull(app.secureStore.apiKey)
        assertEquals(PASSWORD, app.secureStore.lastPassword)

        click(text(R.string.queue_logout))
        waitForText(text(R.string.login_button))
        assertNull(app.secureStore.apiKey)
    }

    @Test fun stoppedServerShowsNetworkError() {
        server.shutdown()
        launch()
        signIn()
        waitForText(text(R.string.login_err_network))
    }

    @Test fun storedSessionIsVerifiedAtStart() {
        val store = app.secureStore
        store.autoLoginChecked = true
        store.apiKey = "never-issued"
        // The server rejects a key it never issued, so start falls back to sign-in and drops the
        // key.
        launch().use { waitForText(text(R.string.login_button)) }
        assertNull(store.apiKey)

        runBlocking { app.authRepository.login(EMAIL, PASSWORD, autoLogin = true) }
        launch().use { waitForText(text(R.string.queue_tab_song)) }
        // With the server down the check cannot reach it, yet the queue opens and the key stays,
        // so only a rejection signs the user out.
        server.shutdown()
        launch().use { waitForText(text(R.string.queue_tab_song)) }
        assertNotNull(store.apiKey)
    }
}
