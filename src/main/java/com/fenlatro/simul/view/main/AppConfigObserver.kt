/*
 * Copies six optional entries of an emitted AppConfig into SimulDataPrefs, each stored under the
 * entry's own key. A null config or a missing entry is skipped, but a present entry with a null
 * key or value throws at its !! unwrap.
 */
package com.fenlatro.simul.view.main

import app.storage.SimulDataPrefs
import com.fenlatro.simul.model.AppConfig
import androidx.lifecycle.Observer

object AppConfigObserver : Observer<AppConfig> {
    override fun onChanged(t: AppConfig) {
        t.config?.appChatActivityMsgTags?.let {
            SimulDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appApiUri?.let {
            SimulDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appName?.let {
            SimulDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appAmapEnable?.let {
            SimulDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.appLoginProUri?.let {
            SimulDataPrefs.put(it.key!!, it.value!!)
        }
        t.config?.userPrivilegeMaxSimulVal?.let {
            SimulDataPrefs.put(it.key!!, it.value!!)
        }
    }
}
