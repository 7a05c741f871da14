/*
 * Holds app-wide dependencies as lazy singletons, so the database, secure store, repositories and
 * update manager are each built on first access and then shared. Startup records the instance,
 * creates the notification channel and launches a queue cleanup in the background.
 */
package com.beldara.lm

import android.app.Application
import android.content.Context
import com.beldara.lm.auth.AuthRepository
import com.beldara.lm.data.local.SecureStore
import com.beldara.lm.data.local.db.AppDatabase
import com.beldara.lm.data.remote.ApiClient
import com.beldara.lm.notify.Notifier
import com.beldara.lm.queue.QueueRepository
import com.beldara.lm.update.UpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or other jobs started on it.
     */
    val appScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    val database: AppDatabase by lazy { AppDatabase.build(this) }
    val secureStore: SecureStore by lazy { SecureStore(this) }
    val authRepository: AuthRepository by lazy { AuthRepository(ApiClient.api, secureStore) }
    /**
     * Reading this property also builds the database, because it calls the lazy database.
     */
    val queueRepository: QueueRepository by lazy { QueueRepository(database.songRequestDao()) }
    val updateManager: UpdateManager by lazy { UpdateManager(ApiClient.api, this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Notifier.ensureChannel(this)
        // 604_800_000 ms is one week
        appScope.launch { queueRepository.cleanup(604_800_000L, 500) }
    }

    companion object {
        private var instance: App? = null
        /**
         * The cast goes through applicationContext, so any Activity or Service context works.
         */
        fun get(context: Context): App = context.applicationContext as App
    }
}
