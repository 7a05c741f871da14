package com.beldara.lm

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.beldara.lm.stubs.StubServer
import org.junit.Test

/**
 * Starts the app in its host: the stand-in server with one user and a release, then the real App
 * and MainActivity under Robolectric; signs in and prints the queue screen's semantics tree.
 * Run by `mvn -B test -Dtest=HostLaunch`; -Dlm.email, -Dlm.password, -Dlm.release.version,
 * -Dlm.release.notes and -Dlm.release.force change what it runs with.
 */
class HostLaunch : AppHarness() {
    private val email = System.getProperty("lm.email") ?: EMAIL
    private val password = System.getProperty("lm.password") ?: PASSWORD
    override val users get() = mapOf(email to password)

    @Test fun run() {
        val release = StubServer.Release(
            versionCode = System.getProperty("lm.release.version")?.toLong() ?: 2,
            notes = System.getProperty("lm.release.notes") ?: "새 기능과 버그 수정",
            force = System.getProperty("lm.release.force").toBoolean(),
            apk = "stand-in APK".toByteArray(),
        )
        server.release = release
        launch()
        signIn(email, password)
        waitForText(text(R.string.queue_tab_song), substring = true)
        // The manifest's versionCode is 1: a newer release shows its notes.
        if (release.versionCode > 1) waitForText(release.notes)
        println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }
}
