/*
 * Drives NearbyMapActivity against the test server. Before each test the user is stored with a
 * sign and a location, and the server answers the start parameters (day TODAY, tag t1), one venue
 * with two covered activities, one nearby user and an empty activity list; a test may override
 * these replies before calling setup(). Work on the main looper is advanced by waitFor, which
 * polls against a wall-clock deadline and fails the test by itself. The tests cover the markers
 * and the venue sheet, clustering when zoomed out, the day picker, the invite button with its
 * pages, and inviting a user from an event. After each test the activity is paused, stopped and
 * destroyed before the server closes.
 */
package com.fenlatro.simul.view.nearby

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import cluster.Cluster
import com.amap.api.maps.CameraUpdateFactory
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
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The nearby map: scenes near the stored location, the day filter, markers and a scene's sheet. */
@RunWith(RobolectricTestRunner::class)
class NearbyMapActivityTest {

    /**
     * JUnit builds one instance per test, so each test gets its own server and its own request
     * log.
     */
    private val server = ApiStandIn().pointAppHere()
    /** A new address each test, so Picasso's memory cache of an earlier test answers none of its loads. */
    private val cover = "android.resource://com.fenlatro.simul/drawable/placeholder_4?run=${System.nanoTime()}"

    /** The user is located where the map's camera starts, so the first move is no pan that redraws the markers. */
    @Before
    fun signedInHere() {
        // Registers Picasso's provider under the app's authority so the cover and avatar loads can
        // reach Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // The sign is shown on the map wrapped in quotation marks, as the first test checks.
        LoginAccountPrefs.setUser(Gson().fromJson("""{"id":"me","nickname":"我","sign":"一起看演出"}""", User::class.java))
        SimulDataPrefs.put("located_latitude", 39.9092)
        SimulDataPrefs.put("located_longitude", 116.3974)
        // The day and tag returned here become the time and tag labels, and they are sent as day
        // and tagId in the users request.
        server.put("POST", "simulv2/scene/initParam", """{"day":"TODAY","tag":{"id":"t1","name":"音乐"}}""")
        // One venue with two covered activities, plus the single user below, makes the two markers
        // the first test waits for.
        server.put("POST", "simulv2/scene/venues", """[{"distance":"1.2","venue":{"id":"v1","name":"小剧场","latitude":39.9098,"longitude":116.3979},
            "activities":[{"activity":{"id":"a1","name":"夜场","coverUrl":"$cover"}},{"activity":{"id":"a2","name":"午场","coverUrl":"$cover"}}]}]""")
        server.put("POST", "simulv2/scene/users", """[{"coordinate":{"latitude":39.9088,"longitude":116.3969},"user":{"id":"u2","nickname":"小林","sex":2,"avatarUrl":"$cover"}}]""")
        // The activities list is answered empty for every test.
        server.put("GET", "simulv2/scene/activities", "[]")
    }

    /**
     * Only builds the controller; onCreate runs at setup() inside each test, after signedInHere
     * has stored the user and the location.
     */
    private val controller = Robolectric.buildActivity(NearbyMapActivity::class.java)

    @After
    fun close() {
        // The screen unregisters from EventBus only when destroyed.
        controller.pause().stop().destroy()
        server.close()
    }

    private fun waitFor(what: () -> Boolean) {
        // The deadline is 15 s of wall-clock time, not looper time; each pass advances the looper
        // by 50 ms and sleeps 5 ms.
        val deadline = System.currentTimeMillis() + 15000
        while (!what() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // On failure the message lists every request made so far, such as "POST
        // simulv2/scene/initParam, POST simulv2/scene/venues", which shows how far loading got.
        assertTrue(server.requests().joinToString { it.method + " " + it.path }, what())
    }

    @Test
    fun theMapShowsScenesNearbyAndATapOpensTheSceneInTheSheet() {
        val map = controller.setup().get()
        val aMap = map.findViewById<MapView>(R.id.map_view).map
        // Two markers: the venue and the nearby user.
        waitFor { aMap.mapScreenMarkers.size == 2 }

        assertEquals("今天", map.findViewById<TextView>(R.id.time_text).text.toString())
        assertEquals("音乐", map.findViewById<TextView>(R.id.tag_text).text.toString())
        assertEquals("“一起看演出”", map.findViewById<TextView>(R.id.sign_text).text.toString())
        // single() also checks that the people near the user were loaded only once.
        val users = JSONObject(server.requests("POST", "simulv2/scene/users").single().body.readUtf8())
        assertEquals("TODAY" to "t1", users.getString("day") to users.getString("tagId"))

        // A tap on the venue's marker (two activities) shows the scene's activities in the sheet.
        val venueMarker = aMap.mapScreenMarkers.first { (it.`object` as com.fenlatro.simul.model.SceneItem).venue != null }
        // onMarkerClick returns true when the click is handled.
        assertTrue(map.onMarkerClick(venueMarker))
        // Runs the fragment transaction that places the sheet.
        shadowOf(Looper.getMainLooper()).idle()
        // The scene sheet lives in bottom_sheet_container.
        val sheet = map.supportFragmentManager.findFragmentById(R.id.bottom_sheet_container)!!
        assertEquals("小剧场", sheet.requireView().findViewById<TextView>(R.id.venue_name_text).text.toString())
    }

    @Test
    fun zoomedOutAVenueAloneWhoseEventHasNoCoverGetsNoMarkerAndTheOtherVenueStillShows() {
        // v0 has the start coordinates and an activity with no coverUrl; v1 lies about 0.07
        // degrees of latitude further north and has a cover.
        server.put("POST", "simulv2/scene/venues", """[{"venue":{"id":"v0","name":"老厂房","latitude":39.9098,"longitude":116.3979},"activities":[{"activity":{"id":"a0","name":"早场"}}]},
            {"venue":{"id":"v1","name":"小剧场","latitude":39.98,"longitude":116.3979},"activities":[{"activity":{"id":"a1","name":"夜场","coverUrl":"$cover"}}]}]""")
        // No users, so only venues can produce markers.
        server.put("POST", "simulv2/scene/users", "[]")
        val map = controller.setup().get()
        val aMap = map.findViewById<MapView>(R.id.map_view).map
        // The users request comes after the venues request, so it marks that loading has finished.
        waitFor { server.requests("POST", "simulv2/scene/users").isNotEmpty() }

        // At zoom 11 the markers hold Cluster objects instead of SceneItem, which is why the cast
        // below differs.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(11f))
        waitFor { aMap.mapScreenMarkers.isNotEmpty() }
        // A reply that lands after the zoom clusters again, so the same venue may be drawn twice.
        val shown = aMap.mapScreenMarkers.flatMap { (it.`object` as Cluster).items.map { item -> item.sceneItem.venue?.name } }
        // toSet removes any venue drawn twice; v0 must not appear.
        assertEquals(setOf("小剧场"), shown.toSet())
    }

    @Test
    fun anotherDayReloadsThePeopleForThatDay() {
        val map = controller.setup().get()
        // Waits for the first users load so that the reload is counted as the second.
        waitFor { server.requests("POST", "simulv2/scene/users").size == 1 }

        // The time label opens the day picker, tagged day_select.
        map.findViewById<View>(R.id.time_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = map.supportFragmentManager.findFragmentByTag("day_select")!!
        // radio_button_2 is the choice the test expects to give TOMORROW.
        picker.requireView().findViewById<RadioButton>(R.id.radio_button_2).performClick()
        waitFor { server.requests("POST", "simulv2/scene/users").size == 2 }

        assertEquals("明天", map.findViewById<TextView>(R.id.time_text).text.toString())
        // Index 1 is the reload, sent after the picker's choice.
        assertEquals("TOMORROW", JSONObject(server.requests("POST", "simulv2/scene/users")[1].body.readUtf8()).getString("day"))
    }

    @Test
    fun anInviteReceivedIsAnsweredFromTheMapsInviteButton() {
        val map = controller.setup().get()
        waitFor { server.requests("POST", "simulv2/scene/users").isNotEmpty() }

        // No unread invite: the map says so.
        server.put("POST", "simulv2/invite/unread/list", """{"totalUnreadInviteCount":0}""")
        map.findViewById<View>(R.id.notice_button).performClick()
        // Pressing the invite button fetches the unread list; a zero count gives this toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "暂时还没有约现场邀请噢" }

        // One unread invite whose first action is ACCEPTINVITE, which fills action1_button.
        server.put("POST", "simulv2/invite/unread/list", """{"totalUnreadInviteCount":1,"inviteList":[{
            "invite":{"id":"i1","inviteUserId":"u2","invitedUserId":"me","inviteWord":"一起去吗"},
            "inviteUser":{"id":"u2","nickname":"小林"},"invitedUser":{"id":"me","nickname":"我"},"statusMsg":"小林约你去现场",
            "activity":{"activity":{"id":"a1","name":"夜场"}},
            "nextActions":[{"action":"ACCEPTINVITE","enable":1},{"action":"CHAT","enable":1}]}]}""")
        // The reply to the accept call.
        server.put("POST", "simulv2/invite/update", """{"msg":"已接受"}""")
        map.findViewById<View>(R.id.notice_button).performClick()
        // The invite pages are children of the invite_list fragment; the wait ends once its first
        // page exists.
        waitFor { map.supportFragmentManager.findFragmentByTag("invite_list")?.childFragmentManager?.fragments?.isNotEmpty() == true }
        val page = map.supportFragmentManager.findFragmentByTag("invite_list")!!.childFragmentManager.fragments[0].requireView()
        val accept = page.findViewById<Button>(R.id.action1_button)
        assertEquals("接受邀请", accept.text.toString())

        accept.performClick()
        // The detail fetch that follows the update is used as the sign that accepting has
        // finished.
        waitFor { server.requests("POST", "simulv2/invite/detail").isNotEmpty() }
        val update = JSONObject(server.requests("POST", "simulv2/invite/update").single().body.readUtf8())
        // Accepting sends the invite's id with the status ACCEPTED.
        assertEquals("i1" to "ACCEPTED", update.getString("inviteId") to update.getString("inviteStatus"))
        assertTrue(server.requests("POST", "simulv2/invite/detail").single().body.readUtf8().contains("i1"))
    }

    @Test
    fun onTheMapsInvitePageATicketBoughtElsewhereSaysSoAndAFailedAnswerShowsTheServersWord() {
        val map = controller.setup().get()
        waitFor { server.requests("POST", "simulv2/scene/users").isNotEmpty() }
        // The invite is already accepted and has a ticket status and platform set, which makes the
        // second invite line explain that the ticket was bought elsewhere.
        server.put("POST", "simulv2/invite/unread/list", """{"totalUnreadInviteCount":1,"inviteList":[{
            "invite":{"id":"i1","inviteUserId":"u2","invitedUserId":"me","inviteAccepted":1,"inviteTicketStatus":1,"inviteTicketPlatform":"DAMAI"},
            "inviteUser":{"id":"u2","nickname":"小林"},"invitedUser":{"id":"me","nickname":"我"},
            "activity":{"activity":{"id":"a1","name":"夜场"}},"nextActions":[{"action":"ACCEPTINVITE","enable":1}]}]}""")
        // The update is answered with the code 50000 and a message, which the last line expects to
        // see as a toast.
        server.put("POST", "simulv2/invite/update", 50000, "邀请已失效", null)
        map.findViewById<View>(R.id.notice_button).performClick()
        waitFor { map.supportFragmentManager.findFragmentByTag("invite_list")?.childFragmentManager?.fragments?.isNotEmpty() == true }
        val page = map.supportFragmentManager.findFragmentByTag("invite_list")!!.childFragmentManager.fragments[0].requireView()

        page.findViewById<TextView>(R.id.invite_2_text).performClick()
        // The toast shows at once, with no wait.
        assertEquals("TA表示已在其它平台购买，咱也不敢问", ShadowToast.getTextOfLatestToast())
        page.findViewById<Button>(R.id.action1_button).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "邀请已失效" }
    }

    @Test
    fun anEventOfASceneShowsWhoWantsToGoAndOneOfThemCanBeInvited() {
        // The event has one user who wants to go.
        server.put("GET", "simulv2/activity/info", """{"activity":{"id":"a1","name":"夜场"},"venue":{"id":"v1","name":"小剧场"},"st":{"wantGoUserCount":1}}""")
        // One followed user, u3, and no next page.
        server.put("POST", "simulv2/activity/followedUsers", """{"pageInfo":{"hasNextPage":0},"items":[{"user":{"id":"u3","nickname":"阿乐","type":0}}]}""")
        val map = controller.setup().get()
        val aMap = map.findViewById<MapView>(R.id.map_view).map
        waitFor { aMap.mapScreenMarkers.size == 2 }
        // Opens the venue's sheet, as in the first test.
        map.onMarkerClick(aMap.mapScreenMarkers.first { (it.`object` as com.fenlatro.simul.model.SceneItem).venue != null })

        // The scene's list: a tap on its first event shows that event in the sheet.
        val sheet = { map.supportFragmentManager.findFragmentById(R.id.bottom_sheet_container) }
        val firstEvent = {
            sheet()?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.let { list ->
                list.measure(0, 0); list.layout(0, 0, 1080, 2000)
                list.findViewHolderForAdapterPosition(0)?.itemView
            }
        }
        // The first event row appears only after the sheet has loaded the scene.
        waitFor { firstEvent() != null }
        firstEvent()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The sheet shows the event; the one who wants to go has a 约 button.
        val meet = {
            sheet()?.view?.findViewById<RecyclerView>(R.id.followed_user_recycler_view)?.let { list ->
                // The user drags the sheet open: the list gets the whole screen.
                list.measure(0, 0); list.layout(0, 0, 1080, 5000)
                (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<Button>(R.id.meeting_button) }.firstOrNull()
            }
        }
        // The 约 button appears once the followed users have loaded and been bound.
        waitFor { meet() != null }
        // The preview, invite and profile-constant replies are set before the tap, so the dialog's
        // requests find them.
        server.put("POST", "simulv2/invite/preview", """{"invitedUser":{"id":"u3","nickname":"阿乐","type":0},
            "activity":{"activity":{"id":"a1","name":"夜场"},"followed":1}}""")
        server.put("POST", "simulv2/invite", """{"result":true,"invite":{"id":"i9"}}""")
        server.put("POST", "simulv2/personal/profile/constant", """["一起去吗","求同好"]""")
        meet()!!.performClick()
        // The invite dialog is a child of the sheet, under the tag invite_dialog.
        val dialog = { sheet()!!.childFragmentManager.findFragmentByTag("invite_dialog")?.view }
        // Waits for both the nickname from the preview and the visible signal_layout.
        waitFor { dialog()?.findViewById<TextView>(R.id.nickname_text)?.text?.toString() == "阿乐"
            && dialog()?.findViewById<View>(R.id.signal_layout)?.visibility == View.VISIBLE }
        val preview = JSONObject(server.requests("POST", "simulv2/invite/preview").single().body.readUtf8())
        // The preview is asked for this event and this user.
        assertEquals("a1" to "u3", preview.getString("activityId") to preview.getString("invitedUserId"))

        // No invite word: refused.
        dialog()!!.findViewById<View>(R.id.invite_text).performClick()
        // The refusal toast shows at once, and no invite is sent.
        assertEquals("先写个邀请语吧！", ShadowToast.getTextOfLatestToast())
        dialog()!!.findViewById<EditText>(R.id.edit_text).setText("一起去吗")
        dialog()!!.findViewById<View>(R.id.invite_text).performClick()
        // With a word entered, the invite is posted.
        waitFor { server.requests("POST", "simulv2/invite").isNotEmpty() }
        val sent = JSONObject(server.requests("POST", "simulv2/invite").single().body.readUtf8())
        // The invite carries the event, the word and the invited user.
        assertEquals(listOf("a1", "一起去吗", "u3"), listOf(sent.getString("activityId"), sent.getString("inviteWord"), sent.getString("invitedUserId")))
    }
}
