package com.fenlatro.simul.view.artist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.activity.list.RecentActivitiesFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * 艺术家主页：按 id 打开，页面里是该艺术家的近期活动（RecentActivitiesFragment，type 1）。
 */
class ArtistProfileActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            context?.startActivity(Intent(context, ArtistProfileActivity::class.java).putExtra("id", id))
        }
    }

    /** Also reached as ArtistProfileActivity.Launcher.start(...). */
    object Launcher {
        @JvmStatic
        fun start(context: Context?, id: String?) = Companion.start(context, id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist_profile)

        val id = intent.getStringExtra("id")
        if (savedInstanceState == null && id != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activities_layout, RecentActivitiesFragment.newInstance(id, 1, false))
                .commit()
        }
    }
}
