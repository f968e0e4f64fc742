/*
 * Gives a DialogFragment the ViewModelView behaviour: loading and message calls go to
 * LoadingHelper, errors go to showToast, and showEmpty finishes the host activity. ViewModels are
 * fetched from this dialog's own ViewModelStore. onCreate sets the logger, then calls init(),
 * whose default runs loadViewModels. onDestroyView clears the view cache after the superclass has
 * torn down the view.
 */
package app.base

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import app.common.arch.mvvm.ViewModelView
import app.common.util.LoadingHelper
import app.core.viewmodel.EventViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 带 ViewModel 绑定的 Fragment 基类
 */
abstract class BaseSupportFragment : androidx.fragment.app.DialogFragment(), ViewModelView {
    /**
     * lateinit: accessed before onCreate it throws UninitializedPropertyAccessException.
     */
    lateinit var logger: Logger
    private var viewCache: HashMap<*, *>? = null

    override fun bindViewModels(viewModelList: List<EventViewModel>) {
        observeViewModels(viewModelList)
    }

    override fun getViewModel(): EventViewModel? {
        return super.getViewModel()
    }

    override fun getViewModelList(): List<EventViewModel>? {
        return super.getViewModelList()
    }

    override fun showLoading() {
        showDefaultLoading()
    }

    override fun hideLoading() {
        LoadingHelper.hide()
    }

    override fun showEmpty() {
        // Closes the whole host activity, not just this dialog, and does nothing when the dialog
        // is detached.
        activity?.finish()
    }

    override fun showError(msg: String) {
        showToast(msg)
    }

    /**
     * 获取指定类型的 ViewModel 实例
     * @param clazz ViewModel 类
     * @return ViewModel 实例
     */
    fun <T : EventViewModel> getViewModel(clazz: Class<T>): T {
        // Scoped to this dialog fragment, so the same class yields the same instance across
        // configuration changes while the fragment lives.
        return ViewModelProviders.of(this).get(clazz)
    }

    override fun getContext2(): Context {
        // Throws IllegalStateException if the dialog is not attached to a context.
        return requireContext()
    }

    override fun showMessage(msg: String) {
        LoadingHelper.showToast(getContext2(), msg)
    }

    override fun pop() {
        // 默认实现：空操作
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The logger must exist before init(), which overrides may use for logging; views are not
        // yet created at this point.
        logger = LoggerFactory.getLogger(javaClass)
        init()
    }

    /**
     * 初始化方法，默认调用基类的 ViewModel 加载逻辑，子类可覆写。
     */
    open fun init() {
        loadViewModels()
    }

    override fun getLifecycleOwner(): LifecycleOwner {
        // Observers are bound to the dialog's lifecycle rather than its view lifecycle.
        return this
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
