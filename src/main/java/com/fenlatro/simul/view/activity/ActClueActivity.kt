/*
 * Collects an activity name, an http(s) link, or both, before moving on to a second-step screen.
 * onCreate inflates the binding and fetches the clipboard service, then initViews wires the
 * buttons and two text watchers. Those watchers enable the next button (alpha 1) or disable it
 * (alpha 0.4) according to both fields. The paste button copies the first clipboard item into the
 * link field, and the next button forwards both texts to ActClueNextActivity for a result. When
 * that screen returns RESULT_OK, this screen closes too.
 */
package com.fenlatro.simul.view.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import com.fenlatro.simul.databinding.ActivityActClueBinding
import app.util.StatusBarHelper
import app.util.ToastUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity

// 活动线索
class ActClueActivity : BaseActivity() {

    /**
     * Assigned in onCreate before initViews; reading it earlier throws because it is lateinit.
     */
    lateinit var binding: ActivityActClueBinding

    private var clipboardManager: ClipboardManager? = null
    /**
     * Holds the clip from the most recent paste and is only read within onPasteClick.
     */
    private var clipData: ClipData? = null

    fun initViews() {
        binding.backButton.setOnClickListener {
            onBackClick(it)
        }

        binding.nextButton.setOnClickListener {
            onNextClick(it)
        }

        binding.pasteButton.setOnClickListener {
            onPasteClick(it)
        }

        binding.nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrBlank()){
                    if (TextUtils.isEmpty(binding.linkInput.text)){
                        binding.nextButton.isEnabled = false
                        binding.nextButton.alpha = 0.4f
                    }
                }else if (binding.linkInput.text.isNullOrBlank() || binding.linkInput.text.startsWith("http://", true) || binding.linkInput.text.startsWith("https://", true)){
                    binding.nextButton.isEnabled = true
                    binding.nextButton.alpha = 1f
                }
            }
        })

        binding.linkInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // An emptied link leaves the name to decide; for example, name "Run" with an empty
                // link enables the button.
                if (s.isNullOrBlank()){
                    if (TextUtils.isEmpty(binding.nameInput.text)){
                        binding.nextButton.isEnabled = false
                        binding.nextButton.alpha = 0.4f
                    }else{
                        binding.nextButton.isEnabled = true
                        binding.nextButton.alpha = 1f
                    }
                }else{
                    if (!s.startsWith("http://", true) && !s.startsWith("https://", true)){
                        ToastUtils.showToast("请粘贴正确的链接噢～")
                        binding.linkInput.setTextColor(Color.WHITE)
                        binding.nextButton.isEnabled = false
                        binding.nextButton.alpha = 0.4f
                    }else{
                        binding.linkInput.setTextColor(ContextCompat.getColor(getContext(), R.color.color_deb0ed))
                        binding.nextButton.isEnabled = true
                        binding.nextButton.alpha = 1f
                    }
                }
            }
        })

        binding.clearButton.setOnClickListener {
            onClearClick(it)
        }
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onNextClick(v: View) {
        // Proceeds when at least one field is non-empty; whitespace-only text counts as filled
        // because TextUtils.isEmpty checks length only.
        if (TextUtils.isEmpty(binding.nameInput.text) && TextUtils.isEmpty(binding.linkInput.text)){
            ToastUtils.showToast("活动名称或活动链接至少填一项哦～")
            return
        }

        val intent = Intent(this, ActClueNextActivity::class.java)
        intent.putExtra("act_name", binding.nameInput.text.toString())
        intent.putExtra("act_link", binding.linkInput.text.toString())
        // onActivityResult does not check request code 256 and reacts to the result code alone.
        startActivityForResult(intent, 256)
    }

    private fun onPasteClick(v: View) {
        // The clip is read at tap time, so it reflects whatever was copied last; a null manager or
        // clip lands in the empty branch.
        clipData = clipboardManager?.primaryClip
        if ((clipData?.itemCount ?: 0) > 0){
            if (clipData?.getItemAt(0)?.text.isNullOrBlank()){
                ToastUtils.showToast("剪切板内容为空")
            }else{
                // Setting the text fires the link watcher, which validates the pasted value and
                // updates the next button.
                binding.linkInput.setText(clipData?.getItemAt(0)?.text)
                binding.clearButton.visibility = View.VISIBLE
            }
        }else{
            ToastUtils.showToast("剪切板内容为空，先去复制活动链接地址吧！")
        }
    }

    private fun onClearClick(v: View) {
        // Clearing also fires the link watcher, whose empty branch recomputes the button from the
        // name field.
        binding.linkInput.setText("")
        binding.clearButton.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result closes this screen as well, whatever the request code.
        if (resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActClueBinding.inflate(layoutInflater)
        setContentView(binding.root)
        StatusBarHelper.setLightStatusBar(false, window)

        // Fetched before initViews() so the paste handler has a manager once listeners are wired.
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // initViews dereferences the binding's views, so it must run after the binding is
        // assigned.
        initViews()
    }
}
