package com.fenlatro.simul.view.main

import app.storage.SimulDataPrefs as AppDataPrefs
import com.fenlatro.simul.model.AppConfig
import androidx.lifecycle.Observer

object AppConfigObserver : Observer<AppConfig> {
    override fun onChanged(t: AppConfig) {
        // Only entries present in config are stored. A present entry with a null key or value
        // throws, and later entries are then not written.
        t.config?.appChatActivityMsgTags?.let {
            AppDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appApiUri?.let {
            AppDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appName?.let {
            AppDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appAmapEnable?.let {
            AppDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appLoginProUri?.let {
            AppDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.userPrivilegeMaxSimulVal?.let {
            AppDataPrefs.put(it.key!!, it.value!!)
        }
    }
}
