/*
 * Tests app updates against the stub server's release. A newer release shows a dialog with its
 * notes, and a failed download offers a retry. A good download starts the package installer on a
 * readable content URI. Later closes the dialog, while a forced update survives back. The second
 * test drives UpdateManager's states directly.
 */
package com.beldara.lm

import android.content.Intent
import androidx.test.espresso.Espresso
import com.beldara.lm.data.remote.ApiClient
import com.beldara.lm.stubs.StubServer
import com.beldara.lm.update.UpdateManager
import com.beldara.lm.update.UpdateManager.State
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateTest : AppHarness() {
    private val apk = "apk bytes".toByteArray()

    /** The installer intent that was started last, and the bytes its content URI reads back. */
    private fun installed(): ByteArray {
        val intent = startedActivities().last { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer reads the APK through this URI, so it needs the read grant.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
    }

    @Test fun newerReleaseOffersUpdateThatDownloadsAndInstalls() {
        // With no APK the download gets a 404, which produces the failure screen.
        server.release = StubServer.Release(versionCode = 2, notes = "버그 수정", force = false, apk = null)
        launch().use {
            signIn()
            waitForText(text(R.string.update_available_title))
            waitForText("버그 수정")
            click(text(R.string.update_now))
            waitForText(text(R.string.update_failed))
            server.release = server.release!!.copy(apk = apk)
            click(text(R.string.update_retry))
            waitForText(text(R.string.update_now))
            assertArrayEquals(apk, installed())
            click(text(R.string.update_later))
            waitGone("버그 수정")
        }

        server.release = server.release!!.copy(force = true)
        launch().use {
            waitForText(text(R.string.update_required_title))
            // A forced update's dialog stays after back is pressed.
            Espresso.pressBack()
            waitForText(text(R.string.update_required_title))
        }
    }

    @Test fun checkAndDownloadBranches() = runBlocking {
        val manager = UpdateManager(ApiClient.api, app)
        manager.check()
        // With no release the server answers 404, and the state stays Idle.
        assertEquals(State.Idle, manager.state.value)
        server.release = StubServer.Release(versionCode = 1, notes = "", force = true, apk = apk)
        manager.check()
        // A release with versionCode 1 is not offered, so downloading from Idle does nothing.
        assertEquals(State.Idle, manager.state.value)
        manager.downloadAndInstall()
        assertEquals(State.Idle, manager.state.value)

        server.release = StubServer.Release(versionCode = 3, notes = "", force = true, apk = null)
        manager.check()
        val available = manager.state.value as State.Available
        assertTrue(available.force)
        manager.downloadAndInstall()
        val failed = manager.state.value as State.Failed
        // The missing APK's 404 becomes the reason text.
        assertEquals(text(R.string.update_error, "HTTP 404"), failed.reason)
        server.shutdown()
        manager.downloadAndInstall()
        // With the server stopped the download still ends in Failed, though the reason is not
        // checked.
        assertTrue(manager.state.value is State.Failed)
        manager.dismiss()
        assertEquals(State.Idle, manager.state.value)
    }
}
