package com.beldara.lm

import com.beldara.lm.auth.AuthRepository
import com.beldara.lm.auth.AuthResult
import com.beldara.lm.data.remote.ApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AuthRepositoryTest : AppHarness() {
    private val store get() = app.secureStore

    /** A repository on a server that answers each call with the next of these replies. */
    private fun repositoryAnswering(vararg replies: MockResponse): AuthRepository {
        val other = MockWebServer().apply { replies.forEach(::enqueue); start() }
        System.setProperty("lm.server.url", other.url("/").toString())
        return AuthRepository(ApiClient.api, store)
    }

    @Test fun loginMapsEachReplyToItsResult() = runBlocking {
        val auth = app.authRepository
        assertEquals(AuthResult.InvalidCredentials, auth.login(EMAIL, "wrong", true))
        assertNull(store.apiKey)
        val failing = repositoryAnswering(
            MockResponse().setResponseCode(500),
            MockResponse().setBody("""{"success":true,"apiKey":""}"""),
        )
        assertEquals(AuthResult.ServerError, failing.login(EMAIL, PASSWORD, true))
        assertEquals(AuthResult.InvalidCredentials, failing.login(EMAIL, PASSWORD, true))
        server.shutdown()
        assertEquals(AuthResult.NetworkError, auth.login(EMAIL, PASSWORD, true))
    }

    @Test fun loginKeepsCredentialsOnlyWithAutoLogin() = runBlocking {
        val auth = app.authRepository
        assertEquals(AuthResult.Success, auth.login(" $EMAIL ", PASSWORD, autoLogin = true))
        assertEquals(EMAIL, store.lastEmail)
        assertEquals(PASSWORD, store.lastPassword)
        assertEquals(1L, store.userId)
        assertEquals(true, auth.hasStoredSession())

        assertEquals(AuthResult.Success, auth.login(EMAIL, PASSWORD, autoLogin = false))
        assertNull(store.lastEmail)
        assertNull(store.lastPassword)
        assertFalse(auth.hasStoredSession())
    }

    @Test fun verifyStoredSessionClearsOnlyRejectedKeys() = runBlocking {
        val auth = app.authRepository
        assertEquals(false, auth.verifyStoredSession())
        auth.login(EMAIL, PASSWORD, autoLogin = true)
        assertEquals(true, auth.verifyStoredSession())

        val key = store.apiKey
        val failing = repositoryAnswering(MockResponse().setResponseCode(503), MockResponse().setResponseCode(403))
        assertNull(failing.verifyStoredSession())
        assertEquals(key, store.apiKey)
        assertEquals(false, failing.verifyStoredSession())
        assertNull(store.apiKey)
        assertEquals(-1L, store.userId)

        store.apiKey = key
        server.shutdown()
        assertNull(auth.verifyStoredSession())
        assertEquals(key, store.apiKey)
    }
}
