/*
 * Shows the second profile-completion step. It reads the cached user, draws the nickname, avatar,
 * gender, relationship, constellation/city, profession and birthday rows, and links each row to a
 * picker page or dialog. City and birthday edits go through UserViewModel, whose profile LiveData
 * save the returned user to UserManager and call refreshUserInfo again. refreshUserInfo also
 * reruns in onRestart, so changes made on the gender, emotion and profession pages appear on
 * return. The "source" extra is forwarded to step three, and a ProfileFillOverEvent on the
 * EventBus finishes this screen, which is why the register in onCreate is paired with the
 * unregister in onDestroy.
 */
package com.fenlatro.simul.view.signin

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.City
import com.fenlatro.simul.model.User
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.view.city.SelectCityActivity
import com.fenlatro.simul.view.main.profile.EmotionActivity
import com.fenlatro.simul.view.main.profile.GenderActivity
import com.fenlatro.simul.view.main.profile.ProfessionActivity
import com.squareup.picasso.Picasso

import com.orhanobut.logger.Logger
import app.storage.UserManager
import app.core.viewmodel.EventViewModel
import app.event.ProfileFillOverEvent
import app.util.ScreenAdapter
import app.util.DateUtils
import app.util.ImageUrlUtils
import app.util.ToastUtils
import app.viewmodel.UserViewModel

import java.text.SimpleDateFormat
import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileFill2Activity : BaseActivity() {

    /**
     * Assigned only in getViewModel; onActivityResult and the date picker callback read it, and a
     * lateinit read before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var userViewModel: UserViewModel

    /**
     * Null when the launching intent has no "source" extra; passed through unchanged to
     * ProfileFill3Activity.
     */
    var source: String? = null

    /**
     * Creates the view model and registers three observers bound to this activity's lifecycle,
     * then hands the same instance back to the base class.
     */
    override fun getViewModel(): EventViewModel {
        userViewModel = obtainViewModel(UserViewModel::class.java)

        // The saved user becomes what UserManager.currentUser() returns in refreshUserInfo; the !!
        // requires the response to carry a user before it reaches RcUserExtraSet.
        userViewModel.userProfileLiveData().observe(this, {
            UserManager.saveUser(it.user)
            RcUserExtraSet.setUserInfo(it.user!!)
            refreshUserInfo()
        })

        // Handled exactly like the previous response, so either path ends in the same save and
        // redraw.
        userViewModel.profileMsgLiveData().observe(this, {
            UserManager.saveUser(it.user)
            RcUserExtraSet.setUserInfo(it.user!!)
            refreshUserInfo()
        })

        // Errors only show a toast; the rows keep their current values.
        userViewModel.errorLiveData().observe(this, {
            ToastUtils.showToast(it.message.toString())
        })

        return userViewModel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers return other result codes and are ignored.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // 256 is the request code passed in openCitySelect; a result without a "city"
                // parcelable is skipped, and only the city name is sent, with the redraw arriving
                // later through the observers.
                256 -> {
                    data?.getParcelableExtra<City>("city")?.let {
                        Logger.d(it)
                        userViewModel.updateProfile(city = it.name)
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_fill_2)

        // Needed so profileFillOverEvent can close this step when the fill flow ends.
        EventBus.getDefault().register(this)

        source = intent.getStringExtra("source")

        // First draw uses the cached user only; nothing waits for the network.
        refreshUserInfo()

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs when coming back from GenderActivity, EmotionActivity or ProfessionActivity, which are
     * started without a result callback, so redrawing is how their stored changes show up here.
     */
    override fun onRestart() {
        super.onRestart()
        refreshUserInfo()
    }

    /**
     * Delivered on the main thread; finishing removes this step from the back stack once the flow
     * is over.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun profileFillOverEvent(event: ProfileFillOverEvent) {

        finish()
    }


    /**
     * Rebuilds every row from UserManager.currentUser() and reattaches all click listeners; each
     * call replaces the previous listeners, so repeated calls leave one per view. A null user
     * gives an empty nickname, the default avatar and placeholder rows.
     */
    fun refreshUserInfo() {
        val currentUser = UserManager.currentUser()

        //头像 昵称
        findViewById<AppCompatTextView>(R.id.nickname_text).text = currentUser?.nickname

        // The blank check is what guards the !! on the avatar URL below.
        if (!currentUser?.avatarUrl.isNullOrBlank()) {
            // Both sides come from ScreenAdapter.scale(100); if that returned 150 the string would
            // be "150x150".
            val size200x200 = "${ScreenAdapter.scale(100)}x${ScreenAdapter.scale(100)}"
            Picasso.get().load(ImageUrlUtils.resize(currentUser?.avatarUrl()!!, size200x200, size200x200))
                .placeholder(R.drawable.lu_avatar_default)
                .into(findViewById<RoundedImageView>(R.id.avatar_image))
        } else {
            // Set explicitly so a redraw after the URL becomes blank does not keep the earlier
            // picture.
            findViewById<RoundedImageView>(R.id.avatar_image).setImageResource(R.drawable.lu_avatar_default)
        }


        //性别  他  她  ta
        when (currentUser?.sex) {
            //他
            1 -> {
                // Inside this branch sex is 1, so currentUser is smart-cast non-null; sexLight 1
                // has its own icon, while 2 and any other value share one.
                when (currentUser.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_boy_straight)
                        val boy = ImageSpan(this, R.drawable.iv_boy_straight)
                        val text = SpannableString("请选择")
                        // The span covers characters 0 to 3, the whole placeholder string, so the
                        // icon is drawn in place of the text.
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_boy)
                        val boy = ImageSpan(this, R.drawable.iv_boy)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_boy)
                        val boy = ImageSpan(this, R.drawable.iv_boy)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                }
            }

            //她
            2 -> {
                // For example, sex 2 with sexLight 1 shows iv_lgbt_ladyfriend in both the image
                // and the text, while sexLight 2 or unset shows iv_girl.
                when (currentUser.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_lgbt_ladyfriend)
                        val boy = ImageSpan(this, R.drawable.iv_lgbt_ladyfriend)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_girl)
                        val boy = ImageSpan(this, R.drawable.iv_girl)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_girl)
                        val boy = ImageSpan(this, R.drawable.iv_girl)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                }
            }
            //ta
            3 -> {
                // Same pattern for sex 3: sexLight 1 picks iv_lgbt_same, anything else iv_lgbt.
                when (currentUser.sexLight) {
                    1 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_lgbt_same)
                        val boy = ImageSpan(this, R.drawable.iv_lgbt_same)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_lgbt)
                        val boy = ImageSpan(this, R.drawable.iv_lgbt)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                    else -> {
                        findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.iv_lgbt)
                        val boy = ImageSpan(this, R.drawable.iv_lgbt)
                        val text = SpannableString("请选择")
                        text.setSpan(boy, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.sex_text).text = text
                    }
                }
            }
            else -> {
                // Null or unknown sex shows the plain placeholder, and resource 0 clears the
                // image.
                findViewById<TextView>(R.id.sex_text).text = "请选择"
                findViewById<ImageView>(R.id.sex_image).setImageResource(0)
            }
        }


        // These defaults matter only in the else branch, where the love image is hidden with GONE.
        var topImage = R.drawable.iv_love_prevent
        var loveImageVisibility = View.GONE
        //感情
        when (currentUser?.love) {
            // Values 1 and 2 differ only in the drawable; both show the love image and embed that
            // drawable over the placeholder text.
            1 -> {
                loveImageVisibility = View.VISIBLE
                topImage = R.drawable.iv_love_have
                findViewById<ImageView>(R.id.love_image).visibility = loveImageVisibility
                findViewById<ImageView>(R.id.love_image).setImageResource(topImage)
                val have = ImageSpan(this, topImage)
                val text = SpannableString("请选择")
                text.setSpan(have, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.love_text).text = text

            }
            2 -> {
                loveImageVisibility = View.VISIBLE
                topImage = R.drawable.iv_love_prevent
                findViewById<ImageView>(R.id.love_image).visibility = loveImageVisibility
                findViewById<ImageView>(R.id.love_image).setImageResource(topImage)
                val have = ImageSpan(this, topImage)
                val text = SpannableString("请选择")
                text.setSpan(have, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.love_text).text = text
            }
            //其他
            else -> {
                findViewById<ImageView>(R.id.love_image).visibility = loveImageVisibility
                val right = R.drawable.iv_left_expand
                // The right-hand arrow drawable is set only in this branch; branches 1 and 2 leave
                // compound drawables untouched.
                findViewById<TextView>(R.id.love_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, right, 0)
                findViewById<TextView>(R.id.love_text).text = "请选择"
            }
        }


        //星座 城市
        val stringBuilder = StringBuilder("")

        // Builds "constellation · city": "Leo" and "Paris" give "Leo · Paris", city alone gives
        // "Paris", constellation alone gives "Leo".
        if (!currentUser?.constellation.isNullOrBlank()) {
            stringBuilder.append(currentUser?.constellation)
        }

        if (!currentUser?.city.isNullOrBlank()) {
            // The separator is added only when a constellation already precedes the city.
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append(" ")
                stringBuilder.append("·")
                stringBuilder.append(" ")
            }
            stringBuilder.append(currentUser?.city)
        }

        // When both are blank the view is not written, so it keeps its layout text or its last
        // value.
        if (stringBuilder.isNotBlank()) {
            findViewById<TextView>(R.id.constellation_and_city_text).text = stringBuilder.toString()
        }

        //职业

            if(currentUser?.profession.isNullOrBlank()){
                // Only profession_text1 gets the placeholder; profession_text is written only when
                // a profession exists.
                findViewById<TextView>(R.id.profession_text1).text = "请选择"
            }else{
                findViewById<TextView>(R.id.profession_text).text = currentUser?.profession
                findViewById<TextView>(R.id.profession_text1).text = currentUser?.profession
            }


        //生日
        if (currentUser?.birthDate != null) {
            // currentUser is smart-cast here; the "MM.dd" pattern shows month and day only.
            findViewById<TextView>(R.id.birthday_text).text = DateUtils.format(currentUser.birthDate, "MM.dd")
        } else {
            findViewById<TextView>(R.id.birthday_text).text = "请选择"
        }
        //选择
        findViewById<TextView>(R.id.sex_text).setOnClickListener { openGenderPage(it, currentUser) }
        // The lambdas capture the user read during this refresh, and the pages receive its values
        // as extras.
        findViewById<TextView>(R.id.love_text).setOnClickListener{ openEmotionPage(it, currentUser) }
        findViewById<TextView>(R.id.birthday_text).setOnClickListener { showBirthdayPicker(it) }

        // Shows the raw city, so a null city leaves the view empty.
        findViewById<TextView>(R.id.city_text).text = currentUser?.city
        findViewById<TextView>(R.id.city_text).setOnClickListener { openCitySelect(it) }
        findViewById<TextView>(R.id.profession_text1).setOnClickListener { openProfessionPage(it, currentUser) }

        findViewById<TextView>(R.id.just_so_text).setOnClickListener { showCancelDialog(it) }
        findViewById<Button>(R.id.back_step_button).setOnClickListener { onBackButtonClick(it) }


        // Only additionalInfo exactly 0 disables Next, giving the home background and a no-op
        // listener; a null user, a null profileSupplement or any other value makes null == 0
        // false, so the button turns red and opens step three.
        if (currentUser?.profileSupplement?.additionalInfo == 0) {
            findViewById<Button>(R.id.next_step_button).setBackgroundResource(R.drawable.button_home_background)
            findViewById<Button>(R.id.next_step_button).setOnClickListener { doNoting(it) }
        } else {
            findViewById<Button>(R.id.next_step_button).setBackgroundResource(R.drawable.button_red_background)
            findViewById<Button>(R.id.next_step_button).setOnClickListener { openProfileFill3(it) }
        }


    }

    //城市选择
    private fun openCitySelect(view: View) {

        // 256 must match the branch in onActivityResult for the picked city to be saved.
        startActivityForResult(Intent(this, SelectCityActivity::class.java), 256)
    }

    private fun openGenderPage(view: View, currentUser: User?) {
        // No result is expected; whatever GenderActivity stores is picked up by the redraw in
        // onRestart.
        startActivity(Intent(this, GenderActivity::class.java)
                .putExtra("sex", currentUser?.sex)
                .putExtra("sex_light", currentUser?.sexLight))
    }

    private fun openEmotionPage(view: View, currentUser: User?) {
        startActivity(Intent(this, EmotionActivity::class.java)
            .putExtra("love", currentUser?.love)
        )
    }

    //展示数据更改框
    fun showDatePicker(calendar: Calendar) {
        // Calendar.MONTH is zero-based, which is what DatePickerDialog takes, so the month needs
        // no adjustment here.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DATE)
        // Theme 0 is passed, and the lambda's year parameter shadows the outer one; picking 5
        // March 2000 yields monthOfYear 2 and the text "2000-3-5".
        DatePickerDialog(getContext(), 0, { _, year, monthOfYear, dayOfMonth ->

                var dateText = "${year}-${monthOfYear + 1}-${dayOfMonth}"
                Logger.d(dateText)
                // The "yyyy-MM-dd" parser also accepts single-digit fields such as "3" and "5".
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                val date = simpleDateFormat.parse(dateText)
                Logger.d(date)
                // The constellation comes from the millisecond timestamp and is sent with
                // birthDate in one updateProfile call; the row updates when an observer fires.
                val cons = DateUtils.constellation(date.time)
                Logger.d("根据你的生日，发现你是：${cons}")
                ToastUtils.showToast("根据你的生日，发现你是：${cons}")
                userViewModel.updateProfile(birthDate = date.time, constellation = cons)


        }, year, month, day).show()
        // Runs as soon as show() returns, so this toast appears while the dialog is still open,
        // before any date is picked.
        ToastUtils.showToast("我们不会展示你的年龄，\n请尽可能KEEP REAL哦～")
    }


    /**
     * Listener for the disabled Next button; clicks do nothing.
     */
    private fun doNoting(view: View) {

    }

    private fun showBirthdayPicker(view: View) {
        // The picker always opens on today's date, not on the stored birthday.
        val calendar = Calendar.getInstance()
        showDatePicker(calendar)
    }

    //职业
    private fun openProfessionPage(view: View, currentUser: User?) {
        startActivity(Intent(this, ProfessionActivity::class.java)
                .putExtra("profession", currentUser?.profession))
    }

    private fun showCancelDialog(view: View) {
        // Opens CancelDialog through the fragment manager under the tag "cancel_dialog".
        CancelDialog.newInstance().show(supportFragmentManager, "cancel_dialog")
    }

    //返回
    private fun onBackButtonClick(view: View) {
        // Finishes only this step; the earlier step stays in the back stack.
        finish()
    }

    //下一步
    private fun openProfileFill3(view: View) {
        // Forwards source; this activity stays open underneath until back is pressed or
        // ProfileFillOverEvent arrives.
        startActivity(Intent(this, ProfileFill3Activity::class.java).putExtra("source", source))
    }

}
