/*
 * Extends ViewCallback with view-model wiring. loadViewModels gathers the screen's view models and
 * hands them to bindViewModels, and observeViewModels turns each model's event codes into
 * ViewCallback calls.
 */
package app.common.arch.mvvm

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel

interface ViewModelView: ViewCallback {

    fun getViewModel(): EventViewModel? {
        return null
    }

    fun getViewModelList(): List<EventViewModel>? {
        return null
    }

    fun bindViewModels(viewModels: List<EventViewModel>)

    fun showError(message: String)

    fun getContext2(): Context

    fun getLifecycleOwner(): LifecycleOwner

    fun loadViewModels() {
        var viewModels = getViewModelList()
        // A non-empty list wins; otherwise a single view model is wrapped in a list.
        // bindViewModels is skipped when neither exists.
        if (viewModels.isNullOrEmpty()) {
            val viewModel = getViewModel()
            viewModels = if (null != viewModel) {
                mutableListOf(viewModel)
            } else {
                null
            }
        }
        viewModels?.let(::bindViewModels)
    }

    /**
     * 观察ViewModel
     */
    fun observeViewModels(viewModelList: List<EventViewModel>) {
        for (item in viewModelList) {
            // Each model is observed with the screen's lifecycle owner. Codes 1 to 5 map to
            // message, hide loading, error, empty and pop; other codes and null events are
            // ignored.
            item.events.observe(getLifecycleOwner(), Observer {
                it?.let { event ->
                    when (event.code) {
                        1 -> showMessage(event.message)
                        2 -> hideLoading()
                        3 -> showError(event.message)
                        4 -> showEmpty()
                        5 -> pop()
                    }
                }
            })
        }
    }

    /**
     * 显示消息提示
     */
    fun showToast(msg: String) {
        Toast.makeText(getContext2(), msg, Toast.LENGTH_SHORT).show()
    }
}
