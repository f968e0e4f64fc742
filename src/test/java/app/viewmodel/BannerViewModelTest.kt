/*
 * Drives BannerViewModel.loadBanners through its repository and Retrofit against a local HTTP
 * server, then reads the result from LiveData. Each test first queues the server's answer for the
 * banner list endpoint, then builds the view model and calls it. It pumps the main looper until a
 * LiveData holds a value, and only then asserts on the published data and on the request the
 * server recorded. One test covers a successful page; the other covers a failed answer, which must
 * reach errorData and leave the list unset.
 */
package app.viewmodel

import android.os.Looper
import app.common.arch.mvvm.BusinessException
import com.fenlatro.simul.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** A view model call end to end: repository, Retrofit, a local HTTP server, LiveData. */
@RunWith(RobolectricTestRunner::class)
class BannerViewModelTest {

    /**
     * Built per test instance, so every test gets its own server. The app is pointed at it before
     * any view model exists.
     */
    private val server = ApiStandIn().pointAppHere()

    @After
    fun close() = server.close()

    /**
     * Robolectric runs main-thread work only when the looper is idled, so this advances it in 10
     * ms steps while the HTTP call runs elsewhere. After 5 s it returns quietly, and the caller's
     * `!!` or asserts then fail.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun loadBannersSendsThePositionAndPublishesTheItems() {
        server.put("POST", "adapi/banner/list",
            """{"pageInfo":{"hasNextPage":0,"size":1},"items":[{"banner":{"id":"b1","name":"开屏","adUrl":"https://img.example/ad.jpg"}}]}""")
        val viewModel = BannerViewModel()

        viewModel.loadBanners(true, "BOOTSCREEN")
        waitFor { viewModel.bannerListData.value != null }

        assertEquals("b1", viewModel.bannerListData.value!![0].banner!!.id)
        assertEquals(1, viewModel.bannerPageInfo!!.size)
        val body = server.requests("POST", "adapi/banner/list").single().body.readUtf8()
        // The position travels wrapped as params.curPosition. The check compares exact JSON text,
        // so an extra field or a change of key order fails it.
        assertEquals("""{"params":{"curPosition":"BOOTSCREEN"}}""", body)
    }

    @Test
    fun aFailedAnswerReachesErrorData() {
        server.put("POST", "adapi/banner/list", 500, "服务繁忙", null)
        val viewModel = BannerViewModel()

        viewModel.loadBanners(true, "BOOTSCREEN")
        waitFor { viewModel.errorData.value != null }

        val error = viewModel.errorData.value as BusinessException
        assertEquals("服务繁忙", error.message)
        // A failure must not publish an empty list either; the value stays null.
        assertTrue(viewModel.bannerListData.value == null)
    }
}
