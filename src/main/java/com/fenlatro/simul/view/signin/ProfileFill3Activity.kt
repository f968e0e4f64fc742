/*
 * Shows the signed-in user's stored profile as a preview card, lets the user type or pick a short
 * signal line, and submits it as the profile signature. getViewModel attaches three observers to
 * UserViewModel (signal list, update result, error) that drive the screen. onCreate then builds
 * the views and requests the "SIGN" tags. A successful update saves the user, opens the next
 * screen according to the incoming source extra, and posts ProfileFillOverEvent, which this
 * activity also subscribes to so that it finishes itself.
 */
package com.fenlatro.simul.view.signin

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.view.main.MainActivity
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_profile_fill3.*

import app.storage.UserManager
import app.core.viewmodel.EventViewModel
import app.event.ProfileFillOverEvent
import app.util.ImageUrlUtils
import app.util.ToastUtils
import app.util.ScreenUtils
import app.util.ChineseLengthFilter as MaxLengthInputFilter
import app.util.ScreenAdapter
import app.activity.detail.adapter.SignalAdapter
import app.viewmodel.UserViewModel
import app.widget.decoration.GridSpacingItemDecoration

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileFill3Activity : BaseActivity() {

    /**
     * Assigned only inside getViewModel; being lateinit, any read before that call throws.
     */
    private lateinit var userViewModel: UserViewModel
    /**
     * Stays null until initViews creates it, so the signal-list observer uses a safe call and adds
     * nothing while it is null.
     */
    private var signalAdapter: SignalAdapter? = null

    // 来源，如 chat、invite
    private var source: String? = null
    

    /**
     * Creates the view model and registers its observers with this activity as lifecycle owner,
     * then hands the view model back to the base class.
     */
    override fun getViewModel(): EventViewModel {
        userViewModel = obtainViewModel(UserViewModel::class.java)
        userViewModel.getSignalList().observe(this, Observer {
            // A null or empty list hides the grid entirely; otherwise the grid is shown and the
            // items are appended to the adapter rather than replacing what it holds.
            if (it.isNullOrEmpty()) {
                signal_recycler_view.visibility = View.GONE
            } else {
                signal_recycler_view.visibility = View.VISIBLE
                signalAdapter?.addItems(it)
            }
        })
        // Runs after a successful updateProfile call: the returned user is persisted locally and
        // pushed to RcUserExtraSet before any navigation.
        userViewModel.getUpdateProfileResult().observe(this, Observer { paramsMessage ->
            UserManager.saveUser(paramsMessage.user)
            RcUserExtraSet.setUserInfo(paramsMessage.user!!)
            // Example: source "invite" opens MainActivity with tab_index 1, any other non-chat
            // source (including null) opens it with source "regist", and "chat" opens nothing.
            if (source == "chat") {
                // 从聊天进入时不跳转首页
            }else if (source == "invite") {
                startActivity(Intent(getContext(), MainActivity::class.java).putExtra("source", source).putExtra("tab_index", 1))
            }else {
                startActivity(Intent(getContext(), MainActivity::class.java).putExtra("source", "regist"))
            }
            // Posted on every branch, so even the chat path ends with this screen finishing
            // through profileFillOverEvent.
            EventBus.getDefault().post(ProfileFillOverEvent(0, null))

        })
        userViewModel.getError().observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
        })
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_fill3)
        EventBus.getDefault().register(this)
        source = intent.getStringExtra("source")
        initViews()
        // Runs after initViews, so the adapter already exists when the tag list can arrive.
        userViewModel.fetchTags("SIGN")
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so finish() is called from the UI thread whoever posts the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun profileFillOverEvent(event: ProfileFillOverEvent) {
        finish()
    }

    private fun initViews() {
        val userInfo = UserManager.getCurrentUser()
        nickname_text.text = userInfo?.nickname
        
        // The thumbnail request passes the same adapted size string twice, for example "100x100"
        // when adapt returns 100; the placeholder shows until loading completes.
        if (!userInfo?.avatarUrl.isNullOrBlank()) {
            val width = ScreenAdapter.adapt(100)
            val height = ScreenAdapter.adapt(100)
            Picasso.get().load(ImageUrlUtils.getThumbnailUrl(userInfo!!.avatarUrl()!!, "${width}x${height}", "${width}x${height}")).placeholder(R.drawable.avatar_placeholder).into(avatar_image)
        }
        
        val builder: StringBuilder
        
        // The icon follows sex, with sexLight 1 picking the light variant. Example: sex 2 with
        // sexLight 1 shows the girl light icon, and sex 2 with any other sexLight shows the plain
        // girl icon.
        when (userInfo?.sex) {
            1 -> {
                when (userInfo.sexLight) {
                    1 -> {
                        sex_image.setImageResource(R.drawable.icon_sex_boy_light)
                    }
                    2 -> {
                        sex_image.setImageResource(R.drawable.icon_sex_boy)
                    }
                    else -> {
                        sex_image.setImageResource(R.drawable.icon_sex_boy)
                    }
                }
            }
            2 -> {
                when (userInfo.sexLight) {
                    1 -> {
                        sex_image.setImageResource(R.drawable.icon_sex_girl_light)
                    }
                    2 -> {
                        sex_image.setImageResource(R.drawable.icon_sex_girl)
                    }
                    else -> {
                        sex_image.setImageResource(R.drawable.icon_sex_girl)
                    }
                }
            }
            3 -> {
                when (userInfo.sexLight) {
                    1 -> {
                        sex_image.setImageResource(R.drawable.icon_sex_other_light)
                    }
                    2 -> {
                        sex_image.setImageResource(R.drawable.icon_sex_other)
                    }
                    else -> {
                        sex_image.setImageResource(R.drawable.icon_sex_other)
                    }
                }
            }
            else -> {
                // Resource id 0 clears the image for unknown sex values or a missing user.
                sex_image.setImageResource(0)
            }
        }
        
        // Only love values 1 and 2 show an icon; anything else, including null, hides the view.
        when (userInfo?.love) {
            1 -> {
                love_image.visibility = View.VISIBLE
                love_image.setImageResource(R.drawable.icon_feeling_no)
            }
            2 -> {
                love_image.visibility = View.VISIBLE
                love_image.setImageResource(R.drawable.icon_feeling_yes)
            }
            else -> {
                love_image.visibility = View.GONE
            }
        }
       
        
        // Joins constellation and city with a middle dot only when both are present. Example:
        // "Leo" and "Paris" give "Leo · Paris", while city alone gives just "Paris".
        builder = StringBuilder("")
        if (!userInfo?.constellation.isNullOrBlank()) {
            builder.append(userInfo?.constellation.toString())
        }
        if (!userInfo?.city.isNullOrBlank()) {
            if (builder.isNotEmpty()) {
                builder.append(" · ")
            }
            builder.append(userInfo?.city.toString())
        }
        if (builder.isBlank()) {
            constellation_and_city_text.visibility = View.GONE
        } else {
            constellation_and_city_text.visibility = View.VISIBLE
            constellation_and_city_text.text = builder.toString()
        }
        
        if (userInfo?.profession.isNullOrBlank()) {
            profession_text.visibility = View.GONE
        }else {
            profession_text.visibility = View.VISIBLE
            profession_text.text = userInfo?.profession
        }
    

        signal_edit.filters = arrayOf(MaxLengthInputFilter(30))
        signal_edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Keeps the preview text and the button colour in step with the field: blank input
                // restores the placeholder and the gray background.
                if (s.isNullOrBlank()) {
                    signal_text.text = "发个信号"
                    next_step_button.setBackgroundResource(R.drawable.btn_bg_big_circle_gray)
                }else {
                    signal_text.text = s.toString()
                    next_step_button.setBackgroundResource(R.drawable.btn_bg_big_circle_violet)
                }
                
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        

        signal_recycler_view.layoutManager = GridLayoutManager(getContext(), 3)
        signal_recycler_view.addItemDecoration(GridSpacingItemDecoration(3, ScreenUtils.dp2px(15), false))
        signalAdapter = SignalAdapter(getContext(), object : SignalAdapter.OnSignalClickListener {
            override fun onSignalClicked(signal: String) {
                signal_text.text = signal
                // setText also fires the text watcher above, which sets the same preview text and
                // background again.
                signal_edit.setText(signal)
                next_step_button.setBackgroundResource(R.drawable.btn_bg_big_circle_violet)
            }
        })
        signal_recycler_view.adapter = signalAdapter


        just_so_text.setOnClickListener {
            CancelDialog.newInstance().show(supportFragmentManager, "cancel_dialog")
        }

        back_step_button.setOnClickListener {
            finish()
        }
        next_step_button.setOnClickListener {
            // Submission needs non-empty field text; the same text is then sent as the signature,
            // and the result comes back through the update-result observer.
            if (TextUtils.isEmpty(signal_edit.text)) {
                ToastUtils.showToast("信号内容不能为空")
            }else {
                userViewModel.updateProfile(
                    signature = signal_edit.text.toString()
                )
            }

        }
    }

}
