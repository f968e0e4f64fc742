package com.fenlatro.simul.view.nearby

import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.amap.api.maps.MapView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.User
import com.fenlatro.simul.standin.ApiStandIn
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** J39, the nearby map: scenes near the stored location, the day filter, markers and a scene's sheet. */
@RunWith(RobolectricTestRunner::class)
class NearbyMapActivityTest {

    private val server = ApiStandIn().pointAppHere()
    private val cover = "android.resource://com.fenlatro.simul/drawable/placeholder_4"

    @Before
    fun signedInHere() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.setUser(Gson().fromJson("""{"id":"me","nickname":"我","sign":"一起看演出"}""", User::class.java))
        SimulDataPrefs.put("located_latitude", 31.2304)
        SimulDataPrefs.put("located_longitude", 121.4737)
        server.put("POST", "simulv2/scene/initParam", """{"day":"TODAY","tag":{"id":"t1","name":"音乐"}}""")
        server.put("POST", "simulv2/scene/venues", """[{"distance":"1.2","venue":{"id":"v1","name":"小剧场","latitude":31.2310,"longitude":121.4740},
            "activities":[{"activity":{"id":"a1","name":"夜场","coverUrl":"$cover"}},{"activity":{"id":"a2","name":"午场","coverUrl":"$cover"}}]}]""")
        server.put("POST", "simulv2/scene/users", """[{"coordinate":{"latitude":31.2300,"longitude":121.4730},"user":{"id":"u2","nickname":"小林","sex":2,"avatarUrl":"$cover"}}]""")
    }

    private val controller = Robolectric.buildActivity(NearbyMapActivity::class.java)

    @After
    fun close() {
        // The screen unregisters from EventBus only when destroyed.
        controller.pause().stop().destroy()
        server.close()
    }

    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (!what() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertTrue(server.requests().joinToString { it.method + " " + it.path }, what())
    }

    @Test
    fun theMapShowsScenesNearbyAndATapOpensTheSceneInTheSheet() {
        val map = controller.setup().get()
        val aMap = map.findViewById<MapView>(R.id.map_view).map
        waitFor { aMap.mapScreenMarkers.size == 2 }

        assertEquals("今天", map.findViewById<TextView>(R.id.time_text).text.toString())
        assertEquals("音乐", map.findViewById<TextView>(R.id.tag_text).text.toString())
        assertEquals("“一起看演出”", map.findViewById<TextView>(R.id.sign_text).text.toString())
        val users = JSONObject(server.requests("POST", "simulv2/scene/users").single().body.readUtf8())
        assertEquals("TODAY" to "t1", users.getString("day") to users.getString("tagId"))

        // A tap on the venue's marker (two activities) shows the scene's activities in the sheet.
        val venueMarker = aMap.mapScreenMarkers.first { (it.`object` as com.fenlatro.simul.model.SceneItem).venue != null }
        assertTrue(map.onMarkerClick(venueMarker))
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = map.supportFragmentManager.findFragmentById(R.id.bottom_sheet_container)!!
        assertEquals("小剧场", sheet.requireView().findViewById<TextView>(R.id.venue_name_text).text.toString())
    }

    @Test
    fun anotherDayReloadsThePeopleForThatDay() {
        val map = controller.setup().get()
        waitFor { server.requests("POST", "simulv2/scene/users").size == 1 }

        map.findViewById<View>(R.id.time_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = map.supportFragmentManager.findFragmentByTag("day_select")!!
        picker.requireView().findViewById<RadioButton>(R.id.radio_button_2).performClick()
        waitFor { server.requests("POST", "simulv2/scene/users").size == 2 }

        assertEquals("明天", map.findViewById<TextView>(R.id.time_text).text.toString())
        assertEquals("TOMORROW", JSONObject(server.requests("POST", "simulv2/scene/users")[1].body.readUtf8()).getString("day"))
    }
}
