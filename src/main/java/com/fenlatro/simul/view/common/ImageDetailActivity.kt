/*
 * Shows a swipeable pager of media items, starting at a given index, with an "n / total" counter.
 * The list and the start index come from intent extras. MediaPagerAdapter supplies the pages, and
 * the page-change listener keeps the counter in step with the selected page.
 */
package com.fenlatro.simul.view.common

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.checkin.list.MediaPagerAdapter
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Media
import kotlinx.android.synthetic.main.activity_image_detail.*

class ImageDetailActivity : BaseActivity() {

    private lateinit var imageViewPagerAdapter: MediaPagerAdapter
    private var position: Int = 0
    private var medias: ArrayList<Media>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_detail)
        // Without the extra the pager starts at index 1, the second item, so the counter reads "2
        // / size".
        position = intent.getIntExtra("position", 1)
        medias = intent.getParcelableArrayListExtra("medias")
        // The counter is one-based: index 2 of five items shows "3 / 5".
        page.text = "${position + 1} / ${medias?.size}" // 计数页面位置更新
        hideLoading()
        // medias is forced non-null here, so starting this screen without the "medias" extra
        // throws.
        imageViewPagerAdapter = MediaPagerAdapter(this, supportFragmentManager, medias!!) // 适配器
        view_pager.adapter = imageViewPagerAdapter
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(index: Int) {
                page.text = "${index + 1} / ${medias?.size}"
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Set after the listener is attached; the counter was already set above for this index.
        view_pager.currentItem = position
    }
}
