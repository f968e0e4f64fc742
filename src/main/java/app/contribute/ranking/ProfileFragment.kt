/*
 * Shows the signed-in account's profile screen: toolbar actions, avatar, name, follow and fan
 * counts, contribution data, wallet balance and a child fragment of recent activities.
 * getViewModelList creates every view model and registers the observers that fill the views, and
 * onViewCreated uses those lateinit view models, so it relies on getViewModelList having run
 * first. onViewCreated reads the stored user and, by its type, asks the artist, venue or brand
 * view model for that entity's profile. Each profile result saves the returned user and calls
 * bindProfile, which redraws from the stored user and starts the status, gravity and wallet loads.
 * Pull-to-refresh calls bindProfile again, and camera access for ticket scanning goes through
 * EasyPermissions callbacks.
 */
package app.contribute.ranking

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jpush.android.api.JPushInterface
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.Brand
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.Venue
import com.fenlatro.simul.view.boxoffice.BoxOfficeListActivity
import com.fenlatro.simul.view.common.IntactImageActivity
import com.fenlatro.simul.view.common.SimulProH5Activity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.main.profile.BAreaSetActivity
import com.fenlatro.simul.view.main.profile.ContributeListActivity
import com.fenlatro.simul.view.main.profile.FollowListActivity
import com.fenlatro.simul.view.main.profile.SuggestActivity
import com.fenlatro.simul.view.main.profile.SwitchAccountActivity
import com.fenlatro.simul.view.order.OrderListActivity
import com.fenlatro.simul.view.order.TicketCheckActivity
import com.fenlatro.simul.view.signin.PrivacyPolicyActivity
import com.fenlatro.simul.view.user.FanListActivity
import com.fenlatro.simul.view.wallet.WalletActivity
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso
import app.activity.list.RecentActivitiesFragment
import app.base.BaseAndroidXFragment
import app.checkin.list.SizedUserAvatarAdapter
import app.core.viewmodel.EventViewModel
import app.share.dialog.ContributeCategoryDialog
import app.share.dialog.ShareCardFragment
import app.share.dialog.VersionUpdateDialog
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.DensityUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.ContributeViewModel
import app.viewmodel.LoginViewModel
import app.viewmodel.ProfileViewModel
import app.viewmodel.VenueViewModel
import app.viewmodel.VersionViewModel
import app.viewmodel.WalletViewModel
import io.rong.imkit.RongIM
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks

/**
 * Implements PermissionCallbacks so that EasyPermissions can report the result of the camera
 * request back to this fragment.
 */
class ProfileFragment : BaseAndroidXFragment(), PermissionCallbacks {
    /**
     * Assigned only in getViewModelList; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var versionViewModel: VersionViewModel
    private lateinit var userViewModel: ProfileViewModel
    private lateinit var accountViewModel: LoginViewModel
    private lateinit var growViewModel: ContributeViewModel
    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel
    private lateinit var walletViewModel: WalletViewModel
    /**
     * Cached copy of the stored account. bindProfile overwrites it from LoginAccountPrefs, and
     * click handlers read it when they run rather than when they were set.
     */
    private var user: User? = null
    /**
     * Set by the artist profile observer and handed to ShareCardFragment; venue and brand below
     * work the same way for their types.
     */
    private var artist: Artist? = null
    private var venue: Venue? = null
    private var brand: Brand? = null
    /**
     * Spread into the EasyPermissions calls; it has a single entry, so onPermissionsGranted can
     * match CAMERA at most once per callback.
     */
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // framework adds the view itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(R.id.tool_bar)
        toolbar.title = "个人中心"
        toolbar.navigationIcon = null
        // The value is in pixels, not dp, so the visible margin changes with screen density.
        toolbar.titleMarginStart = 40
        toolbar.inflateMenu(R.menu.profile_menu)
        // Every branch falls through to the trailing false, so the listener never reports a menu
        // click as consumed.
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.switch_account -> {
                    startActivity(Intent(activity, SwitchAccountActivity::class.java))
                }

                // Deregistering and signing out both end on accountViewModel; whatever it posts to
                // msg runs the local account clean-up registered in getViewModelList.
                R.id.quit_account -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setMessage("确定注销此账号？")
                    builder.setNegativeButton("取消") { _, _ -> }
                    // The negative button has an empty handler, so cancelling only dismisses the
                    // dialog.
                    builder.setPositiveButton("确定") { _, _ -> accountViewModel.logout() }
                    builder.show()
                }

                R.id.about_as -> {
                    startActivity(Intent(activity, PrivacyPolicyActivity::class.java))
                }

                R.id.suggest -> {
                    startActivity(Intent(activity, SuggestActivity::class.java))
                }

                R.id.sign_out -> {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder.setMessage("确定退出账号？")
                    builder.setNegativeButton("取消") { _, _ -> }
                    // Calls checkSession rather than logout; the same msg observer handles the
                    // outcome.
                    builder.setPositiveButton("确定") { _, _ -> accountViewModel.checkSession() }
                    builder.show()
                }

                R.id.check_version -> {
                    // The result arrives through the versionInfo observer, which shows either the
                    // update dialog or a toast.
                    versionViewModel.checkVersion()
                }

                R.id.ticket_check -> {
                    // If the camera is already granted, the scanner opens at once. Otherwise
                    // request code 256 is used, and a grant later opens it from
                    // onPermissionsGranted.
                    if (EasyPermissions.hasPermissions(getContext2(), *cameraPermissions)) {
                        startActivity(Intent(activity, TicketCheckActivity::class.java))
                    } else {
                        EasyPermissions.requestPermissions(
                            this@ProfileFragment, "扫码功能需要授权使用相机权限", 256,
                            *cameraPermissions
                        )
                    }
                }
            }
            // Returning false leaves the click unconsumed for every item, including the handled
            // ones.
            false
        }

        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        // The spinner is switched on here and switched off only by the statusStats or errors
        // observers, which both respond to the load that bindProfile starts.
        swipeRefreshLayout.setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
            bindProfile()
        }

        requireView().findViewById<FrameLayout>(R.id.energy_layout).setOnClickListener {
            ContributeCategoryDialog.newInstance().show(childFragmentManager, "energy_explain")
        }

        // Type 1 uses the circular avatar and the artist view model, while types 2 and 3 use the
        // rounded avatar with the venue or brand view model. Every other case, including no stored
        // user, hides both avatars and starts no load, so the profile is only drawn after a
        // pull-to-refresh.
        user = LoginAccountPrefs.getUser()
        when (user?.type) {
            1 -> {
                requireView().findViewById<CircleImageView>(R.id.avatar_image).visibility = VISIBLE
                requireView().findViewById<RoundedImageView>(R.id.v_b_avatar_image).visibility = GONE
                // entityId is force-unwrapped here, so an account of type 1, 2 or 3 must have one,
                // or this throws.
                artistViewModel.loadArtistProfile(user?.entityId!!)
            }

            2 -> {
                requireView().findViewById<CircleImageView>(R.id.avatar_image).visibility = GONE
                requireView().findViewById<RoundedImageView>(R.id.v_b_avatar_image).visibility = VISIBLE
                venueViewModel.loadVenueProfile(user?.entityId!!)
            }

            3 -> {
                requireView().findViewById<CircleImageView>(R.id.avatar_image).visibility = GONE
                requireView().findViewById<RoundedImageView>(R.id.v_b_avatar_image).visibility = VISIBLE
                brandViewModel.loadBrandProfile(user?.entityId!!)
            }

            else -> {
                requireView().findViewById<CircleImageView>(R.id.avatar_image).visibility = GONE
                requireView().findViewById<RoundedImageView>(R.id.v_b_avatar_image).visibility = GONE
            }
        }
    }

    /**
     * Passes the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions 库处理权限回调
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Shows the settings dialog for any denial, whatever the request code. Coming back from that
     * screen reaches onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        val builder = AppSettingsDialog.Builder(this)
        builder.setTitle("需要授权使用相机功能")
        builder.setRationale("扫描二维码需要授权使用相机功能")
        builder.build().show()
    }

    /**
     * Opens the scanner once for each granted CAMERA entry.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        perms.forEach {
            if (Manifest.permission.CAMERA == it) {
                startActivity(Intent(activity, TicketCheckActivity::class.java))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The toast appears on every return from the settings screen, whatever resultCode says and
        // whether the permission is now granted.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            ToastUtils.showToast("拒绝授权将无法正常使用此功能")
        }
    }

    /**
     * Creates the view models in the order wallet, contribute, login, version, profile, artist,
     * venue and brand. It observes each with this fragment as lifecycle owner and returns them in
     * that order.
     */
    override fun getViewModelList(): List<EventViewModel> {
        val viewModels = mutableListOf<EventViewModel>()
        walletViewModel = getViewModel(WalletViewModel::class.java)
        viewModels.add(walletViewModel)
        walletViewModel.walletInfo.observe(this) {
            // The balance is concatenated as it comes, so a balance of 12.5 shows as "我的钱包 ¥12.5".
            requireView().findViewById<TextView>(R.id.wallet_text).text = "我的钱包 ¥" + it.balance
        }
        walletViewModel.error.observe(this) {
            ToastUtils.showToast(it.message.toString())
        }
        growViewModel = getViewModel(ContributeViewModel::class.java)
        viewModels.add(growViewModel)
        // Each emission rebuilds the layout manager and adapter. Null contribute or gravity parts
        // print as "null" in the templates; for example, contributeVal 12 shows "同感能量：12".
        growViewModel.gravity.observe(
            this
        ) {
            requireView().findViewById<TextView>(R.id.value_text).text = "同感能量：${it.contribute?.contributeVal}"
            requireView().findViewById<TextView>(R.id.gravity_val_text).text = "${it.gravity?.gravityVal}"
            requireView().findViewById<TextView>(R.id.support_count_text).text = "${it.gravity?.contributeCount}人支持了你"
            requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
            val adapter = SizedUserAvatarAdapter(object : SizedUserAvatarAdapter.OnUserClickListener {
                override fun onUserClick(user: User, position: Int) {
                    startActivity(Intent(activity, ContributeListActivity::class.java))
                }
            })
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
            // Each contribution is mapped to its nested user, and a null contributeUsers list
            // gives an empty avatar row.
            adapter.setUsers((it.contributeUsers?.map { contribute -> contribute.user?.user } ?: emptyList()) as List<User>)
            requireView().findViewById<CardView>(R.id.support_layout).setOnClickListener { _ ->
                startActivity(Intent(activity, ContributeListActivity::class.java))
            }
            // The click handler is replaced on every emission, so the "b_area" extra always
            // carries barea from the latest gravity data.
            requireView().findViewById<TextView>(R.id.area_setting).setOnClickListener { _ ->
                startActivity(Intent(activity, BAreaSetActivity::class.java).also { intent ->
                    intent.putExtra("b_area", it.barea)
                })
            }
        }

        growViewModel.error.observe(this) {
            ToastUtils.showToast(it.message.toString())
        }

        accountViewModel = getViewModel(LoginViewModel::class.java)
        viewModels.add(accountViewModel)
        // Runs the local sign-out for any message posted. It shows the toast, removes the current
        // account from the saved list, clears app data, logs out of RongIM, stops JPush and clears
        // its alias and notifications, then opens MainActivity.
        accountViewModel.msg.observe(this) {
            ToastUtils.showToast(it.msg.toString())
            /*登出清除账号*/
            val accounts = LoginAccountPrefs.getUsers("login_account")
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the saved accounts.
            val iter = accounts.iterator()
            while (iter.hasNext()) {
                val user = iter.next()
                // The comparison reads "current_login" on each pass, and the first match removes
                // that key along with the account's own entry.
                if (user.id == LoginAccountPrefs.getString("current_login")) {
                    iter.remove()
                    LoginAccountPrefs.remove(user.id!!)
                    LoginAccountPrefs.remove("current_login")
                }
            }
            // Writes the pruned list back; without this the removed account would still be listed.
            LoginAccountPrefs.putUsers("login_account", accounts)
            SimulDataPrefs.remove()
            RongIM.getInstance().logout()
            JPushInterface.stopPush(SimulApp.context)
            // The second argument is passed to JPush as the sequence number of this alias
            // operation.
            JPushInterface.deleteAlias(SimulApp.context, 8002)
            JPushInterface.clearAllNotifications(SimulApp.context)
            startActivity(Intent(activity, MainActivity::class.java))
        }
        accountViewModel.error.observe(this) {
            ToastUtils.showToast(it.message.toString())
        }

        versionViewModel = getViewModel(VersionViewModel::class.java)
        viewModels.add(versionViewModel)
        versionViewModel.versionInfo.observe(this) {
            // needUpdate is force-unwrapped and must be present. Any positive value shows the
            // update dialog, but only while the fragment has a host activity.
            if (it.needUpdate!! > 0) {
                activity?.let { hostActivity -> VersionUpdateDialog.show(hostActivity, it) }
            } else {
                ToastUtils.showToast("已经是最新版本")
            }
        }
        versionViewModel.error.observe(this) {
            ToastUtils.showToast(it.message.toString())
        }
        userViewModel = getViewModel(ProfileViewModel::class.java)
        viewModels.add(userViewModel)
        // Ends the refresh spinner. The follow and fan handlers capture this emission's counts and
        // read user?.id at click time, so a missing id throws on click.
        userViewModel.statusStats.observe(this) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            requireView().findViewById<TextView>(R.id.follower_text).text = "关注 ${it.followCount}"
            requireView().findViewById<TextView>(R.id.follower_text).setOnClickListener { _: View? ->
                activity?.let { hostActivity -> FollowListActivity.start(hostActivity, user?.id!!, it.followCount) }
            }
            requireView().findViewById<TextView>(R.id.followed_text).text = "粉丝 ${it.fansCount}"
            requireView().findViewById<TextView>(R.id.followed_text).setOnClickListener { _: View? ->
                activity?.let { hostActivity -> FanListActivity.start(hostActivity, user?.id!!, it.fansCount) }
            }
        }

        // Stopping the spinner here as well keeps a failed refresh from spinning indefinitely.
        userViewModel.errors.observe(this) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            ToastUtils.showToast(it.message.toString())
        }

        artistViewModel = getViewModel(ArtistViewModel::class.java)
        viewModels.add(artistViewModel)
        artistViewModel.artistProfileData.observe(
            this
        ) {
            artist = it.artist
            // The user is saved before bindProfile because bindProfile rereads the account from
            // LoginAccountPrefs, not from this result.
            LoginAccountPrefs.setUser(it.user)
            bindProfile()
            // The share button is rebound on each result, so it shares the most recently loaded
            // artist.
            requireView().findViewById<Button>(R.id.profile_card_button).setOnClickListener {
                ShareCardFragment.newInstance(artist = artist).show(childFragmentManager, "b_profile_share")
            }
        }

        artistViewModel.errorData.observe(
            this
        ) {
            ToastUtils.showToast(it.message.toString())
        }

        venueViewModel = getViewModel(VenueViewModel::class.java)
        viewModels.add(venueViewModel)
        venueViewModel.venueProfile.observe(
            this
        ) {
            venue = it.venue
            // Same order as the artist case: save the user, then redraw from the saved copy.
            LoginAccountPrefs.setUser(it.user)
            bindProfile()
            requireView().findViewById<Button>(R.id.profile_card_button).setOnClickListener {
                ShareCardFragment.newInstance(venue = venue).show(childFragmentManager, "b_profile_share")
            }
        }

        venueViewModel.error.observe(
            this
        ) {
            ToastUtils.showToast(it.message.toString())
        }

        brandViewModel = getViewModel(BrandViewModel::class.java)
        viewModels.add(brandViewModel)
        brandViewModel.brandProfileData.observe(
            this
        ) {
            brand = it.brand
            // Same order as the artist and venue cases.
            LoginAccountPrefs.setUser(it.user)
            bindProfile()
            requireView().findViewById<Button>(R.id.profile_card_button).setOnClickListener {
                ShareCardFragment.newInstance(brand = brand).show(childFragmentManager, "b_profile_share")
            }
        }

        brandViewModel.errorData.observe(
            this
        ) {
            ToastUtils.showToast(it.message.toString())
        }
        return viewModels
    }

    /**
     * Rereads the stored account and redraws the header, links and activities fragment, then
     * starts the status, gravity and wallet loads. id and entityId are force-unwrapped, so it
     * throws if the stored user or either value is missing.
     */
    private fun bindProfile() {
        val user = LoginAccountPrefs.getUser()
        this.user = user
        // Only type 1 uses the circular avatar view. Every other type, and a null user, falls to
        // the rounded view in the else branch.
        if (user?.type == 1) {
            if (user.avatarUrl.isNullOrEmpty()) {
                Picasso.get()
                    .load(R.drawable.pic_common_avatar_default)
                    .into(requireView().findViewById<CircleImageView>(R.id.avatar_image))
            } else {
                // 60 dp in pixels is used for both size arguments; at a density of 3 this gives
                // 180, so "180x180" is passed twice.
                val size = DensityUtils.dp2px(getContext2(), 60f)
                val url = buildThumbnailUrl(user.avatarUrl()!!, "${size}x${size}", "${size}x${size}")
                val avatarImage = requireView().findViewById<CircleImageView>(R.id.avatar_image)
                Picasso.get().load(url).into(avatarImage)
                // The full-size viewer reads this.user at click time, so it shows the avatar from
                // the latest bind.
                avatarImage.setOnClickListener {
                    startActivity(
                        Intent(getContext2(), IntactImageActivity::class.java)
                            .putExtra("image_url", this.user?.avatarUrl())
                    )
                }
            }
        } else {
            if (user?.avatarUrl.isNullOrEmpty()) {
                Picasso.get()
                    .load(R.drawable.pic_travel_avatar_default)
                    .into(requireView().findViewById<RoundedImageView>(R.id.v_b_avatar_image))
            } else {
                val size = DensityUtils.dp2px(getContext2(), 60f)
                // Reached only when avatarUrl is non-empty, so the user exists here.
                val url = buildThumbnailUrl(user?.avatarUrl()!!, "${size}x${size}", "${size}x${size}")
                val vbAvatarImage = requireView().findViewById<RoundedImageView>(R.id.v_b_avatar_image)
                Picasso.get().load(url).into(vbAvatarImage)
                vbAvatarImage.setOnClickListener {
                    startActivity(
                        Intent(getContext2(), IntactImageActivity::class.java)
                            .putExtra("image_url", this.user?.avatarUrl())
                    )
                }
            }
        }
        val nameTextView = requireView().findViewById<TextView>(R.id.name_text)
        nameTextView.text = user?.nickname
        // Only vipLevel 1 adds the badge, and the title text is shown only when vipTitle is
        // non-empty.
        if (user?.vipLevel == 1) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_artists_v, 0)
            val sign = user.vipTitle
            val vipTitleText = requireView().findViewById<TextView>(R.id.vip_title_text)
            if (sign.isNullOrEmpty()) {
                vipTitleText.visibility = GONE
            } else {
                vipTitleText.visibility = VISIBLE
                vipTitleText.text = user.vipTitle
            }
        } else {
            requireView().findViewById<TextView>(R.id.vip_title_text).visibility = GONE
        }
        val simulId = user?.simulId
        val simulIdTextView = requireView().findViewById<TextView>(R.id.simul_id_text)
        // The id row is hidden when simulId is null or empty; otherwise it reads, for example,
        // "同感号：" followed by the id.
        if (simulId.isNullOrEmpty()) {
            simulIdTextView.visibility = GONE
        } else {
            simulIdTextView.visibility = VISIBLE
            simulIdTextView.text = "同感号：" + user?.simulId
        }
        requireView().findViewById<TextView>(R.id.b_profile_text).setOnClickListener {
            // A null type is turned into the string "null" by toString before routing.
            NavigationRouter.openProfile(activity, this.user?.type.toString(), this.user?.id, this.user?.entityId)
        }
        requireView().findViewById<LinearLayout>(R.id.simul_pro_layout).setOnClickListener {
            startActivity(Intent(activity, SimulProH5Activity::class.java))
        }
        requireView().findViewById<TextView>(R.id.ticket_text).setOnClickListener {
            startActivity(Intent(activity, BoxOfficeListActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.order_text).setOnClickListener {
            startActivity(Intent(activity, OrderListActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.wallet_text).setOnClickListener {
            startActivity(Intent(activity, WalletActivity::class.java))
        }
        val entityId = user?.entityId
        // replace swaps in a fresh activities fragment on every bind, so a refresh does not stack
        // copies. A null type is passed as 0.
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(
            R.id.activities_layout, RecentActivitiesFragment.newInstance(
                entityId!!, user?.type ?: 0, true
            )
        )
        // commit is asynchronous, so the child fragment is attached after this method returns.
        transaction.commit()
        // These loads feed the statusStats, gravity and walletInfo observers. statusStats or
        // errors then ends the pull-to-refresh spinner.
        userViewModel.loadStatus(user?.id!!)
        growViewModel.loadGravity(user.id!!)
        walletViewModel.loadWalletInfo()
    }
}
