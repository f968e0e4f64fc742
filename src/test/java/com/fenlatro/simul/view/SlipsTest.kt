/*
 * Drives several app screens under Robolectric against an ApiStandIn server that answers each
 * method and path with canned JSON, then checks the views and the requests the server recorded.
 * Each test registers its responses with server.put before building an activity, because the
 * screens start loading during setup. waitFor then polls until the asynchronous loads have landed.
 * The comment-sheet test reaches the composer through nested fragment managers. The two nearby-map
 * tests share openNearbyMap, which stores a location and scene responses before the map is built.
 */
package com.fenlatro.simul.view

import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.share.dialog.ArtistDetailFragment
import app.share.dialog.CommentDialog
import app.storage.SimulDataPrefs
import cluster.Cluster
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.MapView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.model.SceneItem
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.FollowedActivitiesActivity
import com.fenlatro.simul.view.main.profile.SimilarExperienceActivityListActivity
import com.fenlatro.simul.view.moment.HashTagMomentActivity
import com.fenlatro.simul.view.moment.MomentTesting
import com.fenlatro.simul.view.moment.MomentTesting.momentJson
import com.fenlatro.simul.view.moment.MomentTesting.texts
import com.fenlatro.simul.view.moment.MomentTesting.waitFor
import com.fenlatro.simul.view.nearby.NearbyMapActivity
import com.fenlatro.simul.view.order.OrderDetailActivity
import com.fenlatro.simul.view.order.TicketTradeActivityTest
import com.fenlatro.simul.view.signin.scrollToEnd
import com.fenlatro.simul.view.user.UserProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Slips on the jobs' paths: replies, following, next pages, channels, order detail, invite box, nearby count and markers. */
@RunWith(RobolectricTestRunner::class)
class SlipsTest {

    private val server = ApiStandIn().pointAppHere()

    /**
     * Runs before every test, so each screen starts with a signed-in user.
     */
    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    private fun intent(type: Class<*>) = Intent(RuntimeEnvironment.getApplication(), type)

    /**
     * The comment belongs to content f1, the id of the moment served in the first test. Id, user
     * and text are spliced in without escaping, so none of them may contain a double quote.
     */
    private fun comment(id: String, user: String, text: String) = """{"createTime":1700000000000,"st":{"replyCount":0},
        "comment":{"id":"$id","createTime":1700000000000,"contentId":"f1","contentType":"FEELING","text":"$text"},"user":{"id":"$user"}}"""

    @Test
    fun aReplyToOrADeleteOfAnOlderCommentActsOnItAfterANewComment() {
        // The topic feed holds a single FEELING moment, f1, whose comment count opens the sheet.
        server.put("POST", "simulv2/moment/list/hashtag", """{"items":[${momentJson("FEELING", "f1", "一起唱到最后一首")}]}""")
        // c1 comes first and c3 second, so before any posting c1 is row 0 and c3 is row 1.
        server.put("POST", "simulv2/comment/list", """{"items":[${comment("c1", "u3", "我也在现场")},${comment("c3", "u1", "我上周也在")}]}""")
        // Posting answers c2, which is expected to go on top: c2 becomes row 0, c1 row 1 and c3
        // row 2.
        server.put("POST", "simulv2/comment", comment("c2", "u1", "太好听了"))
        server.put("DELETE", "simulv2/comment", """{"result":true,"msg":"删除成功"}""")
        // The reply names c1, so it must appear under row 1 once c2 has pushed c1 down.
        server.put("POST", "simulv2/reply", """{"reply":{"id":"r1","commentId":"c1","text":"同感","createTime":1700000002000},"user":{"id":"u1"}}""")
        val topic = Robolectric.buildActivity(HashTagMomentActivity::class.java, intent(HashTagMomentActivity::class.java)
            .putExtra("hash_tag_item", HashTagItem(hashtag = HashTag(id = "h1", name = "夏夜")))).setup().get()
        assertTrue(waitFor { topic.findViewById<RecyclerView>(R.id.recycler_view).childCount > 0 })
        // Clicking the first card's comment count opens the sheet as a DialogFragment tagged
        // "comment" inside the child manager of the activity's single fragment.
        topic.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<View>(R.id.commentCountText).performClick()
        lateinit var sheet: DialogFragment
        assertTrue(waitFor { (topic.supportFragmentManager.fragments.single().childFragmentManager
            .findFragmentByTag("comment") as? DialogFragment)?.also { sheet = it }?.dialog != null })
        // These are lambdas, so they look the list and its holders up again on each call and never
        // hold a recycled view.
        val list = { sheet.dialog!!.findViewById<RecyclerView>(R.id.recycler_view) }
        val row = { position: Int -> texts(list().findViewHolderForAdapterPosition(position)?.itemView) }
        assertTrue(waitFor { row(0).contains("我也在现场") })
        // Notes the fragment already under the "comment" tag, runs the trigger, then waits for a
        // different CommentDialog under that tag. The identity check keeps a second write from
        // typing into the composer of the first.
        val write = { text: String, from: () -> Unit ->
            val before = sheet.childFragmentManager.findFragmentByTag("comment")
            from()
            lateinit var composer: CommentDialog
            assertTrue(waitFor { (sheet.childFragmentManager.findFragmentByTag("comment") as? CommentDialog)
                ?.takeIf { it !== before }?.also { composer = it }?.dialog != null })
            composer.dialog!!.findViewById<EditText>(R.id.input_view).setText(text)
            composer.dialog!!.findViewById<Button>(R.id.send_btn).performClick()
        }

        // The sheet's own send button opens a composer for a new top-level comment.
        write("太好听了") { sheet.dialog!!.findViewById<Button>(R.id.send_button).performClick() }
        assertTrue(waitFor { row(0).contains("太好听了") && row(1).contains("我也在现场") })
        // Row 1 is now c1, so the reply must name c1 and not the comment that was added above it.
        write("同感") { list().findViewHolderForAdapterPosition(1)!!.itemView.performClick() }
        assertTrue(waitFor { server.requests("POST", "simulv2/reply").isNotEmpty() })
        assertTrue(server.requests("POST", "simulv2/reply").single().body.readUtf8().contains("\"c1\""))
        assertTrue(waitFor { row(1).contains("同感") })
        // The reply must not land under the new comment at row 0.
        assertFalse(row(0).contains("同感"))

        // Scrolling by one list height brings position 2 (c3) into layout, so its holder exists
        // for the long click.
        list().scrollBy(0, list().height)
        // The long click on c3 opens a confirm dialog, and its positive button confirms the
        // delete.
        list().findViewHolderForAdapterPosition(2)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Three rows drop to two.
        assertTrue(waitFor { list().adapter!!.itemCount == 2 })
        assertEquals("c3", server.requests("DELETE", "simulv2/comment").single().requestUrl!!.queryParameter("id"))
        // c2 stays above, so c1 is still row 1.
        assertTrue(row(1).contains("我也在现场"))
    }

    @Test
    fun aUsersPageShowsEveryChannelAndFollowingStaysPossibleAfterACancelOrARefusal() {
        // Three tags come back, and the test expects one channel row for each.
        server.put("GET", "simulv2/user", """{"user":{"id":"u2","nickname":"小红"},
            "tags":[{"id":"t1","name":"摇滚"},{"id":"t2","name":"民谣"},{"id":"t3","name":"爵士"}]}""")
        // Status 1 makes the button read 已关注.
        server.put("GET", "simulv2/user/followStatus", """{"followStatus":1}""")
        server.put("POST", "simulv2/moment/list/simul", """{"items":[]}""")
        server.put("POST", "simulv2/invite/activity/list", """{"items":[]}""")
        val page = Robolectric.buildActivity(UserProfileActivity::class.java,
            intent(UserProfileActivity::class.java).putExtra("user_id", "u2")).setup().get()
        val follow = page.findViewById<TextView>(R.id.follow_button)
        assertTrue(waitFor { follow.text.toString() == "已关注" })
        val channels = page.findViewById<RecyclerView>(R.id.tags_recycler_view)
        // An exact width of 1080 and a height spec of 0 (UNSPECIFIED with size 0) let the
        // RecyclerView lay out every row, so childCount counts all three.
        channels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        channels.layout(0, 0, 1080, channels.measuredHeight)
        assertEquals(3, channels.childCount)

        // On a followed user the click asks for confirmation. The negative button cancels, so the
        // button stays clickable and no unfollow DELETE is sent.
        follow.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(follow.isClickable)
        assertTrue(server.requests("DELETE", "simulv2/follow/user").isEmpty())

        // The artist sheet, as a moment card opens it: a refused follow can be tried again.
        server.put("GET", "simulv2/user/followStatus", """{"followStatus":0}""")
        // The follow call answers status 500 with 关注失败, which the sheet is expected to show as a
        // toast.
        server.put("POST", "simulv2/follow/user", 500, "关注失败", null)
        val peek = ArtistDetailFragment.newInstance(ArtistProfile(artist = Artist(id = "ar1", name = "新裤子", userId = "u9")))
        peek.show(page.supportFragmentManager, "artist_detail")
        // With followStatus 0, the unfollowed layout becomes visible.
        assertTrue(waitFor { peek.view?.findViewById<View>(R.id.unfollowed_layout)?.visibility == View.VISIBLE })
        peek.requireView().findViewById<Button>(R.id.follow_button).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "关注失败" })
        // After the failure the button is enabled again, so the follow can be retried.
        assertTrue(peek.requireView().findViewById<Button>(R.id.follow_button).isEnabled)
    }

    @Test
    fun eventListsAskForTheNextPageAtTheirEnd() {
        // hasNextPage is 1 with nextPageVal p2. The same page answers every request, so each page
        // claims that another follows.
        val page = """{"pageInfo":{"hasNextPage":1,"nextPageVal":"p2"},"items":[{"activity":{"id":"a7","name":"秋日专场",
            "beginTime":1767225600000,"endTime":1767232800000},"venue":{"name":"星空剧场","city":"上海"}}]}"""
        server.put("POST", "simulv2/user/common/activities", page)
        val common = Robolectric.buildActivity(SimilarExperienceActivityListActivity::class.java,
            intent(SimilarExperienceActivityListActivity::class.java).putExtra("user_id", "u2")).setup().get()
        val commonList = common.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitFor { commonList.findViewHolderForAdapterPosition(0) != null })
        scrollToEnd(commonList)
        // The second request comes from the scroll and must carry p2.
        assertTrue(waitFor { server.requests("POST", "simulv2/user/common/activities").size == 2 })
        assertTrue(server.requests("POST", "simulv2/user/common/activities")[1].body.readUtf8().contains("p2"))

        server.put("POST", "simulv2/user/followedActivities", page)
        val wanted = Robolectric.buildActivity(FollowedActivitiesActivity::class.java,
            intent(FollowedActivitiesActivity::class.java).putExtra("user_id", "u2")).setup().get()
        val wantedList = { wanted.findViewById<View>(R.id.view_pager).findViewById<RecyclerView>(R.id.recycler_view) }
        // This screen sends three requests to the path before its first row shows, so the request
        // from the scroll is the fourth.
        assertTrue(waitFor { server.requests("POST", "simulv2/user/followedActivities").size == 3 &&
            wantedList()?.findViewHolderForAdapterPosition(0) != null })
        scrollToEnd(wantedList())
        assertTrue(waitFor { server.requests("POST", "simulv2/user/followedActivities").size == 4 })
        assertTrue(server.requests("POST", "simulv2/user/followedActivities")[3].body.readUtf8().contains("p2"))
    }

    @Test
    fun aPaidOrderOffersNoPaymentAndTheInviteBoxSaysWhatItDoes() {
        // Swaps the base order's orderNext of PAY for the given value, so order("BUY") carries
        // "orderNext":"BUY".
        val order = { next: String -> TicketTradeActivityTest.ORDER.replace("\"orderNext\":\"PAY\"", "\"orderNext\":\"$next\"") }
        // An empty orderNext and the status NOTUSE in place of NOTPAY make a paid order, which
        // shows neither the tips nor the pay button.
        server.put("POST", "simulorder/order/detail", order("").replace("NOTPAY", "NOTUSE"))
        val paid = Robolectric.buildActivity(OrderDetailActivity::class.java,
            intent(OrderDetailActivity::class.java).putExtra("order_id", "o1")).setup().get()
        assertTrue(waitFor { paid.findViewById<TextView>(R.id.activity_name_text).text.toString() == "夏日音乐节" })
        assertFalse(paid.findViewById<View>(R.id.status_tips_text).isShown)
        assertFalse(paid.findViewById<View>(R.id.pay_order_button).isShown)

        // With BUY as orderNext, the button reads 重新购买.
        server.put("POST", "simulorder/order/detail", order("BUY"))
        val expired = Robolectric.buildActivity(OrderDetailActivity::class.java,
            intent(OrderDetailActivity::class.java).putExtra("order_id", "o1")).setup().get()
        val button = expired.findViewById<Button>(R.id.pay_order_button)
        assertTrue(waitFor { button.text.toString() == "重新购买" && button.isShown })

        // Ticked, the invite sheet marks the event 想去 (InviteDialogFragment's inviteResult observer).
        val box = LayoutInflater.from(paid).inflate(R.layout.layout_dialog_invite, null).findViewById<CheckBox>(R.id.check_box)
        assertEquals("我也想去", box.text.toString())
    }

    /** A new address each run, so Picasso's memory cache of an earlier test answers none of the markers' loads. */
    private val cover = "android.resource://com.fenlatro.simul/drawable/placeholder_4?run=${System.nanoTime()}"

    /**
     * One person at a fixed coordinate near the stored location, with the run-unique cover as the
     * avatar.
     */
    private fun people(id: String, name: String) =
        """[{"coordinate":{"latitude":39.9088,"longitude":116.3969},"user":{"id":"$id","nickname":"$name","avatarUrl":"$cover"}}]"""

    /** The nearby map, with one venue holding one event and one person near the stored location, all in view. */
    private fun openNearbyMap(venue: String, person: String): ActivityController<NearbyMapActivity> {
        // The stored location lies within about 0.001 degrees of the venue and the person, so both
        // start in view.
        SimulDataPrefs.put("located_latitude", 39.9092)
        SimulDataPrefs.put("located_longitude", 116.3974)
        server.put("POST", "simulv2/scene/initParam", """{"day":"TODAY","tag":{"id":"t1","name":"民谣"}}""")
        server.put("POST", "simulv2/scene/venues", """[{"venue":{"id":"v1","name":"$venue","latitude":39.9098,"longitude":116.3979},
            "activities":[{"activity":{"id":"a1","name":"夜场","coverUrl":"$cover"}}]}]""")
        server.put("POST", "simulv2/scene/users", people("u2", person))
        // Returns the controller rather than the activity, so tests can pause, stop and destroy
        // it.
        return Robolectric.buildActivity(NearbyMapActivity::class.java).setup()
    }

    @Test
    fun theNearbyMapCountsTheEventsAtVenuesInView() {
        // Snapshots the live threads first, so the set difference yields only the threads the map
        // started, filtered by name.
        val before = Thread.getAllStackTraces().keys
        val controller = openNearbyMap("小剧场", "小林")
        val mapThreads = (Thread.getAllStackTraces().keys - before).filter { it.name == "addMarker" || it.name == "calculateCluster" }
        val map = controller.get()
        val aMap = map.findViewById<MapView>(R.id.map_view).map
        // Two markers: one venue and one person.
        assertTrue(waitFor { aMap.mapScreenMarkers.size == 2 })
        // The people have loaded, after the venues, and the camera has not moved.
        assertTrue(waitFor { map.findViewById<TextView>(R.id.activity_count_text).text.toString() == "1场活动" })
        // Animating to the current target leaves the camera where it is, and the count must stay
        // at 1.
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(aMap.cameraPosition.target))
        assertTrue(waitFor { map.findViewById<TextView>(R.id.activity_count_text).text.toString() == "1场活动" })
        controller.pause().stop().destroy()
        // Leaving the map ends the two threads that it started.
        mapThreads.forEach { it.join(5000) }
        // Comparing with a two-element list also checks that exactly two such threads were found.
        assertEquals(listOf(false, false), mapThreads.map { it.isAlive })
    }

    @Test
    fun theNearbyMapReplacesOnlyTheKindItReloadsAndItsSwitchHidesTheEvents() {
        val controller = openNearbyMap("河畔小馆", "阿橙")
        val map = controller.get()
        val aMap = map.findViewById<MapView>(R.id.map_view).map
        // Uses the nickname for a person and the venue name otherwise. The template yields "null"
        // if both are missing.
        val name = { scene: SceneItem -> "${scene.user?.nickname ?: scene.venue?.name}" }
        // The cast throws on a cluster marker, so shown is only read when each marker holds a
        // SceneItem. The checks that first test all() rely on && short-circuiting.
        val shown = { aMap.mapScreenMarkers.map { name(it.`object` as SceneItem) }.sorted() }
        assertTrue(waitFor { shown() == listOf("河畔小馆", "阿橙") })

        // A new users response, u3 大树. Changing the day should replace the person while keeping
        // the venue.
        server.put("POST", "simulv2/scene/users", people("u3", "大树"))
        map.findViewById<View>(R.id.time_text).performClick()
        waitFor { map.supportFragmentManager.findFragmentByTag("day_select")?.view != null }
        // Picking the second day option triggers the reload.
        map.supportFragmentManager.findFragmentByTag("day_select")!!.requireView().findViewById<View>(R.id.radio_button_2).performClick()
        assertTrue(waitFor { shown() == listOf("大树", "河畔小馆") })

        map.findViewById<View>(R.id.refresh_button).performClick()
        // Refresh sends a second venues request, and each scene must still appear once, with no
        // duplicates.
        assertTrue(waitFor { server.requests("POST", "simulv2/scene/venues").size == 2 && shown() == listOf("大树", "河畔小馆") })
        // Zoomed out, the clusters are drawn from every scene kept: the person and the venue, once each.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(11f))
        // Flattens the items of the cluster markers and ignores any marker that is not a Cluster.
        val clustered = { aMap.mapScreenMarkers.flatMap { (it.`object` as? Cluster)?.items.orEmpty() }.map { name(it.sceneItem) }.sorted() }
        assertTrue(waitFor { clustered() == listOf("大树", "河畔小馆") })

        aMap.animateCamera(CameraUpdateFactory.zoomTo(13f))
        assertTrue(waitFor { aMap.mapScreenMarkers.all { it.`object` is SceneItem } && shown() == listOf("大树", "河畔小馆") })
        // A pan of more than half the screen, away and back, draws each scene on its own again.
        val here = aMap.cameraPosition.target
        // Pans 0.1 degrees of longitude away, more than half the screen at zoom 13, so both scenes
        // leave the view.
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(here.latitude, here.longitude + 0.1, false)))
        assertTrue(waitFor { aMap.mapScreenMarkers.isEmpty() })
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(here))
        assertTrue(waitFor { aMap.mapScreenMarkers.all { it.`object` is SceneItem } && shown() == listOf("大树", "河畔小馆") })
        // Turning the switch off hides the venue and leaves only the person.
        map.findViewById<CompoundButton>(R.id.nearby_user_count_switch).isChecked = false
        assertEquals(listOf("大树"), shown())
        controller.pause().stop().destroy()
    }
}
