/*
 * Base screen for activities that implement ViewModelView. onCreate sets TAG and logger, lays
 * content behind a light-icon status bar on API 23 and up, and then calls init(), which loads view
 * models by default. onPause and onResume forward to JPush. Loading, message and error callbacks
 * go to LoadingHelper or toast helpers, and an empty state closes the screen.
 */
package com.fenlatro.simul.common.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import app.common.arch.mvvm.ViewModelView
import app.core.viewmodel.EventViewModel
import app.common.util.LoadingHelper
import cn.jpush.android.api.JPushInterface
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseActivity : AppCompatActivity(), ViewModelView {

    /**
     * TAG and logger are assigned only in onCreate, so reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var TAG: String

    lateinit var logger: Logger

    override fun hideLoading() {
        LoadingHelper.dismiss()
    }

    override fun showEmpty() {
        // An empty state finishes the activity instead of showing a placeholder.
        this.finish()
    }

    override fun showMessage(msg: String) {
        LoadingHelper.showMessage(getContext(), msg)
    }

    override fun pop() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TAG = javaClass.simpleName
        logger = LoggerFactory.getLogger(javaClass)
        // The light status-bar icon flag exists only from API 23 (M), so older devices keep their
        // default window flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // init runs after TAG and logger are set, so overrides can use them. Overrides that skip
        // super also skip loadViewModels.
        init()
    }

    override fun onPause() {
        super.onPause()
        JPushInterface.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        JPushInterface.onResume(this)
    }

    fun <T> obtainViewModel(clazz: Class<T>): T where T : EventViewModel {
        // ViewModelProviders.of(this) scopes the instance to this activity, so repeated calls with
        // the same class return the same instance.
        return ViewModelProviders.of(this).get(clazz)
    }

    open fun hideKeyboard() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null when the window has no decor view yet, and then no keyboard
        // is hidden.
        window.peekDecorView()?.let { view ->
            manager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    open fun init() {
        loadViewModels()
    }

    override fun getLifecycleOwner(): LifecycleOwner {
        return this
    }

    fun getContext(): Context {
        return this
    }

    override fun getContext2(): Context {
        return this
    }

    override fun bindViewModels(viewModels: List<EventViewModel>) {
        observeViewModels(viewModels)
    }

    override fun showLoading() {
        showDefaultLoading()
    }

    override fun showError(message: String) {
        showToast(message)
    }

}
