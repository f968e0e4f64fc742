/*
 * Sends one request through an OkHttpClient that holds only a new HeaderInterceptor and reads the
 * headers the server recorded, after filling LoginAccountPrefs and SimulDataPrefs by hand. The
 * token is found in two steps: current_login names the account, and that account's own key holds
 * the token. If either step is missing, accessToken is left out.
 */
package app.common.arch.mvvm

import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.fenlatro.simul.standin.ApiStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The headers HeaderInterceptor adds to every request from the stored account and location. */
@RunWith(RobolectricTestRunner::class)
class HeaderInterceptorTest {

    private val server = ApiStandIn()

    @Before
    fun clearStoredState() {
        // The prefs objects outlive a test's application, so each test starts them empty.
        LoginAccountPrefs.remove()
        SimulDataPrefs.remove()
    }

    @After
    fun close() = server.close()

    private fun send(): okhttp3.mockwebserver.RecordedRequest {
        val client = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).build()
        // The response is closed at once because only the request matters;
        // server.requests().last() then returns the request just sent.
        client.newCall(Request.Builder().url(server.url() + "simulv2/user").build()).execute().close()
        return server.requests().last()
    }

    @Test
    fun storedAccountAndLocationBecomeHeaders() {
        LoginAccountPrefs.put("current_login", "13800000000")
        LoginAccountPrefs.put("13800000000", "token-1")
        SimulDataPrefs.put("located_city_code", "310100")
        // Longitude is never put, which sets up the unset case asserted below.
        SimulDataPrefs.put("located_latitude", 31.23)

        val request = send()
        assertEquals("token-1", request.getHeader("accessToken"))
        assertEquals("310100", request.getHeader("cityCode"))
        assertEquals("31.23", request.getHeader("latitude"))
        // A location of 0.0 counts as unset.
        assertNull(request.getHeader("longitude"))
        assertEquals("Android", request.getHeader("platform"))
        assertEquals("42002", request.getHeader("build"))
    }

    @Test
    fun noTokenWithoutASignedInAccountOrItsToken() {
        // Both prefs were cleared in clearStoredState, so this first send has no account and no
        // city at all.
        assertNull(send().getHeader("accessToken"))
        assertNull(server.requests().last().getHeader("cityCode"))

        // current_login names an account whose token is not stored.
        LoginAccountPrefs.put("current_login", "13800000000")
        assertNull(send().getHeader("accessToken"))
    }
}
