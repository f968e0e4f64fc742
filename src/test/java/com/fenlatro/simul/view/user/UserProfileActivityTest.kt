/*
 * Drives the profile screens under Robolectric against a local server. Each test registers canned
 * JSON answers by method and path, then builds an activity with the extras it reads. It waits with
 * until for the answer to reach the views, then checks the views, the recorded requests and any
 * activity that was started. The signed-in account is stored as u1 before every test, so pages
 * opened for u1 act as the user's own and pages for u2 as another user's. Answers must be
 * registered before the activity is built, and waiting must come before asserting.
 */
package com.fenlatro.simul.view.user

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.storage.LoginAccountPrefs
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.profile.FollowListActivity
import com.fenlatro.simul.view.main.profile.PersonalCommonUsersActivity
import com.fenlatro.simul.view.signin.scrollToEnd
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** A user's page, following, the follow and fan lists, users in common. */
@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {

    /**
     * A new server is made for each test because JUnit builds a fresh instance for every test
     * method, and close shuts it after each one.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedIn() {
        // Registers Picasso's provider under this authority so the pages' avatar and cover loads
        // through Picasso can run under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Stores u1 as the signed-in user: the own-page test opens u1 and the other tests open u2.
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","avatarUrl":"https://img.example/a.jpg"}""")
    }

    @After
    fun close() = server.close()

    /**
     * Each round runs the main-looper work due within the next 50 ms of clock time, then sleeps 5
     * ms of real time so network threads can post their results. After 8 s of real time, the
     * assertion fails with the given description.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun intent(type: Class<*>) = Intent(RuntimeEnvironment.getApplication(), type)

    @Test
    fun aUsersPageFollowsAndUnfollows() {
        // followStatus 0 is the not-following state. POST turns it to 1 and DELETE back to 0, so
        // the button text follows each answer.
        server.put("GET", "simulv2/user", """{"user":{"id":"u2","nickname":"小红","avatarUrl":"https://img.example/b.jpg"}}""")
        server.put("GET", "simulv2/user/statistic", """{"followCount":1,"fansCount":2}""")
        server.put("GET", "simulv2/user/followStatus", """{"followStatus":0}""")
        server.put("POST", "simulv2/follow/user", """{"followStatus":1,"result":true}""")
        server.put("DELETE", "simulv2/follow/user", """{"followStatus":0,"result":true}""")
        val page = Robolectric.buildActivity(UserProfileActivity::class.java,
            intent(UserProfileActivity::class.java).putExtra("user_id", "u2")).setup().get()
        val follow = page.findViewById<TextView>(R.id.follow_button)

        until("the user") { page.findViewById<TextView>(R.id.nickname_text).text.toString() == "小红" }
        // The layout already says 关注TA: wait for the answer itself, which a first click must not race.
        until("the follow status") { page.obtainViewModel(ProfileViewModel::class.java).getFollowStatus().value?.followStatus == 0 }
        follow.performClick()
        until("following") { follow.text.toString() == "已关注" }
        // single() also proves that only one follow request went out, and the target id u2 is in
        // its body.
        assertTrue(server.requests("POST", "simulv2/follow/user").single().body.readUtf8().contains("u2"))

        // A second click while following asks for confirmation, and the DELETE is sent once the
        // dialog's positive button is pressed.
        follow.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("unfollowing") { follow.text.toString() == "关注TA" }
        // The unfollow target travels as the id query parameter rather than in a body.
        assertEquals("u2", server.requests("DELETE", "simulv2/follow/user").single().requestUrl!!.queryParameter("id"))
    }

    @Test
    fun myOwnPageShowsTheEventsIWantToGoToFromTheFirstOpen() {
        // The user id matches the signed-in u1, so this is the own page, whose want-go row lists
        // followed activities. One item gives the count 1 in 最近想去1.
        server.put("GET", "simulv2/user", """{"user":{"id":"u1","nickname":"小明"}}""")
        server.put("POST", "simulv2/user/followedActivities", """{"items":[{"activity":{"id":"a1","name":"夜场","coverUrl":"https://img.example/c.jpg"}}]}""")
        val page = Robolectric.buildActivity(UserProfileActivity::class.java,
            intent(UserProfileActivity::class.java).putExtra("user_id", "u1")).setup().get()

        until("the want-go row") { page.findViewById<TextView>(R.id.followed_activity_count_text).text.toString() == "最近想去1" }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rl_single_layout).visibility)
    }

    @Test
    fun myFollowListShowsTheTabsAndTheUsersIFollow() {
        // The toolbar title comes from the count extra (2 gives 我的关注2), while the first tab's
        // number comes from followUserCount in this statistic answer.
        server.put("GET", "simulv2/user/statistic/follow", """{"followUserCount":2,"followArtistCount":0}""")
        server.put("POST", "simulv2/user/follow/user", """{"items":[{"user":{"id":"u2","nickname":"小红"},"view":{"msg":"想去 2 场"}},{"user":{"id":"u3","nickname":"小刚"},"view":{"msg":""}}]}""")
        val list = Robolectric.buildActivity(FollowListActivity::class.java,
            intent(FollowListActivity::class.java).putExtra("user_id", "u1").putExtra("count", 2)).setup().get()

        assertEquals("我的关注2", list.findViewById<androidx.appcompat.widget.Toolbar>(R.id.tool_bar).title)
        val tabs = list.findViewById<TabLayout>(R.id.tab_layout)
        // The tabs are filled after the statistic answer arrives, so wait for all four before
        // reading the first tab's count.
        until("the tabs") { tabs.tabCount == 4 }
        assertEquals("2", tabs.getTabAt(0)!!.customView!!.findViewById<TextView>(R.id.count).text.toString())
        // Child 0 of the pager is taken as the first tab's page, which holds its list.
        val users = list.findViewById<ViewPager>(R.id.view_pager).getChildAt(0).findViewById<RecyclerView>(R.id.recycler_view)
        until("the users") { users.adapter!!.itemCount == 2 }
        // The list request is JSON whose params.userId names the user whose follows are listed,
        // here the signed-in u1.
        assertEquals("u1", JSONObject(server.requests("POST", "simulv2/user/follow/user").first().body.readUtf8())
            .getJSONObject("params").getString("userId"))
    }

    @Test
    fun anotherUsersFansWithNoneShowTheEmptyTip() {
        // Another user's fans come back as an empty items array, so the first tab's page shows its
        // empty tip rather than rows.
        server.put("GET", "simulv2/user/statistic/fans", """{"fansUserCount":0}""")
        server.put("POST", "simulv2/user/fans/user", """{"items":[]}""")
        val list = Robolectric.buildActivity(FanListActivity::class.java,
            intent(FanListActivity::class.java).putExtra("user_id", "u2").putExtra("total", 0)).setup().get()

        val tabs = list.findViewById<TabLayout>(R.id.tab_layout)
        until("the tabs") { tabs.tabCount == 4 }
        val first = list.findViewById<ViewPager>(R.id.view_pager).getChildAt(0)
        until("the empty tip") { first.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE }
        // The fan statistic is requested with the viewed user as the userId query parameter.
        assertEquals("u2", server.requests("GET", "simulv2/user/statistic/fans").single().requestUrl!!.queryParameter("userId"))
    }

    @Test
    fun usersWithExperiencesInCommonOpenTheirPages() {
        server.put("POST", "simulv2/personal/commonUsers",
            """{"items":[{"user":{"id":"u2","nickname":"小红"},"view":{"description":"一起去过 3 场"}}]}""")
        val page = Robolectric.buildActivity(PersonalCommonUsersActivity::class.java,
            intent(PersonalCommonUsersActivity::class.java).putExtra("common_user_count", 1)).setup().get()

        // The title is built from the common_user_count extra alone, before any answer has
        // arrived.
        assertEquals("1人和我有共同经历", page.findViewById<androidx.appcompat.widget.Toolbar>(R.id.tool_bar).title)
        val users = page.findViewById<RecyclerView>(R.id.recycler_view)
        until("the users") { users.adapter!!.itemCount == 1 }
        // Robolectric does not lay out the list by itself. Without measure and layout, no row view
        // holder exists and the lookup below returns null.
        users.measure(0, 0)
        users.layout(0, 0, 1080, 1920)
        val row = users.findViewHolderForAdapterPosition(0)!!.itemView
        // The row shows view.description from the answer.
        assertEquals("一起去过 3 场", row.findViewById<TextView>(R.id.msg).text.toString())
        row.performClick()
        // Clicking a row starts a page for that user, passing its id as user_id.
        assertEquals("u2", shadowOf(page).nextStartedActivity.getStringExtra("user_id"))
    }

    @Test
    fun theNextPageOfUsersInCommonFollowsTheFirst() {
        // hasNextPage 1 with cursor p2 lets the list ask for more. The same answer is served
        // again, so the second page adds one row for a total of 2.
        server.put("POST", "simulv2/personal/commonUsers",
            """{"pageInfo":{"hasNextPage":1,"nextPageVal":"p2"},"items":[{"user":{"id":"u2","nickname":"小红"},"view":{"description":"一起去过 3 场"}}]}""")
        val page = Robolectric.buildActivity(PersonalCommonUsersActivity::class.java,
            intent(PersonalCommonUsersActivity::class.java).putExtra("common_user_count", 2)).setup().get()
        val users = page.findViewById<RecyclerView>(R.id.recycler_view)
        until("the users") { users.adapter!!.itemCount == 1 }
        users.measure(0, 0)
        users.layout(0, 0, 1080, 1920)
        // Reaching the end of the list makes the page request the next page.
        scrollToEnd(users)
        until("the next page") { users.adapter!!.itemCount == 2 }
        // The second recorded request carries the p2 cursor from the first answer.
        assertTrue(server.requests("POST", "simulv2/personal/commonUsers")[1].body.readUtf8().contains("p2"))
    }
}
