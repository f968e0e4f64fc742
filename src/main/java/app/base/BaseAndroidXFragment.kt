/*
 * Adapts a plain AndroidX Fragment to the ViewModelView contract. Loading, error and message calls
 * go to LoadingHelper or to the interface's own helpers, and ViewModels come from this fragment's
 * ViewModelStore. In onCreate the logger is set first and then init() runs loadViewModels, so an
 * override of init() that skips super.init() also skips that loading. Once the view is destroyed,
 * clearViewCache() empties the view cache.
 */
package app.base

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import app.common.arch.mvvm.ViewModelView
import app.common.util.LoadingHelper
import app.core.viewmodel.EventViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * AndroidX版本的 Fragment 基类，集成 MVVM ViewModelView 接口。
 * 使用 [ViewModelProviders] 获取 ViewModel。
 */
abstract class BaseAndroidXFragment : Fragment(), ViewModelView {
    /**
     * lateinit: reading this before onCreate throws UninitializedPropertyAccessException.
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
        // The safe call means a detached fragment does nothing here.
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
        // ViewModelProviders.of(this) scopes the instance to this fragment, so repeated calls with
        // the same class return the same ViewModel until the fragment is finally destroyed.
        return ViewModelProviders.of(this).get(clazz)
    }

    override fun getContext2(): Context {
        // requireContext throws IllegalStateException when not attached, so showMessage fails the
        // same way on a detached fragment.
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
        // The logger is assigned before init() so that init() and its overrides can log. init()
        // runs before onCreateView, so it must not touch views.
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
        // This is the fragment's own lifecycle, not viewLifecycleOwner, so observers outlive a
        // destroyed view.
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
