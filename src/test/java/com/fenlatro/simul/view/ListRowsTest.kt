/*
 * Checks how the app's RecyclerView adapters tell their observers about changes, and what a reused
 * row keeps when it is bound to a different item. `told` fills an adapter once, attaches a
 * recording observer, fills it again, and returns the notifications as strings, so each adapter
 * can be compared against "inserted" for a next page or "all" for a replaced list. Listeners that
 * a test does not care about come from `listener`, a proxy whose every method does nothing and
 * returns null. Rows come from `blank` or `parse` through Gson. The reuse tests create one holder,
 * bind it to a row with data, or put a picture on it by hand, then bind it to a row without that
 * data and check that nothing of the earlier row is left.
 */
package com.fenlatro.simul.view

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ActivityItem
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.CheckInActivity
import com.fenlatro.simul.model.ContributeConfig
import com.fenlatro.simul.model.ExploreArtistItem
import com.fenlatro.simul.model.HashTagCategoryItem
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.model.HostItem
import com.fenlatro.simul.model.Illustrate
import com.fenlatro.simul.model.Member
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.model.Partner
import com.fenlatro.simul.model.PersonalCommonUser
import com.fenlatro.simul.model.Rl
import com.fenlatro.simul.model.Sign
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.model.VenueItem
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import io.rong.imlib.model.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** How the lists announce a next page, a replaced list and a recycled row. */
@RunWith(RobolectricTestRunner::class)
class ListRowsTest {

    /**
     * The application context. Every adapter and every parent `FrameLayout` in these tests is
     * built from it.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A dynamic proxy for the interface `T`: every call returns null and has no effect, so it can
     * stand wherever a click listener is required.
     */
    private inline fun <reified T> listener(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    /** Fills an adapter twice and returns what its observers were told the second time. */
    private fun <A : RecyclerView.Adapter<*>> told(adapter: A, fill: A.(Int) -> Unit): List<String> {
        // The first fill of 2 items happens before the observer is registered, so only the second
        // fill's notifications are recorded.
        adapter.fill(2)
        val heard = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // A whole-list change is recorded as "all". The tests expect this from adapters that
            // replace their contents.
            override fun onChanged() { heard += "all" }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { heard += "changed $positionStart $itemCount" }
            // Changes that carry a payload are recorded the same way as those without one, so a
            // payload never hides a change.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = onItemRangeChanged(positionStart, itemCount)
            // A next page of 3 after the first 2 rows is recorded as "inserted 2 3", meaning the
            // insert starts at position 2 and covers 3 items.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { heard += "inserted $positionStart $itemCount" }
        })
        adapter.fill(3)
        return heard
    }

    private inline fun <reified T> parse(json: String): T = Gson().fromJson(json, T::class.java)

    /**
     * An instance parsed from empty JSON, with no field set from data, for adapters that only need
     * a count of items.
     */
    private inline fun <reified T> blank(): T = parse("{}")

    @Test
    fun aNextPageIsAnnouncedAsInsertedRowsAfterTheOnesShown() {
        // Maps a label for each adapter to what it reported for the second page. The label is the
        // assertion message, so a failure names the adapter.
        val pages = mapOf(
            "activity detail" to told(app.activity.detail.ActivityAdapter(context, null)) { addItems(List(it) { blank<ActivityDetail>() }) },
            "activity list" to told(app.activity.detail.ActivityListAdapter(context, listener(), false)) { addActivities(List(it) { blank<ActivityDetail>() }) },
            "hosts" to told(app.activity.detail.HostAdapter(context, listener())) { addHosts(List(it) { HostItem("BRAND", null) }) },
            "detail activities" to told(app.activity.detail.adapter.ActivityAdapter(context, listener())) { addActivities(List(it) { blank<ActivityDetail>() }) },
            "artist profiles" to told(app.activity.detail.adapter.ArtistProfileAdapter(context, true, null)) { addProfiles(List(it) { blank<ArtistProfile>() }) },
            "signals" to told(app.activity.detail.adapter.SignalAdapter(context, listener())) { addItems(List(it) { "信号" }) },
            "activity cards" to told(app.activity.list.ActivityCardAdapter(context, null)) { setData(List(it) { blank<ActivityDetail>() }) },
            "artist index" to told(app.artist.adapter.ArtistIndexAdapter(context, null)) { setData(List(it) { blank<ArtistProfile>() }) },
            "artist list" to told(app.artist.adapter.ArtistListAdapter(context, null)) { addArtists(List(it) { blank<ArtistProfile>() }) },
            "artist tags" to told(app.artist.adapter.ArtistTagAdapter(context, null)) { addArtists(List(it) { blank<ArtistProfile>() }) },
            "brands" to told(app.brand.list.adapter.BrandAdapter(context, null)) { addItems(List(it) { blank<BrandProfile>() }) },
            "partners" to told(app.brand.list.adapter.PartnerAdapter(context, listener())) { addPartners(List(it) { blank<Partner>() }) },
            "vip partners" to told(app.brand.list.adapter.VipPartnerAdapter(context, listener())) { addPartners(List(it) { blank<Partner>() }) },
            "signs" to told(app.brand.list.adapter.SignListAdapter(context, listener())) { addSigns(List(it) { blank<Sign>() }) },
            "vip signs" to told(app.brand.list.adapter.SignVipListAdapter(context, listener())) { addSigns(List(it) { blank<Sign>() }) },
            "members" to told(app.chat.conversation.MemberAdapter(context, listener())) { appendMembers(ArrayList(List(it) { blank<Member>() })) },
            "member list" to told(app.chat.conversation.MemberListAdapter(context, listener())) { addMembers(List(it) { blank<Member>() }.toMutableList()) },
            "message history" to told(app.chat.conversation.MessageHistoryAdapter(context, listener())) { addMessages(List(it) { blank<Message>() }) },
            "message tags" to told(app.chat.conversation.MsgTagAdapter(context)) { addTags(List(it) { blank<MsgTag>() }.toMutableList()) },
            "selectable tags" to told(app.chat.conversation.SelectableTagAdapter(context, listener())) { addTags(List(it) { blank<MsgTag>() }.toMutableList()) },
            "search activities" to told(app.checkin.list.ActivityAdapter(context, null)) { addActivities(List(it) { blank<ActivityItem>() }) },
            "check-ins" to told(app.checkin.list.CheckInAdapter(context, listener())) { addItems(List(it) { blank<CheckInActivity>() }) },
            "users" to told(app.checkin.list.UserAdapter(context, null)) { addUsers(List(it) { blank<UserItem>() }) },
            "user list" to told(app.checkin.list.UserListAdapter(context, null)) { addUsers(List(it) { blank<UserItem>() }) },
            "ranked activities" to told(app.contribute.ranking.ActivityAdapter(context, listener())) { appendActivities(List(it) { blank<ActivityDetail>() }) },
            "personal users" to told(app.contribute.ranking.PersonalUserAdapter(context, null)) { appendUsers(List(it) { blank<PersonalCommonUser>() }) },
            "explore activities" to told(app.explore.adapter.ActivityAdapter(context, listener())) { addActivities(List(it) { blank<ActivityDetail>() }) },
            "explore artists" to told(app.explore.adapter.ArtistAdapter(context, listener())) { addArtists(List(it) { blank<ArtistProfile>() }) },
            "explore tags" to told(app.explore.adapter.ExploreTagAdapter(context, listener())) { addItems(List(it) { blank<ExploreArtistItem>() }) },
            "explore venues" to told(app.explore.adapter.VenueAdapter(context, listener())) { addVenues(List(it) { blank<VenueItem>() }) },
            "feed users" to told(app.feed.adapter.UserAdapter(context, listener())) { addUserItems(List(it) { blank<UserItem>() }) },
            "order users" to told(app.order.adapter.UserAdapter(null)) { setData(List(it) { blank<User>() }) },
            "venues" to told(app.venue.adapter.VenueAdapter(context, null)) { addVenues(List(it) { blank<VenueItem>() }) },
            "zenvanex activities" to told(app.zenvanex.ui.adapter.ActivityAdapter(context, null)) { addActivities(List(it) { blank<ActivityDetail>() }) },
            "hashtags" to told(app.zenvanex.ui.adapter.HashTagAdapter(context, listener())) { addItems(List(it) { blank<HashTagItem>() }) },
            "hashtag categories" to told(app.zenvanex.ui.adapter.HashTagCategoryAdapter(context, listener())) { addItems(List(it) { blank<HashTagCategoryItem>() }) },
        )
        // Each adapter must report the second fill as one insert of 3 rows at position 2, with no
        // whole-list change and no extra range change.
        pages.forEach { (list, heard) -> assertEquals(list, listOf("inserted 2 3"), heard) }
        // The activity's user list has its header at 0, so the next page goes in after row 2.
        assertEquals(listOf("inserted 3 3"), told(app.activity.detail.adapter.ActivityDetailAdapter(context, listener())) {
            addUserItems(List(it) { blank<UserItem>() })
        })
    }

    @Test
    fun aReplacedListIsRedrawnWhole() {
        // Each fill here replaces the list: `5 - it` gives 3 items first and 2 items the second
        // time, so shrinking a list is covered too.
        val replaced = listOf(
            told(app.feed.adapter.TagAdapter(context, listener())) { replaceTags(List(5 - it) { blank<Tag>() }) },
            told(app.feed.adapter.IllustrateAdapter(context, listener())) { setIllustrates(List(5 - it) { blank<Illustrate>() }.toMutableList()) },
            told(app.ui.tagpick.adapter.ImageStripAdapter(context, listener())) { setData(List(5 - it) { "" }) },
            told(app.checkin.list.ContributeConfigAdapter(context, listener())) { replaceConfigs(List(5 - it) { blank<ContributeConfig>() }) },
        )
        // A replacement must be reported as a single whole-list change, since the old rows and the
        // new rows need not line up.
        replaced.forEach { assertEquals(listOf("all"), it) }
    }

    @Test
    fun aRecycledHostRowShowsItsOwnKindOfPicture() {
        // A SCHOOL host and a BRAND host are shown through the same holder, one after the other.
        val adapter = app.activity.detail.HostAdapter(context, listener())
        adapter.addHosts(listOf(HostItem("SCHOOL", null), HostItem("BRAND", null)))
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        // Bound to the SCHOOL row, the holder hides the logo card.
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.logo_card_view).visibility)
        // Rebinding the same holder to the BRAND row must show the logo image and hide the avatar,
        // and so must not keep row 0's state.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.logo_image).visibility)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.avatar_image).visibility)
    }

    @Test
    fun aSearchedSeriesWithNoHitShowsNoTime() {
        val adapter = app.checkin.list.ActivityAdapter(context, null)
        // An `ActivityItem` built with no arguments stands for a searched series with nothing that
        // matched.
        adapter.addActivities(listOf(ActivityItem()))
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        // With no hit to take a time from, the time text must be empty, not a leftover or a
        // placeholder.
        assertEquals("", holder.itemView.findViewById<TextView>(R.id.activity_time_text).text.toString())
    }

    @Test
    fun aReusedHolderKeepsNothingOfTheRowBoundBefore() {
        // As in the launcher test, the Picasso provider is started by hand because Robolectric
        // does not start manifest providers.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        val parent = FrameLayout(context)

        val taps = mutableListOf<String?>()
        val configs = app.checkin.list.ContributeConfigAdapter(context, object : app.checkin.list.ContributeConfigAdapter.ContributeConfigClickListener {
            override fun onConfigClick(pos: Int, config: ContributeConfig) { taps += config.type }
        })
        // Row 0 is a Post config and row 1 is a Follow config. With the user already followed, the
        // Follow row's button must not report a tap, even though the holder was first bound to the
        // Post row.
        configs.replaceConfigs(listOf(ContributeConfig(type = "Post"), ContributeConfig(type = "Follow")))
        configs.setRelation(Rl(followStatus = 1))
        val configRow = configs.onCreateViewHolder(parent, 0)
        configs.onBindViewHolder(configRow, 0)
        configs.onBindViewHolder(configRow, 1)
        configRow.itemView.findViewById<Button>(R.id.button).performClick()
        assertEquals("an already followed user's button", emptyList<String>(), taps)

        val ranked = app.contribute.ranking.ActivityAdapter(context, listener())
        // `blank()` infers its type from `appendActivities`, so this is one activity with nothing
        // set, and so no cover.
        ranked.appendActivities(listOf(blank()))
        val rankedRow = ranked.onCreateViewHolder(parent, 0)
        // The cover that the earlier row had loaded.
        rankedRow.itemView.findViewById<ImageView>(R.id.cover_image).setImageResource(R.drawable.image_placeholder)
        ranked.onBindViewHolder(rankedRow, 0)
        // Binding an activity that has no cover must clear the picture the holder already showed.
        assertEquals("an activity without a cover", null, rankedRow.itemView.findViewById<ImageView>(R.id.cover_image).drawable)

        val users = app.contribute.ranking.PersonalUserAdapter(context, null)
        // u8 has a nickname and vipLevel 2, and u9 has an empty nickname. Rebinding the holder to
        // u9 must clear both the name and the drawables next to it.
        users.appendUsers(listOf(parse("""{"user":{"id":"u8","nickname":"小北","vipLevel":2},"view":{}}"""),
            parse("""{"user":{"id":"u9","nickname":""},"view":{}}""")))
        val userRow = users.onCreateViewHolder(parent, 0)
        users.onBindViewHolder(userRow, 0)
        users.onBindViewHolder(userRow, 1)
        val name = userRow.itemView.findViewById<TextView>(R.id.name)
        assertEquals("a user without a nickname", "", name.text.toString())
        // The four entries are the left, top, right and bottom drawables. None may remain from
        // u8's row.
        assertEquals(listOf(null, null, null, null), name.compoundDrawables.toList())

        val artists = app.artist.adapter.ArtistListAdapter(context, null)
        // The first artist has a logo and the second has none, and both have vipLevel 1. Expected
        // for the second: the small avatar shows, while the big avatar and the VIP text are
        // hidden.
        artists.addArtists(listOf(parse("""{"artist":{"name":"乐队","logo":"https://img.example/logo.jpg","vipLevel":1}}"""),
            parse("""{"artist":{"name":"歌手","vipLevel":1}}""")))
        val artistRow = artists.onCreateViewHolder(parent, 0)
        artists.onBindViewHolder(artistRow, 0)
        artists.onBindViewHolder(artistRow, 1)
        assertEquals("an artist without a logo", listOf(View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.artist_avatar, R.id.artist_avatar_big, R.id.vip_auth_text).map { artistRow.itemView.findViewById<View>(it).visibility })
    }

    @Test
    fun aReusedRowWithoutAPictureNameOrStatusShowsNoneOfTheRowBefore() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.setUser(parse("""{"id":"me"}"""))
        val parent = FrameLayout(context)
        /** Binds row [position] into a holder whose view [id] still shows the earlier row's picture. */
        fun <H : RecyclerView.ViewHolder> rebound(adapter: RecyclerView.Adapter<H>, position: Int, id: Int): ImageView {
            // The view type comes from the adapter, so adapters whose rows have different layouts
            // get the holder kind that matches the position.
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position))
            holder.itemView.findViewById<ImageView>(id).setImageResource(R.drawable.image_placeholder)
            adapter.onBindViewHolder(holder, position)
            return holder.itemView.findViewById(id)
        }
        // An activity with times but no cover field, shared by the adapters below that show
        // activity covers.
        val noCover = """{"activity":{"id":"a1","name":"夜场","beginTime":1,"endTime":2}}"""
        val pictures = mapOf(
            "activity cards" to rebound(app.activity.list.ActivityCardAdapter(context, null).apply { setData(listOf(parse(noCover))) }, 0, R.id.cover),
            "artist index" to rebound(app.artist.adapter.ArtistIndexAdapter(context, null).apply { setData(listOf(parse("""{"artist":{"name":"歌手"}}"""))) }, 0, R.id.artist_avatar),
            "explore activities" to rebound(app.explore.adapter.ActivityAdapter(context, listener()).apply { addActivities(listOf(parse(noCover))) }, 0, R.id.activity_cover_image),
            "explore tags" to rebound(app.explore.adapter.ExploreTagAdapter(context, listener()).apply { addItems(listOf(parse("""{"artists":[],"tag":{"name":"民谣"}}"""))) }, 0, R.id.bg_image),
            "explore artists" to rebound(app.explore.adapter.ArtistAdapter(context, listener()).apply { addArtists(listOf(parse("""{"artist":{"name":"歌手"}}"""))) }, 0, R.id.artist_avatar),
            "activity cards with an add tile" to rebound(app.activity.detail.ActivityAdapter(context, null).apply { addItems(listOf(parse(noCover))) }, 0, R.id.activity_cover),
        )
        // Every picture above must be cleared when the row has none to load.
        pictures.forEach { (list, image) -> assertEquals(list, null, image.drawable) }
        // Position 1 is the first user in this adapter, after its header. A user with no avatar
        // must show `avatar_default`, which is checked through the resource the drawable was
        // created from.
        val wantGo = app.activity.detail.adapter.ActivityDetailAdapter(context, listener()).apply { addUserItems(listOf(parse("""{"user":{"id":"u2","nickname":"小林"}}"""))) }
        assertEquals(R.drawable.avatar_default, shadowOf(rebound(wantGo, 1, R.id.avatar_image).drawable).createdFromResId)

        // The add tile after a card: no status and no tap on the row. The card after the tile: its cover, no longer the tile's, leaves a tap to the row.
        val taps = mutableListOf<String?>()
        val cards = app.activity.detail.ActivityAdapter(context, object : app.activity.detail.ActivityAdapter.OnActivityClickListener {
            override fun onItemClick(position: Int, activityDetail: ActivityDetail?) { taps += activityDetail?.activity?.id }
        })
        // Item 0 is a card with an id and times, and item 1 is a blank item, which this adapter
        // shows as the add tile.
        cards.addItems(listOf(parse("""{"activity":{"id":"a1","beginTime":4102444800000,"endTime":4102448400000}}"""), blank()))
        val cardRow = cards.onCreateViewHolder(parent, 0)
        cards.onBindViewHolder(cardRow, 0)
        cards.onBindViewHolder(cardRow, 1)
        // This click happens while the holder shows the tile, so it must not reach the listener.
        cardRow.itemView.performClick()
        assertEquals("", cardRow.itemView.findViewById<TextView>(R.id.status).text.toString())
        cards.onBindViewHolder(cardRow, 0)
        // Back on the card, tapping the cover must not report a tap either, and the cover must no
        // longer be clickable.
        cardRow.itemView.findViewById<View>(R.id.activity_cover).performClick()
        assertEquals(listOf<String?>(), taps)
        assertEquals(false, cardRow.itemView.findViewById<View>(R.id.activity_cover).isClickable)

        // A member, a user or a message without a name or status shows none.
        val named = { holder: RecyclerView.ViewHolder, id: Int -> holder.itemView.findViewById<TextView>(id).also { it.text = "老友"; it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vip, 0, 0, 0) } }
        // This member has an empty nickname, so binding must clear the planted name.
        val members = app.chat.conversation.MemberAdapter(context, listener()).apply { appendMembers(arrayListOf(parse("""{"nickname":"","user":{"id":"u3"}}"""))) }
        val memberRow = members.onCreateViewHolder(parent, 0)
        val memberName = named(memberRow, R.id.users_name_view)
        members.onBindViewHolder(memberRow, 0)
        // The view type is taken from the adapter here because this adapter uses different row
        // types, as the admin test shows.
        val groupMembers = app.chat.conversation.MemberListAdapter(context, listener()).apply { addMembers(mutableListOf(parse("""{"user":{"id":"u3"}}"""))) }
        val groupRow = groupMembers.onCreateViewHolder(parent, groupMembers.getItemViewType(0))
        val groupName = named(groupRow, R.id.nameText)
        groupMembers.onBindViewHolder(groupRow, 0)
        val users = app.feed.adapter.UserAdapter(context, listener()).apply { addUserItems(listOf(parse("""{"user":{"id":"u4","nickname":"阿乐"},"view":{}}"""))) }
        val userRow = users.onCreateViewHolder(parent, 0)
        val status = named(userRow, R.id.status)
        users.onBindViewHolder(userRow, 0)
        // A message built from empty JSON has no sender, text or time, so all three planted texts
        // must be cleared.
        val history = app.chat.conversation.MessageHistoryAdapter(context, listener()).apply { addMessages(listOf(blank())) }
        val messageRow = history.onCreateViewHolder(parent, 0)
        val said = listOf(R.id.nameText, R.id.msgText, R.id.timeText).map { named(messageRow, it) }
        history.onBindViewHolder(messageRow, 0)
        (listOf(memberName, groupName, status) + said).forEach { assertEquals("", it.text.toString()) }
        // Only the two member rows are checked for the VIP drawable, which must be gone after the
        // bind.
        listOf(memberName, groupName).forEach { assertEquals(listOf(null, null, null, null), it.compoundDrawables.toList()) }
    }

    @Test
    fun aGroupsAdminsComeBeforeMembersWithoutARole() {
        val members = app.chat.conversation.MemberListAdapter(context, listener())
        // An admin and a member with no role are added in this order. Their rows must report the
        // admin type and the non-admin type.
        members.addMembers(mutableListOf(parse("""{"nickname":"群主","role":{"type":"ADMIN"}}"""), parse("""{"nickname":"新人"}""")))
        assertEquals(listOf(app.chat.conversation.MemberListAdapter.IS_ADMIN, app.chat.conversation.MemberListAdapter.NOT_ADMIN),
            listOf(members.getItemViewType(0), members.getItemViewType(1)))
    }
}
