/*
 * Drives ApiRequester.execute and ErrorObserver with ready-made DataWrapper observables and
 * records what reaches an ErrorCallback and which loading calls reach a ViewCallback. run polls
 * the main looper until one callback fires or 5 seconds pass. The cases cover the rules: 200 with
 * data succeeds, 301 passes its Action inside LoginData, other codes and 200 without data fail
 * with a code, and ConnectException and SocketTimeoutException map to 602 and 601.
 */
package app.common.arch.mvvm

import android.os.Looper
import com.fenlatro.simul.model.Action
import com.fenlatro.simul.model.DataWrapper
import com.fenlatro.simul.model.LoginData
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.util.concurrent.TimeUnit

/** ApiRequester's answer handling, through ErrorObserver, as every repository call uses it. */
@RunWith(RobolectricTestRunner::class)
class ApiRequesterTest {

    /**
     * JUnit makes a fresh test instance per test, so this list starts empty each time and keeps
     * the order of calls.
     */
    private val calls = mutableListOf<String>()

    private val view = object : ViewCallback {
        override fun showLoading() { calls += "showLoading" }
        override fun hideLoading() { calls += "hideLoading" }
        override fun showEmpty() {}
        override fun showMessage(message: String) {}
        override fun pop() {}
    }

    private inner class Recorder<T> : ErrorCallback<T> {
        /**
         * Typed Any? so a test can cast it to LoginData or compare it with a String.
         */
        var data: Any? = null
        var error: ApiException? = null
        override fun onSuccess(data: T) { this.data = data }
        override fun onError(error: ApiException) { this.error = error }
    }

    private fun <T> run(observable: Observable<DataWrapper<T>>, silent: Boolean = false): Recorder<T> {
        val recorder = Recorder<T>()
        ApiRequester(view).execute(observable, recorder, silent)
        // The answer is handled on the io scheduler, then delivered on the main looper.
        val deadline = System.currentTimeMillis() + 5000
        // The loop stops at the first answer of either kind; if none comes within 5000 ms, the
        // recorder comes back empty and the test's asserts fail.
        while (recorder.data == null && recorder.error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // Runs any main-looper work still queued after the callback before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return recorder
    }

    @Test
    fun code200PassesTheDataOnBetweenShowAndHideLoading() {
        val recorder = run(Observable.just(DataWrapper<String>(200, "", "payload", null)))
        assertEquals("payload", recorder.data)
        assertNull(recorder.error)
        assertEquals(listOf("showLoading", "hideLoading"), calls)
    }

    @Test
    fun silentCallShowsNoLoading() {
        run(Observable.just(DataWrapper<String>(200, "", "payload", null)), silent = true)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun code301HandsTheActionToLoginData() {
        val action = Action("BINDWX", true)
        val recorder = run(Observable.just(DataWrapper(301, "", LoginData(), action)))
        assertSame(action, (recorder.data as LoginData).action)
    }

    @Test
    fun otherCodesEndInTheErrorPathWithTheServersMessage() {
        val recorder = run(Observable.just(DataWrapper<String>(500, "手机号格式错误", null, null)))
        val error = recorder.error as BusinessException
        assertEquals("手机号格式错误", error.message)
        assertEquals(500, error.code)

        // Business code 40409 never reaches the callback.
        val dropped = Recorder<String>()
        // Calls ErrorObserver directly, without ApiRequester, so only its code filtering is
        // exercised.
        ErrorObserver(dropped).onError(BusinessException("gone", 40409))
        assertNull(dropped.error)
    }

    @Test
    fun code200WithoutDataEndsInTheErrorPath() {
        val recorder = run(Observable.just(DataWrapper<String>(200, "", null, null)))
        // A 200 answer without data fails with code -1.
        assertEquals(-1, recorder.error!!.code)
    }

    @Test
    fun networkFailuresReachTheErrorCallbackWithTheirCodes() {
        val refused = run(Observable.error<DataWrapper<String>>(ConnectException("Connection refused")))
        assertEquals(602, refused.error!!.code)
        assertEquals("Connection refused", refused.error!!.message)

        val recorder = Recorder<String>()
        // One recorder is reused; each onError overwrites error, so each assert sees the latest
        // mapping.
        ErrorObserver(recorder).onError(java.net.SocketTimeoutException())
        assertEquals(601, recorder.error!!.code)
        ErrorObserver(recorder).onError(java.io.IOException())
        assertEquals("网络连接失败，请检查网络", recorder.error!!.message)
    }
}
