package com.fenlatro.simul.view.moment

import android.content.Intent
import com.fenlatro.simul.standin.ApiStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J12: a moment opened in detail with the id and type its callers put. */
@RunWith(RobolectricTestRunner::class)
class MomentDetailActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    @Test
    fun aPostIsLoadedByIdAndShown() {
        server.put("POST", "simulv2/moment/get", MomentTesting.momentJson("POST", "p1", "今晚的鼓手太好了"))
        val intent = Intent(RuntimeEnvironment.getApplication(), MomentDetailActivity::class.java)
            .putExtra("id", "p1").putExtra("type", "POST")
        val detail = Robolectric.buildActivity(MomentDetailActivity::class.java, intent).setup().get()

        assertTrue(MomentTesting.waitFor { MomentTesting.texts(detail).any { it.contains("今晚的鼓手太好了") } })
        val body = server.requests("POST", "simulv2/moment/get").single().body.readUtf8()
        assertTrue(body, body.contains("\"p1\"") && body.contains("POST"))
    }
}
