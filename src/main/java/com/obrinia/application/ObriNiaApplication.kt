/*
 * Runs once per process before any activity. It initializes Realm so later default-instance calls
 * work, and plants Timber's debug tree only in debug builds, so release builds get no tree from
 * here.
 */
package com.obrinia.application

import android.app.Application
import com.obrinia.BuildConfig
import io.realm.Realm
import timber.log.Timber

/**
 * The manifest's Application. Sets up the store that RealmController opens with
 * Realm.getDefaultInstance(), and Timber logging in debug builds.
 */
class ObriNiaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }
    }
}
