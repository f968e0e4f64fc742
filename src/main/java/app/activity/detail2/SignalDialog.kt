/*
 * Shows a dialog where the user picks one of the server-supplied signature options or types their
 * own, previews it, and publishes it through ProfileViewModel. The starting signal comes in
 * through the fragment arguments and is copied into `signal` in onCreate. The radio listener, the
 * text watchers and the option loader all write to `signal`, and updateSignalViews redraws from
 * it. onViewCreated attaches the listeners and only then asks for the options. The observers
 * registered in getViewModel build the radio buttons and handle the publish result.
 * `userViewModel` is set only in getViewModel, so that call must come before onViewCreated.
 */
package app.activity.detail2

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Msg
import de.hdodenhof.circleimageview.CircleImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import app.common.arch.mvvm.ApiException
import app.base.BaseSupportFragment
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.event.UpdateProfileEvent
import app.util.ChineseLengthFilter
import app.util.DimenUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ProfileViewModel

class SignalDialog : BaseSupportFragment() {

    companion object {

        /**
         * Stores the starting signal, which may be null, under the "signal" key that onCreate
         * reads back.
         */
        fun newInstance(signal: String?): SignalDialog {
            val args = Bundle()
            args.putString("signal", signal)
            val fragment = SignalDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Lateinit and assigned only in getViewModel, so any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userViewModel:ProfileViewModel

    /**
     * Creates the view model, registers its three observers with this fragment as lifecycle owner,
     * and hands the view model back to the base class.
     */
    override fun getViewModel(): EventViewModel? {
        userViewModel = getViewModel(ProfileViewModel::class.java)

        userViewModel.getFieldNames().observe(this, object : Observer<List<String>?> {
            override fun onChanged(list: List<String>?) {
                if (list == null || list.isNullOrEmpty()) {
                    requireView().findViewById<RadioGroup>(R.id.radio_group).visibility = View.GONE
                } else {
                    requireView().findViewById<RadioGroup>(R.id.radio_group).visibility = View.VISIBLE
                    // New names are appended to `options`, and the loop below walks the whole
                    // list, so a radio id is its position in `options`.
                    options.addAll(list)
                    for ((index, op) in options.withIndex()) {

                        // The inflated root is cast to RadioButton, so book_pref_checkbox must
                        // have a RadioButton at its root or the cast throws.
                        val radio =
                            LayoutInflater.from(getContext2()).inflate(R.layout.book_pref_checkbox, null)

                        val radioButton = (radio as RadioButton)
                        radioButton.width = DimenUtils.width()
                        radioButton.height = DimenUtils.dp(50)
                        // the button id is the option's index, read back by the checked-change listener
                        radioButton.id = index
                        radioButton.text = op

                        if (signal != null) {

                            radioButton.isChecked = signal == op
                        }
                        requireView().findViewById<RadioGroup>(R.id.radio_group).addView(radio)
                    }
                    // Picks the starting selection. A blank signal checks the custom radio. A
                    // signal found in the list is checked by index: options ["a","b"] with signal
                    // "b" gives check(1). Any other signal checks the custom radio and goes into
                    // the edit box, which fires the text watchers.
                    if (signal.isNullOrBlank()) {
                        requireView().findViewById<RadioButton>(R.id.custom_radio).isChecked = true

                    } else {
                        if (options.contains(signal)) {
                            val index = options.indexOf(signal)
                            requireView().findViewById<RadioGroup>(R.id.radio_group).check(index)
                        } else {
                            requireView().findViewById<RadioButton>(R.id.custom_radio).isChecked = true
                            requireView().findViewById<EditText>(R.id.edit_text).setText(signal)
                        }
                    }
                }
            }
        })
        // Runs on a successful update. The Msg value is not read. The signal held at that moment
        // is written into the stored user, other screens are told through UpdateProfileEvent, and
        // the dialog closes.
        userViewModel.getUpdateResult().observe(this, object : Observer<Msg> {
            override fun onChanged(msg: Msg?) {
                ToastUtils.showToast("信号修改成功 \n你更酷了")
                val user = LoginAccountPrefs.getUser()
                user?.sign = signal
                LoginAccountPrefs.setUser(user)
                EventBus.getDefault().post(UpdateProfileEvent(0, ""))
                dismiss()
            }
        })
        userViewModel.getErrors().observe(this, ErrorObserver)

        return userViewModel
    }

    /**
     * The `!!` means a null exception emission throws a NullPointerException instead of showing a
     * toast.
     */
    object ErrorObserver : Observer<ApiException> {
        override fun onChanged(exception: ApiException?) {
            ToastUtils.showToast(exception!!.message.toString())
        }
    }

    /**
     * If there are no arguments, `signal` stays null, which every blank check treats like an empty
     * signal.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            signal = requireArguments().getString("signal")
        }
    }

    private val options: MutableList<String> = ArrayList()
    /**
     * Holds the text to publish. It is set from the arguments, the chosen option or the typed
     * text, and becomes "" when the edit box is emptied.
     */
    private var signal:String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The back button closes the dialog, but a tap outside it does not.
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)

        // The `!!` throws if the fragment is used without a dialog.
        val window = dialog?.window!!
        val v = window.findViewById<View>(android.R.id.content)
        // The content view is passed only for layout parameters. The view is not attached here
        // because the fragment returns it.
        val view = inflater.inflate(
            R.layout.signal_dialog,
            v as ViewGroup, false
        )
        // A transparent window lets the layout's own background show. The window gets a fixed size
        // of DimenUtils.dp(325) by DimenUtils.dp(530).
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(DimenUtils.dp(325), DimenUtils.dp(530))

        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val user = LoginAccountPrefs.getUser()

        // The avatar loads only for a non-blank URL. The size string repeats one value, so if
        // dp(40) returned 120 it would be "120x120".
        if (user?.avatarUrl.isNullOrBlank() == false) {
            val size = DimenUtils.dp(40).toString() + "x" + DimenUtils.dp(40)
            val request = Picasso.get().load(
                user?.avatarUrl()!!.buildThumbnailUrl(
                    size,
                    size
                )
            )
            request.placeholder(R.drawable.ico_default_avatar)
            request.error(R.drawable.ico_default_avatar)
            request.into(requireView().findViewById<CircleImageView>(R.id.avatar_image))
        }
        requireView().findViewById<TextView>(R.id.nickname_text).text = user?.nickname

        // Draws the starting state from the argument before any listener or option exists.
        updateSignalViews()
        requireView().findViewById<EditText>(R.id.edit_text).filters =
            arrayOf(ChineseLengthFilter(20))
        requireView().findViewById<EditText>(R.id.edit_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty text gives a blank signal, so the preview hides and the buttons go back to
                // their first-time labels.
                signal = if (TextUtils.isEmpty(s)) "" else s.toString()
                updateSignalViews()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Clearing the group check fires the checked-change listener with -1, which keeps this
        // radio checked.
        requireView().findViewById<RadioButton>(R.id.custom_radio).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<RadioGroup>(R.id.radio_group).clearCheck()
            }
        })

        requireView().findViewById<RadioGroup>(R.id.radio_group).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                Logger.d(checkedId)
                // The text is cleared first because that fires the first watcher, which sets
                // `signal` to "". The option assigned below then wins. With -1, `signal` stays "".
                requireView().findViewById<EditText>(R.id.edit_text).setText("")
                if (checkedId == -1) {
                    requireView().findViewById<RadioButton>(R.id.custom_radio).isChecked = true
                } else {
                    requireView().findViewById<RadioButton>(R.id.custom_radio).isChecked = false
                    signal = options[checkedId]
                    Logger.d(signal)
                }
                updateSignalViews()
            }
        })

        // Watchers run in the order they were added, so this one runs after updateSignalViews. It
        // overwrites the quoted preview with the bare typed text. Empty text is skipped.
        requireView().findViewById<EditText>(R.id.edit_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!TextUtils.isEmpty(s)) {
                    requireView().findViewById<TextView>(R.id.sign_text).text = s.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        requireView().findViewById<TextView>(R.id.cancel_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Asks for confirmation. The negative button only closes the prompt, and the
                // positive button closes this dialog too.
                val builder = AlertDialog.Builder(requireActivity())

                builder.setTitle("真的不发布信号吗？")
                builder.setMessage("发布信号会更容易\n被志同道合的小伙伴发现哦")

                builder.setNegativeButton("发") { dialog, which -> }
                builder.setPositiveButton("不发", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dismiss()
                    }
                })

                val dialog = builder.create()
                dialog.show()
            }
        })

        requireView().findViewById<TextView>(R.id.publish_signal_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // A blank signal never reaches the server. Success is handled by the update-result
                // observer and failure by ErrorObserver.
                if (signal.isNullOrBlank()) {
                    ToastUtils.showToast("信号内容不能为空")
                } else {
                    userViewModel.updateProfile(sign = signal)
                }
            }
        })

        // Options load after all listeners are attached. The observer's check(index) then goes
        // through the checked-change listener, which sets `signal` to the chosen option.
        userViewModel.loadFieldNames("SIGN")
    }

    /**
     * Switches between the first-publish and update states. A blank signal hides the preview, and
     * any other signal shows it in quotes, so "hi" is shown as “hi” with the update labels.
     */
    fun updateSignalViews() {
        if (signal.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.sign_text).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.publish_signal_text).text = "发布信号"
            requireView().findViewById<TextView>(R.id.cancel_text).text = "暂时不发"
        } else {
            requireView().findViewById<TextView>(R.id.sign_text).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.sign_text).text = "“" + signal + "”"
            requireView().findViewById<TextView>(R.id.publish_signal_text).text = "更新信号"
            requireView().findViewById<TextView>(R.id.cancel_text).text = "暂不更新"
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
