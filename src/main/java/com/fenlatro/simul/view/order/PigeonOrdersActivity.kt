package com.fenlatro.simul.view.order

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.order.list.OrderListFragment
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

/**
 * "鸽子订单": the orders whose tickets went unused, reached from the pigeon row of the completed
 * orders list (OrderListFragment.onPigeonClick, no extras). The list itself is an OrderListFragment
 * of the status "PIGEON": the order statistics name each list's count after its status (notPayCount
 * NOTPAY, notUseCount NOTUSE, useCount USE, refundCount REFUND), and pigeonCount is the count of
 * this one.
 */
class PigeonOrdersActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pigeon_orders)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "鸽子订单"
            setNavigationOnClickListener { finish() }
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, OrderListFragment.newInstance(LoginAccountPrefs.getUser()?.id!!, "PIGEON"))
                .commit()
        }
    }
}
