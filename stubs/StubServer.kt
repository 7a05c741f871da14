// Stand-in for the app's server, run on this machine's loopback: sign-in with the users it is
// started with (a fresh key per sign-in, 401 otherwise), the session check of issued keys, and
// the latest release's info and APK file. Not the real service; tests and HostLaunch start it.
package com.beldara.lm.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer(private val users: Map<String, String>) {
    /** The release it serves: its info, and the APK at APK_PATH (404 while apk is null). */
    data class Release(val versionCode: Long, val notes: String, val force: Boolean, val apk: ByteArray?)

    @Volatile var release: Release? = null
    private val keys = ConcurrentHashMap.newKeySet<String>()
    private val gson = Gson()
    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
    }

    /** The base URL that the app's lm.server.url setting takes. */
    val url: String get() = server.url("/").toString()
    val requestCount: Int get() = server.requestCount

    fun start() = server.start()
    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val release = release
        return when (request.method + " " + request.path) {
            "POST /api/login" -> {
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                val email = body.get("email")?.asString
                if (email == null || users[email] != body.get("password")?.asString) {
                    json(401, mapOf("success" to false))
                } else {
                    val key = UUID.randomUUID().toString().also { keys += it }
                    val id = users.keys.indexOf(email) + 1
                    json(200, mapOf("success" to true, "apiKey" to key, "user" to mapOf("id" to id)))
                }
            }
            "GET /api/auth" ->
                if (request.getHeader("X-Api-Key") in keys) json(200, mapOf("success" to true))
                else json(401, mapOf("success" to false))
            "GET /api/app/latest" ->
                if (release == null) MockResponse().setResponseCode(404)
                else json(200, mapOf(
                    "versionCode" to release.versionCode, "versionName" to "${release.versionCode}",
                    "releaseNotes" to release.notes, "force" to release.force, "apkUrl" to APK_PATH,
                ))
            "GET /$APK_PATH" ->
                release?.apk?.let { MockResponse().setBody(Buffer().write(it)) }
                    ?: MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(gson.toJson(body))

    companion object {
        const val APK_PATH = "app/latest.apk"
    }
}
