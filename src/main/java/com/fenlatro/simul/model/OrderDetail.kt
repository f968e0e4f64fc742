/*
 * Holds one order's details as a single Parcelable value: the order, its items, tickets, coupons,
 * activity and host users, plus payment and check-in counters. Every field defaults to null, false
 * or zero, so an empty instance can be built.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes only primary-constructor properties to the parcel, so any new field must be
 * added there to survive being passed between components.
 */
@Parcelize
data class OrderDetail (var activity: ActivityDetail? = null,
                        var needPay: Boolean = false,
                        var order: Order? = null,
                        var orderItems: MutableList<OrderItem>? = null,
                        val orderTicketVos: MutableList<OrderTicketVo>? = null,
                        var orderNext: String? = null,
                        var remainCheckinCount: Int = 0,
                        var orderRetainTime: Int = 0,
                        var resourceType: String? = null,
                        var agreementUrl: String? = null,
                        val promoteCoupons: MutableList<CouponItem>? = null,
                        val useCoupons: MutableList<CouponItem>? = null,
                        var simulTickets: MutableList<SimulTicket>? = null,
                        val hostUsers: MutableList<User>? = null) : Parcelable
