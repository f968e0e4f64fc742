/*
 * Shows a brand's member list. It reads a brand id from the intent, gives the toolbar a back arrow
 * that finishes the activity, and puts a BrandSignsFragment for that brand into the common
 * fragment container.
 */
package com.fenlatro.simul.view.brand

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.brand.detail.BrandSignsFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import kotlinx.android.synthetic.main.activity_common_fragment.*

class BrandSignsActivity : BaseActivity() {
	var brandId: String? = null
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_common_fragment)
		brandId = intent.getStringExtra("brand_id")
		tool_bar.title = "旗下成员"
		tool_bar.setNavigationOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				finish()
			}

		})
		// Skipped on recreation so the restored fragment is not stacked twice. An absent or empty
		// brand_id leaves the container blank.
		if (savedInstanceState == null && !TextUtils.isEmpty(brandId)) {
			val fragment = BrandSignsFragment.newInstance(brandId!!)
			val fragmentTransaction = supportFragmentManager.beginTransaction()
			fragmentTransaction.add(R.id.layoutContainer, fragment)
			fragmentTransaction.commit()
		}
	}
}
