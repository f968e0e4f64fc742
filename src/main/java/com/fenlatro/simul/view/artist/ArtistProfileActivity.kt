/*
 * Sets up the shared EntityProfileActivity for an artist by passing it 1, this layout and the
 * missing-ID message. createEntityViewModel obtains ArtistViewModel, hooks the profile and error
 * observers, and returns it; loadEntity reads artistViewModel, which only createEntityViewModel
 * assigns, so that must run first or the lateinit read throws.
 */
package com.fenlatro.simul.view.artist

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ArtistViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.view.common.EntityProfileActivity

/**
 * 艺术家主页：加载艺术家资料（ArtistViewModel.loadArtistProfile）；动态挂在艺术家的用户账号下。
 */
class ArtistProfileActivity : EntityProfileActivity(1, R.layout.activity_artist_profile, "艺术家ID不存在，请检查") {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            // The id travels in the "id" extra; a null context starts nothing.
            context?.startActivity(Intent(context, ArtistProfileActivity::class.java).putExtra("id", id))
        }
    }

    /** Also reached as ArtistProfileActivity.Launcher.start(...). */
    object Launcher {
        @JvmStatic
        fun start(context: Context?, id: String?) = Companion.start(context, id)
    }

    private lateinit var artistViewModel: ArtistViewModel

    override fun createEntityViewModel(): EventViewModel {
        artistViewModel = obtainViewModel(ArtistViewModel::class.java)
        artistViewModel.artistProfileData.observe(this, Observer {
            // A missing relation or stats object falls back to 0, and name or userId stay null, so
            // a partial profile still shows.
            showEntity(it.artist?.name, it.rl?.followStatus ?: 0, it.artist?.userId, it.st?.hasEndCount ?: 0)
        })
        artistViewModel.errorData.observe(this, Observer { ToastUtils.showToast("${it.message}") })
        return artistViewModel
    }

    override fun loadEntity(id: String) = artistViewModel.loadArtistProfile(id)
}
