/*
 * When an emitted GroupInfo carries a group, hands that group to RcUserExtraSet and stores the
 * whole GroupInfo as JSON in SimulDataPrefs, keyed by the group id.
 */
package com.fenlatro.simul.view.main

import app.storage.SimulDataPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.rc.RcUserExtraSet
import androidx.lifecycle.Observer

object GroupInfoObserver : Observer<GroupInfo> {
    override fun onChanged(t: GroupInfo) {
        t.group?.let {
            RcUserExtraSet.setGroupInfo(null, it)
            SimulDataPrefs.put(it.id!!, JSON.toJSONString(t))
        }
    }
}
