/*
 * Turns ViewCallback calls into MessageEvent codes set on events: 1 message, 2 hide loading, 4
 * empty, 5 pop.
 */
package app.core.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.common.arch.mvvm.ViewCallback

open class EventViewModel : ViewModel(),ViewCallback {
    val events = MutableLiveData<MessageEvent>()
    override fun hideLoading() {
        events.value = MessageEvent(2)
    }
    override fun showMessage(msg: String) {
        // apply fills in message before the assignment, so observers never receive this event with
        // its message still unset.
        events.value = MessageEvent(1).apply {
            message = msg
        }
    }
    override fun showLoading() {
        // ViewModelView maps no event code to loading; views show their own.
    }
    override fun showEmpty() {
        events.value = MessageEvent(4)
    }
    override fun pop() {
        events.value = MessageEvent(5)
    }
}
