/*
 * Lets the logged-in user set an emotional status, stored as love, and saves it through
 * ProfileViewModel.updateProfile. The starting value comes from the "love" intent extra and checks
 * the matching radio button. The radio group listener keeps loveState and the nickname's end icon
 * in step. The edit item saves loveState and the reset text saves 0. Either success closes the
 * screen, and errors are shown as toasts. The header shows the stored user's avatar, nickname and
 * sign.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.util.DimenUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class EmotionActivity: BaseActivity() {
    private lateinit var userViewModel: ProfileViewModel
    /**
     * 1 and 2 match the two radio buttons; 0 means neither is set and is also the value reset
     * sends.
     */
    private var loveState: Int = 0

    @Override
    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        // Runs for both the edit save and the reset, and closes the screen without a toast.
        userViewModel.updateResult.observe(this) {
            finish()  // 更新成功，结束该activity
        }
        userViewModel.errors.observe(this, EmotionErrorObserver)

        return userViewModel
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emotion)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle("情感状态")
        toolbar.setNavigationOnClickListener {
            finish();
        }
        toolbar.inflateMenu(R.menu.profile_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.edit_menu -> {
                    userViewModel.updateProfile(love = loveState)
                }
            }
            // Returns true, so every menu click is reported as handled.
            true
        }

        val user = LoginAccountPrefs.getUser()
        // Gives a "<w>x<h>" string with both sides from DimenUtils.sizeString(40), used for both
        // thumbnail dimensions.
        val size = "${DimenUtils.sizeString(40)}x${DimenUtils.sizeString(40)}"
        Picasso.get()
            .load(buildThumbnailUrl(user?.avatarUrl()!!, size, size))
            .into(findViewById<CircleImageView>(R.id.avatar_image))

        val nicknameText = findViewById<TextView>(R.id.nickname_text)
        nicknameText.setText(user?.nickname)

        val signText = findViewById<TextView>(R.id.sign_text)
        signText.setText(user?.sign)

        // Defaults to 0 when the extra is missing, which leaves both radio buttons unchecked.
        loveState = intent.getIntExtra("love", 0)
        var radioGroup = findViewById<RadioGroup>(R.id.radio_group)
        // Any id other than the single button sets 2, including -1 if the group is ever cleared.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.single_radio_button) {
                loveState = 1
                val nicknameText = findViewById<TextView>(R.id.nickname_text)
                nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_comic_male, 0)
            } else {
                loveState = 2
                val nicknameText = findViewById<TextView>(R.id.nickname_text)
                nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_comic_female, 0)
            }
        }
        // The listener is registered first, so this setChecked also runs it and sets the icon for
        // the starting value.
        if (loveState == 1) {
            val singleRadioButton = findViewById<RadioButton>(R.id.single_radio_button)
            singleRadioButton.setChecked(true)
        } else if (loveState == 2) {
            val unsingleRadioButton = findViewById<RadioButton>(R.id.unsingle_radio_button)
            unsingleRadioButton.setChecked(true)
        }

        val resetText = findViewById<TextView>(R.id.reset_text)
        resetText.setOnClickListener {
            // Sends 0 directly and leaves loveState and the radio buttons as they are; on success
            // the screen closes anyway.
            userViewModel.updateProfile(love = 0)
        }
    }

    private object EmotionErrorObserver: Observer<ApiException> {
        @Override
        override fun onChanged(t: ApiException?) {
            // t!! throws on a null emission; a null message is shown as "null".
            ToastUtils.showToast(t!!.message.toString())
        }
    }
}
