/*
 * A LinearLayoutManager in the given orientation, never reversed, that keeps an
 * OnViewPagerListener set through setOnViewPagerListener.
 */
package com.fenlatro.simul.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import app.widget.OnViewPagerListener

class ViewPagerLayoutManager(context: Context?, orientation: Int) :
    LinearLayoutManager(context, orientation, false) {
    private var listener: OnViewPagerListener? = null
    fun setOnViewPagerListener(listener: OnViewPagerListener) {
        this.listener = listener
    }
}
