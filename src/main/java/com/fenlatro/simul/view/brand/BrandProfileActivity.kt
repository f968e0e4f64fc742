/*
 * Sets up the shared EntityProfileActivity for a brand with 3, this layout and the missing-ID
 * message, adding two preview rows. Every profile result redraws the header through showEntity,
 * while the preview fragments are added only once, on the first result that carries a brand id.
 * loadEntity needs brandViewModel, which only createEntityViewModel assigns.
 */
package com.fenlatro.simul.view.brand

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Observer
import app.brand.detail.BrandPartnersPreviewFragment
import app.brand.detail.SignsPreviewFragment
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.BrandViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.view.common.EntityProfileActivity

/**
 * 品牌主页：加载品牌资料（BrandViewModel.loadBrandProfile），另有热门合作与旗下成员两行预览
 * （BrandPartnersPreviewFragment、SignsPreviewFragment）；动态挂在品牌的用户账号下。
 */
class BrandProfileActivity : EntityProfileActivity(3, R.layout.activity_brand_profile, "品牌ID不存在，请检查") {

    companion object {
        @JvmStatic
        fun start(context: Context?, id: String?) {
            context?.startActivity(Intent(context, BrandProfileActivity::class.java).putExtra("id", id))
        }
    }

    private lateinit var brandViewModel: BrandViewModel

    override fun createEntityViewModel(): EventViewModel {
        brandViewModel = obtainViewModel(BrandViewModel::class.java)
        brandViewModel.brandProfileData.observe(this, Observer {
            val brandId = it.brand?.id
            // Checking partners_layout for a fragment stops later results, or a recreated activity
            // whose fragments came back, from replacing the previews; both fragments are added in
            // one transaction, so this one check covers both.
            if (brandId != null && supportFragmentManager.findFragmentById(R.id.partners_layout) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.partners_layout, BrandPartnersPreviewFragment.newInstance(brandId, ArrayList(it.partners.orEmpty())))
                    .replace(R.id.signs_layout, SignsPreviewFragment.newInstance(brandId, ArrayList(it.signs.orEmpty())))
                    .commit()
            }
            showEntity(it.brand?.name, it.rl?.followStatus ?: 0, it.brand?.userId, it.st?.hasEndCount ?: 0)
        })
        brandViewModel.errorData.observe(this, Observer { ToastUtils.showToast("${it.message}") })
        return brandViewModel
    }

    override fun loadEntity(id: String) = brandViewModel.loadBrandProfile(id)
}
