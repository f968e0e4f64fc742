/*
 * Screen contract for loading, empty, message and close states driven by requests.
 */
package app.common.arch.mvvm

interface ViewCallback {
    fun showLoading()

    fun hideLoading()

    fun showEmpty()

    fun showMessage(message: String)

    fun pop()

    fun showDefaultLoading() {
        showMessage("加载中")
    }
}
