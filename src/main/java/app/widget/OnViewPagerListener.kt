/*
 * Callbacks a paged view reports: setup done, page released, page selected.
 */
package app.widget

interface OnViewPagerListener {
    fun onInitComplete()
    fun onPageRelease(isNext: Boolean, position: Int)
    fun onPageSelected(position: Int, isBottom: Boolean)
}
