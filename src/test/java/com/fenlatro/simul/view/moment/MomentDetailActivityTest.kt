/*
 * Opens MomentDetailActivity directly with the id and type extras and checks the
 * simulv2/moment/get request and the screen's answers. A missing type is refused before any
 * request, while a 500 answer or an empty object each produce a toast, the empty object also
 * closing the screen. The last test taps 同感 twice in quick succession on the detail row and
 * expects one request that carries the total.
 */
package com.fenlatro.simul.view.moment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import app.storage.SimulDataPrefs
import com.fenlatro.simul.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A moment opened in detail with the id and type its callers put. */
@RunWith(RobolectricTestRunner::class)
class MomentDetailActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    @Test
    fun aPostIsLoadedByIdAndShown() {
        // The reply is the bare moment object, with no wrapper around it.
        server.put("POST", "simulv2/moment/get", MomentTesting.momentJson("POST", "p1", "今晚的鼓手太好了"))
        val intent = Intent(RuntimeEnvironment.getApplication(), MomentDetailActivity::class.java)
            .putExtra("id", "p1").putExtra("type", "POST")
        val detail = Robolectric.buildActivity(MomentDetailActivity::class.java, intent).setup().get()

        assertTrue(MomentTesting.waitFor { MomentTesting.texts(detail).any { it.contains("今晚的鼓手太好了") } })
        val body = server.requests("POST", "simulv2/moment/get").single().body.readUtf8()
        // The request has to carry both the id and the type.
        assertTrue(body, body.contains("\"p1\"") && body.contains("POST"))
    }

    @Test
    fun aMissingTypeSendsNothingAndAFailedOrEmptyAnswerIsSaid() {
        val app = RuntimeEnvironment.getApplication()
        // Only the id is given, so the screen is refused during setup with a toast.
        Robolectric.buildActivity(MomentDetailActivity::class.java,
            Intent(app, MomentDetailActivity::class.java).putExtra("id", "p1")).setup()
        assertEquals("感受或动态Id参数缺失", ShadowToast.getTextOfLatestToast())
        // requests() with no arguments covers every recorded request, so no call of any kind was
        // made.
        assertTrue(server.requests().isEmpty())

        // A 500 answer's message is toasted.
        server.put("POST", "simulv2/moment/get", 500, "服务繁忙", null)
        Robolectric.buildActivity(MomentDetailActivity::class.java,
            Intent(app, MomentDetailActivity::class.java).putExtra("id", "p1").putExtra("type", "POST")).setup()
        assertTrue(MomentTesting.waitFor { ShadowToast.getTextOfLatestToast() == "服务繁忙" })

        // An empty object counts as not found: the screen toasts and finishes.
        server.put("POST", "simulv2/moment/get", "{}")
        val gone = Robolectric.buildActivity(MomentDetailActivity::class.java,
            Intent(app, MomentDetailActivity::class.java).putExtra("id", "p1").putExtra("type", "POST")).setup().get()
        assertTrue(MomentTesting.waitFor { gone.isFinishing })
        assertEquals("没找到相关动态或感受", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aQuickSecondTapOnTheDetailCountsUpWithItsAnimationAndSendsTheTotal() {
        // The cap of 3 keeps two taps from being limited.
        SimulDataPrefs.put("user.privilege.maxSimulVal", "3")
        server.put("POST", "simulv2/moment/get", MomentTesting.momentJson("FEELING", "f9", "鼓点落下的瞬间"))
        val intent = Intent(RuntimeEnvironment.getApplication(), MomentDetailActivity::class.java)
            .putExtra("id", "f9").putExtra("type", "FEELING")
        val controller = Robolectric.buildActivity(MomentDetailActivity::class.java, intent).setup()
        val detail = controller.get()
        assertTrue(MomentTesting.waitFor { MomentTesting.texts(detail).any { it.contains("鼓点落下的瞬间") } })
        val simul = detail.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<View>(R.id.simul_image)
        // Two taps in quick succession should send one request with curSimulVal 2, not two
        // requests; single() fails if more than one was sent.
        simul.performClick(); simul.performClick()
        assertTrue(MomentTesting.waitFor { server.requests("POST", "simulv2/simul").isNotEmpty() })
        val body = server.requests("POST", "simulv2/simul").single().body.readUtf8()
        assertTrue(body, body.contains("\"f9\"") && body.contains("\"curSimulVal\":2"))
        // The detail screen is torn down explicitly at the end of the test.
        controller.pause().stop().destroy()
    }
}
