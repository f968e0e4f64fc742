/*
 * Shows the user's saved purchase contacts in a list and lets them add, edit, delete or pick one
 * to return to the caller. The list comes from OrderViewModel: loadContacts in onCreate fills the
 * contacts LiveData, which onContactsChanged renders, and any successMsg triggers another full
 * load. Newly added contacts arrive separately as OrderContactEvent on EventBus and are appended
 * directly. The subscription is registered in onCreate and unregistered in onDestroy.
 * orderViewModel must already be set by getViewModels when onCreate calls loadContacts.
 */
package com.fenlatro.simul.view.order

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.shared.core.base.ApiException
import app.shared.core.base.viewmodel.BaseViewModel
import com.fenlatro.simul.databinding.ActivityContactListBinding
import com.fenlatro.simul.databinding.CommonRecyclerViewBinding
import com.fenlatro.simul.databinding.CommonToolbarBinding
import app.shared.core.event.OrderContactEvent
import app.shared.core.ui.order.AddContactDialog
import app.shared.core.ui.order.adapter.ContactAdapter
import app.shared.core.util.ToastUtils
import app.shared.core.viewmodel.OrderViewModel
import b.b.a.b
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.OrderContact
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContactListActivity : BaseActivity() {

    lateinit var orderViewModel: OrderViewModel

    lateinit var binding: ActivityContactListBinding

    lateinit var commonToolbar: CommonToolbarBinding

    lateinit var commonRecyclerView: CommonRecyclerViewBinding

    /**
     * Created in onCreate; until then the ?. calls leave the list untouched, and onContactsChanged
     * treats the missing adapter as zero items.
     */
    var contactAdapter: ContactAdapter? = null

    private fun onBackClicked(v: View) {
        finish()
    }

    private fun onAddContactClicked(view: View) {
        // Passes null where onEdit passes the contact being edited; both show the dialog under the
        // same "add_contact" tag.
        AddContactDialog.newInstance(null).show(supportFragmentManager, "add_contact")
    }

    /**
     * Creates the view model and routes its three LiveData streams to this screen; the observers
     * are bound to this activity's lifecycle, and the returned list holds only orderViewModel.
     */
    override fun getViewModels(): List<BaseViewModel> {
        val viewModels = mutableListOf<BaseViewModel>()

        orderViewModel = obtainViewModel(OrderViewModel::class.java)
        viewModels.add(orderViewModel)
        orderViewModel.contacts.observe(this) {
            onContactsChanged(it)
        }
        // Any success message re-fetches the whole list instead of patching the adapter, so a
        // completed delete shows up only through the next contacts emission.
        orderViewModel.successMsg.observe(this) {
            onOrderUpdated(it)
        }
        orderViewModel.errorMsg.observe(this) {
            showErrorToast(it)
        }

        return viewModels
    }

    /**
     * Replaces the adapter contents wholesale with clear then addAll, so repeated emissions never
     * stack rows. For example, an empty list gives a count of 0, which hides the recycler and
     * shows the empty view; three contacts show the list.
     */
    private fun onContactsChanged(orderContacts: MutableList<OrderContact>) {
        contactAdapter?.clear()
        contactAdapter?.addAll(orderContacts)
        if ((contactAdapter?.itemCount ?: 0) > 0) {
            commonRecyclerView.recyclerView.visibility = View.VISIBLE
            commonRecyclerView.emptyView.visibility = View.GONE
        } else {
            commonRecyclerView.recyclerView.visibility = View.GONE
            commonRecyclerView.emptyView.visibility = View.VISIBLE
        }
    }

    private fun onOrderUpdated(msg: Msg) {
        orderViewModel.loadContacts()
    }

    private fun showErrorToast(it: ApiException) {
        // Calling toString on a null message yields the text "null" rather than throwing.
        ToastUtils.showToast(it.message.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pairs with the unregister in onDestroy; the delete handler also briefly unregisters and
        // re-registers this same instance.
        EventBus.getDefault().register(this)

        binding = ActivityContactListBinding.inflate(layoutInflater)
        commonToolbar = binding.commonToolbar
        commonRecyclerView = binding.commonRecyclerView
        setContentView(binding.root)
        commonToolbar.toolbar.title = "常用购买联系人"
        commonToolbar.toolbar.setNavigationOnClickListener { onBackClicked(it) }
        binding.addButton.setOnClickListener { onAddContactClicked(it) }
        commonRecyclerView
            .recyclerView
            .layoutManager = LinearLayoutManager(getContext())
        val dividerItemDecoration =
            DividerItemDecoration(
                getContext(),
                DividerItemDecoration.VERTICAL
            )
        // The !! throws if the divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                getContext(),
                R.drawable.item_decoration_drawable
            )!!
        )
        commonRecyclerView.recyclerView
            .addItemDecoration(dividerItemDecoration)
        contactAdapter = ContactAdapter(getContext(), object : ContactAdapter.Listener {
            override fun onEdit(position: Int, orderContact: OrderContact) {
                AddContactDialog.newInstance(orderContact).show(supportFragmentManager, "add_contact")
            }

            // Hands the chosen contact back under "order_contact" by reusing the intent that
            // launched this activity, then closes the screen.
            override fun onSelect(position: Int, orderContact: OrderContact) {
                intent.putExtra("order_contact", orderContact)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun onDelete(position: Int, orderContact: OrderContact) {
                // Ask for confirmation before the contact is deleted
                val builder = b.a(getContext())
                builder.n("确定删除？")
                builder.i("取消") { dialog: DialogInterface?, which: Int ->
                }
                // The row is not removed from the adapter here; the list changes only when a later
                // contacts emission arrives.
                builder.l("确定") { dialog: DialogInterface?, which: Int ->
                    orderViewModel.deleteContact(orderContact.id ?: "")
                    // Unregistering around the post keeps this activity's own orderContactAddEvent
                    // from receiving the event. That handler ignores the event's first argument,
                    // so it would otherwise append the just-deleted contact back into the list;
                    // other subscribers still receive it.
                    EventBus.getDefault().unregister(this@ContactListActivity)
                    EventBus.getDefault().post(OrderContactEvent(1, orderContact, null))
                    EventBus.getDefault().register(this@ContactListActivity)
                }
                builder.a().show()
            }
        }).apply {
            commonRecyclerView.recyclerView.adapter = this
        }

        // Initial load; this relies on getViewModels having already assigned orderViewModel,
        // otherwise the lateinit access throws.
        orderViewModel.loadContacts()
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Appends the event's contact without checking for duplicates or the event's type code; events
     * with a null contact are ignored. Right after an add the count is at least one whenever the
     * adapter exists, so the list becomes visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun orderContactAddEvent(orderContactEvent: OrderContactEvent) {
        orderContactEvent.orderContact?.let {
            contactAdapter?.add(it)
            if ((contactAdapter?.itemCount ?: 0) > 0) {
                commonRecyclerView.recyclerView.visibility = View.VISIBLE
                commonRecyclerView.emptyView.visibility = View.GONE
            } else {
                commonRecyclerView.recyclerView.visibility = View.GONE
                commonRecyclerView.emptyView.visibility = View.VISIBLE
            }
        }
    }
}
