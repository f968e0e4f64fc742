/*
 * Lets the logged-in user pick a gender and a light state, and saves them through
 * ProfileViewModel. Two fields hold the choice: sex (1 man, 2 woman, 3 shadow, 0 unset) and
 * lightState (1 lit, 2 unlit, 0 unset), both first read from the launch intent. Each radio group's
 * listener updates its own field and redraws the icon to the right of the nickname from both
 * fields, taking the colour from sex and on or off from lightState. The OK menu item sends both
 * fields, the reset text sends zeros, and the activity closes when updateResult emits.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.util.DimenUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.User
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso

class GenderActivity: BaseActivity() {

    private lateinit var userViewModel: ProfileViewModel
    /**
     * Gender code sent as sex: 1, 2 or 3 from the radio buttons, or 0 when unset.
     */
    private var sex = 0
    /**
     * Light code sent as sexLight: 1 for lit, 2 for unlit, or 0 when unset.
     */
    private var lightState = 0

    /**
     * Any emission of updateResult closes the screen, so both the OK and reset paths end there
     * when the update succeeds. Errors keep the screen open and show a toast.
     */
    override fun getViewModel(): EventViewModel? {
        userViewModel = obtainViewModel(ProfileViewModel::class.java)
        userViewModel.updateResult.observe(this, Observer { msg ->
            finish()
        })
        userViewModel.errors.observe(this, Observer {
            ToastUtils.showToast(it.message.toString())
        })
        return userViewModel
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gender)
        findViewById<Toolbar>(R.id.tool_bar).title = "性别"
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            finish()
        }
        findViewById<Toolbar>(R.id.tool_bar).inflateMenu(R.menu.menu_ok)
        findViewById<Toolbar>(R.id.tool_bar).setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_ok) {
                // Sends the current field values, which are still the intent's values if no radio
                // button was changed.
                userViewModel.updateProfile(sex = sex, sexLight = lightState)
            }
            // Returning true marks every menu click as handled, including clicks on items other
            // than OK.
            true
        }
        val user: User? = LoginAccountPrefs.getUser()
        // Builds a WIDTHxHEIGHT size string for a 40dp square. For example, if dp(40) returns 120,
        // the spec is "120x120".
        val avatarSpec = DimenUtils.dp(40).toString() + "x" + DimenUtils.dp(40)
        // The !! throws when no user is stored or when avatarUrl() returns null.
        Picasso.get()
            .load(user?.avatarUrl()!!.buildThumbnailUrl(
                avatarSpec, avatarSpec
            ))
            .into(findViewById<CircleImageView>(R.id.avatar_image))
        findViewById<TextView>(R.id.nickname_text).text = user?.nickname
        findViewById<TextView>(R.id.sign_text).text = user?.sign
        // Both values must be set before the buttons are checked at the end of onCreate, because
        // each radio listener draws the icon using the other field.
        sex = intent.getIntExtra("sex", 0)
        lightState = intent.getIntExtra("sex_light", 0)
        // Choosing a gender sets sex and picks the green, red or black drawable. lightState 1
        // selects the lit version, and 2 or unset selects the unlit one.
        findViewById<RadioGroup>(R.id.gender_radio_group).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.man_radio_button -> {
                    sex = 1
                    when (lightState) {
                        1 -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_green_on_18, 0)
                        }
                        2 -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_green_off_18, 0)
                        }
                        else -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_green_off_18, 0)
                        }
                    }
                }
                R.id.woman_radio_button -> {
                    sex = 2
                    when (lightState) {
                        1 -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_red_on_18, 0)
                        }
                        2 -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_red_off_18, 0)
                        }
                        else -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_red_off_18, 0)
                        }
                    }
                }
                R.id.shadow_radio_button -> {
                    sex = 3
                    when (lightState) {
                        1 -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_black_on_18, 0)
                        }
                        2 -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_black_off_18, 0)
                        }
                        else -> {
                            findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.ic_light_black_off_18, 0)
                        }
                    }
                }
                else -> {}
            }
        }
        // Any checked id other than light_radio_button sets lightState to 2. With sex unset, the
        // black drawable is used, so lightState 1 with sex 0 shows the black lit icon.
        findViewById<RadioGroup>(R.id.light_radio_group).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.light_radio_button) {
                lightState = 1
                when (sex) {
                    1 -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_green_on_18, 0)
                    }
                    2 -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_red_on_18, 0)
                    }
                    3 -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_black_on_18, 0)
                    }
                    else -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_black_on_18, 0)
                    }
                }
            } else {
                lightState = 2
                when (sex) {
                    1 -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_green_off_18, 0)
                    }
                    2 -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_red_off_18, 0)
                    }
                    3 -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_black_off_18, 0)
                    }
                    else -> {
                        findViewById<TextView>(R.id.nickname_text).setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_light_black_off_18, 0)
                    }
                }
            }
        }
        // Checking a button here fires the listeners set above, which draws the first icon. When
        // both codes are 0, nothing is checked and the nickname gets no icon.
        when (sex) {
            1 -> findViewById<RadioButton>(R.id.man_radio_button).isChecked = true
            2 -> findViewById<RadioButton>(R.id.woman_radio_button).isChecked = true
            3 -> findViewById<RadioButton>(R.id.shadow_radio_button).isChecked = true
            else -> {}
        }
        // For sex 2 and sexLight 1, both listeners draw the red lit icon, because each reads the
        // other field already taken from the intent.
        when (lightState) {
            1 -> findViewById<RadioButton>(R.id.light_radio_button).isChecked = true
            2 -> findViewById<RadioButton>(R.id.unlight_radio_button).isChecked = true
            else -> {}
        }
        // Sends zeros for both codes without changing the local fields or the radio buttons; the
        // screen then closes when updateResult emits.
        findViewById<TextView>(R.id.reset_text).setOnClickListener {
            userViewModel.updateProfile(sex = 0, sexLight = 0)
        }
    }
}
