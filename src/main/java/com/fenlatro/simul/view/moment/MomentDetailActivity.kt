/*
 * Loads a single moment or feeling by the id and type in the intent and shows it in a detail
 * fragment once the view model delivers it. getViewModel registers the observers and must have run
 * before onCreate reaches loadMoment, since momentViewModel is lateinit; the loaded result then
 * decides whether the fragment appears or the screen closes.
 */
package com.fenlatro.simul.view.moment

import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.moment.preview.MomentDetailFragment
import app.util.ToastUtils
import app.viewmodel.MomentViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.orhanobut.logger.Logger

class MomentDetailActivity : BaseActivity() {
    private var momentId: String? = null
    private var momentType: String? = null
    private var showComments: Boolean = false
    private lateinit var momentViewModel: MomentViewModel

    override fun getViewModel(): EventViewModel {
        momentViewModel = obtainViewModel(MomentViewModel::class.java)
        momentViewModel.momentLiveData.observe(this, Observer{ moment ->
            if (moment.type != null) {
                // The single moment is wrapped in a one-item list opened at index 0, with the
                // comments flag taken from the intent.
                val fragment = MomentDetailFragment.newInstance(arrayListOf(moment), 0, showComments)
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fragment_container, fragment)
                transaction.commit()
            } else {
                ToastUtils.showToast("没找到相关动态或感受")
                finish()
            }
        })
        momentViewModel.errors.observe(this, Observer { ToastUtils.showToast(it.message.toString()) })
        return momentViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_detail)

        val decorView = window.decorView
        // Zero clears every system UI visibility flag.
        decorView.systemUiVisibility = 0
        findViewById<ImageView>(R.id.exit_image).setOnClickListener { finish() }
        momentId = intent.getStringExtra("id")
        momentType = intent.getStringExtra("type")
        showComments = intent.getBooleanExtra("comment", false)
        Logger.d("id:$momentId, type:$momentType, comment:$showComments")

        // Missing or blank values show a toast and skip loading, leaving the screen open with no
        // fragment.
        if (momentId.isNullOrBlank() || momentType.isNullOrBlank()) {
            ToastUtils.showToast("感受或动态Id参数缺失")
            return
        }
        momentViewModel.loadMoment(momentId!!, momentType!!)
    }
}
