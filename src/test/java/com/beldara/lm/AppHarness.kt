package com.beldara.lm

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.beldara.lm.stubs.FakeAndroidKeyStore
import com.beldara.lm.stubs.StubServer
import com.beldara.lm.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the real App and MainActivity against the stand-in server, as the host does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    val app: App get() = ApplicationProvider.getApplicationContext()
    open val users = mapOf(EMAIL to PASSWORD)
    val server by lazy { StubServer(users) }

    @Before fun startHost() {
        FakeAndroidKeyStore.install()
        server.start()
        System.setProperty("lm.server.url", server.url)
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closes what the test launched: an activity left open stays on in the next test's app. */
    @After fun stopHost() {
        scenarios.forEach { it.close() }
        server.shutdown()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** The intents started since the last call, oldest first. */
    fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun signIn(email: String = EMAIL, password: String = PASSWORD, autoLogin: Boolean = true) {
        waitForText(text(R.string.login_button))
        compose.onNodeWithText(text(R.string.login_email)).performTextInput(email)
        compose.onNodeWithText(text(R.string.login_password)).performTextInput(password)
        if (autoLogin != app.authRepository.autoLoginChecked()) compose.onNode(isToggleable()).performClick()
        click(text(R.string.login_button))
    }

    companion object {
        const val EMAIL = "dj@lm.test"
        const val PASSWORD = "secret-1"
    }
}
