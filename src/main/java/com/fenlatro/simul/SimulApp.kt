package com.fenlatro.simul

import android.app.Application
import android.content.Context

/**
 * The application: keeps its own instance so that code outside activities (prefs, toasts,
 * location, push) can reach the application context.
 */
class SimulApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        // Set in onCreate; reading any member below before then throws.
        private lateinit var instance: SimulApp

        @JvmStatic
        val context: Context
            get() = instance.applicationContext

        // Java reads this as requireAppContext(); getAppContext() is the function below.
        @JvmStatic
        val appContext: Context
            @JvmName("requireAppContext") get() = instance.applicationContext

        @JvmStatic
        fun getAppContext(): Context = instance.applicationContext

        @JvmStatic
        fun getInstance(): SimulApp = instance
    }
}
