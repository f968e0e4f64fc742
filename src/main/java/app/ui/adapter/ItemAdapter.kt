/*
 * Item-binding contract; getHeaderCount is final and always returns 0.
 */
package app.ui.adapter

import android.view.View

abstract class ItemAdapter<in DT> {

    abstract fun getItemCount(): Int

    fun getHeaderCount(): Int {
        return 0
    }

    abstract fun bindItem(position: Int, view: View)
}
