/*
 * Keeps the login session, saved credentials and SMS parsing settings in one encrypted
 * SharedPreferences file, with each entry exposed as a property that reads or writes straight
 * through. The file and its AES256-GCM master key are created on first property access, not in the
 * constructor. loadSmsConfig bundles the SMS settings, and clearSession and clearSavedCredentials
 * reset separate groups of keys.
 */
package com.beldara.lm.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.beldara.lm.sms.SmsParser

class SecureStore(context: Context) {
    /**
     * Lazy, so key lookup and file creation run on the first read or write, on whichever thread
     * makes it; SIV key encryption is deterministic, so lookup by key name still works.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    var apiKey: String?
        get() = prefs.getString(KEY_API_KEY, null)
        set(value) {
            // Null removes the key, so the getter's null default comes back; apply() updates
            // memory at once and writes to disk in the background.
            prefs.edit().apply {
                if (value == null) remove(KEY_API_KEY) else putString(KEY_API_KEY, value)
            }.apply()
        }

    /**
     * -1 means no user; clearSession writes it back rather than removing the key.
     */
    var userId: Long
        get() = prefs.getLong(KEY_USER_ID, -1L)
        set(value) { prefs.edit().putLong(KEY_USER_ID, value).apply() }

    var autoLoginChecked: Boolean
        get() = prefs.getBoolean(KEY_AUTO_LOGIN, false)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_LOGIN, value).apply() }

    /**
     * 마지막 로그인 이메일과 비밀번호를 암호화 저장.
     */
    var lastEmail: String?
        get() = prefs.getString(KEY_LAST_EMAIL, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_LAST_EMAIL) else putString(KEY_LAST_EMAIL, value)
            }.apply()
        }

    var lastPassword: String?
        get() = prefs.getString(KEY_LAST_PASSWORD, null)
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_LAST_PASSWORD) else putString(KEY_LAST_PASSWORD, value)
            }.apply()
        }

    /**
     * SMS 파싱 설정.
     */
    var smsPrefix: String
        get() = prefs.getString(KEY_SMS_PREFIX, "신청") ?: "신청"
        set(value) { prefs.edit().putString(KEY_SMS_PREFIX, value).apply() }

    var smsRequirePrefix: Boolean
        get() = prefs.getBoolean(KEY_SMS_REQUIRE_PREFIX, false)
        set(value) { prefs.edit().putBoolean(KEY_SMS_REQUIRE_PREFIX, value).apply() }

    /**
     * Stored as one newline-joined string; reading splits, trims and drops blanks, so "a", " b "
     * and an empty line read back as {"a", "b"}.
     */
    var smsExcludedNumbers: Set<String>
        get() = prefs.getString(KEY_SMS_EXCLUDED, null)
            ?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
            ?: emptySet()
        set(value) {
            prefs.edit().putString(KEY_SMS_EXCLUDED, value.joinToString("\n")).apply()
        }

    /**
     * If reading or building throws, it returns SmsParser.Config() with that class's own defaults.
     */
    fun loadSmsConfig(): SmsParser.Config = try {
        SmsParser.Config(smsPrefix, smsRequirePrefix, smsExcludedNumbers)
    } catch (e: Exception) {
        SmsParser.Config()
    }

    /**
     * Ends the session only; the auto-login flag and saved email and password stay.
     */
    fun clearSession() {
        apiKey = null
        userId = -1L
    }

    fun clearSavedCredentials() {
        lastEmail = null
        lastPassword = null
    }

    private companion object {
        const val FILE_NAME = "lm_secure_prefs"
        const val KEY_API_KEY = "api_key"
        const val KEY_USER_ID = "user_id"
        const val KEY_AUTO_LOGIN = "auto_login"
        const val KEY_LAST_EMAIL = "last_email"
        const val KEY_LAST_PASSWORD = "last_password"
        const val KEY_SMS_PREFIX = "sms_prefix"
        const val KEY_SMS_REQUIRE_PREFIX = "sms_require_prefix"
        const val KEY_SMS_EXCLUDED = "sms_excluded_numbers"
    }
}
