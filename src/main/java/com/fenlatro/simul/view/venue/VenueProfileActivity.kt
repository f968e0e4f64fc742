/*
 * Shows a venue's profile on top of EntityProfileActivity. createEntityViewModel obtains the
 * VenueViewModel, observes its profile and error LiveData, and stores it in the lateinit field.
 * That is why it must run before loadEntity, which uses the field to request the profile by id.
 */
package com.fenlatro.simul.view.venue

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.VenueViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.view.common.EntityProfileActivity

/**
 * 场地主页：加载场地资料（VenueViewModel.loadVenueProfile）；动态挂在场地的用户账号下。
 */
class VenueProfileActivity : EntityProfileActivity(2, R.layout.activity_venue_profile, "场地ID不存在，请检查") {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            // A null context makes this do nothing; a null id is still put as the extra.
            context?.startActivity(Intent(context, VenueProfileActivity::class.java).putExtra("id", id))
        }
    }

    private lateinit var venueViewModel: VenueViewModel

    override fun createEntityViewModel(): EventViewModel {
        venueViewModel = obtainViewModel(VenueViewModel::class.java)
        // Missing parts of the answer reach showEntity as null, or as 0 for the two counts.
        venueViewModel.venueProfile.observe(this, Observer {
            showEntity(it.venue?.name, it.rl?.followStatus ?: 0, it.user?.id, it.st?.hasEndCount ?: 0)
        })
        // The message goes through a string template, so a null message is shown as the text
        // "null".
        venueViewModel.error.observe(this, Observer { ToastUtils.showToast("${it.message}") })
        return venueViewModel
    }

    override fun loadEntity(id: String) = venueViewModel.loadVenueProfile(id)
}
