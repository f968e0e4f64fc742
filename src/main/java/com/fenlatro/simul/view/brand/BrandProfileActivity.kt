package com.fenlatro.simul.view.brand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.activity.list.RecentActivitiesFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * 品牌主页：按 id 打开，页面里是该品牌的近期活动（RecentActivitiesFragment，type 3）。
 */
class BrandProfileActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            context?.startActivity(Intent(context, BrandProfileActivity::class.java).putExtra("id", id))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand_profile)

        val id = intent.getStringExtra("id")
        if (savedInstanceState == null && id != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.activities_layout, RecentActivitiesFragment.newInstance(id, 3, false))
                .commit()
        }
    }
}
