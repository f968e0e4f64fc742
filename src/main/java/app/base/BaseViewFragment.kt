/*
 * Gives a Material BottomSheetDialogFragment the ViewModelView behaviour. Loading, errors and
 * messages go through LoadingHelper and the interface helpers, and showEmpty finishes the host
 * activity. onCreate creates the logger and then calls init(), which by default runs
 * loadViewModels. getViewModel(clazz) resolves instances from this sheet's ViewModelStore, and
 * onDestroyView empties the view cache after the superclass tears down the view.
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
 * Fragment 基类，实现 [ViewModelView] 接口。
 * 提供 ViewModel 获取、加载状态管理、提示消息等功能。
 */
abstract class BaseViewFragment : com.google.android.material.bottomsheet.BottomSheetDialogFragment(), ViewModelView {
    /**
     * lateinit: reading it before onCreate throws UninitializedPropertyAccessException.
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
        // This ends the host activity rather than only dismissing the sheet; a detached sheet
        // skips it.
        activity?.finish()
    }

    override fun showError(msg: String) {
        showToast(msg)
    }

    override fun getContext2(): Context {
        // requireContext throws IllegalStateException when the sheet is detached, which
        // showMessage inherits.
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
        // Set before init() so that init() overrides can log; init() runs before the sheet's view
        // exists.
        logger = LoggerFactory.getLogger(javaClass)
        init()
    }

    /**
     * 获取指定类型的 ViewModel 实例
     * @param clazz ViewModel 类
     * @return ViewModel 实例
     */
    fun <T : EventViewModel> getViewModel(clazz: Class<T>): T {
        // Scoped to this sheet, so calls with the same class share one instance until the fragment
        // is destroyed for good.
        return ViewModelProviders.of(this).get(clazz)
    }

    /**
     * 初始化方法，默认调用基类的 ViewModel 加载逻辑，子类可覆写。
     */
    open fun init() {
        loadViewModels()
    }

    override fun getLifecycleOwner(): LifecycleOwner {
        // The fragment lifecycle outlasts its view, so observers stay registered after
        // onDestroyView.
        return this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
