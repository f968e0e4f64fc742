/*
 * Data-class event that carries a CouponItem, which may be null, along with the shared code and
 * source.
 */
package app.event

import com.fenlatro.simul.model.CouponItem

data class CouponSelectEvent(override val code:Int,val couponItem: CouponItem?,override val source:String?) : Event(code, source)
