/*
 * Shows a comment input as a full-width dialog fragment anchored to the bottom of the screen and
 * passes the entered text to a listener on send. onCreateDialog builds the window and wires the
 * length-limiting text watcher and the send button; onSendClicked rejects empty text, hands the
 * text to the listener, clears the field and dismisses. Dismissal runs through onDismiss, which
 * hides the soft keyboard from the activity's window after a 200 ms delay.
 */
package app.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fenlatro.simul.R;

public class CommentDialog extends DialogFragment {

    public EditText inputView;
    public Dialog dialog;
    /**
     * Default hint, kept when the no-argument constructor runs; the two-argument constructor
     * replaces it, even with null.
     */
    public String hintText = "发表评论";
    public OnCommentSubmitListener submitListener;

    public CommentDialog(String hint, OnCommentSubmitListener listener) {
        super();
        this.hintText = hint;
        this.submitListener = listener;
    }

    /**
     * The framework recreates a fragment through its no-argument constructor, so a recreated
     * dialog has the default hint and no listener.
     */
    public CommentDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = View.inflate(getActivity(), R.layout.dialog_comment, null);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialog.getWindow();
        // The window is aligned to the bottom at full width, with the area behind it dimmed by
        // half; FLAG_DIM_BEHIND makes dimAmount take effect.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        inputView = rootView.findViewById(R.id.input_view);
        inputView.setHint(hintText);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // cut overly long input
                if (!TextUtils.isEmpty(s) && s.length() > 500) {
                    // Example: 501 characters are cut to the first 499, while a 500-character text
                    // is left alone. setText fires this watcher again, but the shorter text no
                    // longer passes the check, so the cycle stops there.
                    inputView.setText(s.subSequence(0, 499), TextView.BufferType.NORMAL);
                }
            }
        });
        Button sendBtn = rootView.findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(v -> onSendClicked(v));
        // Requesting focus here lets the input take focus as soon as the dialog shows.
        inputView.setFocusable(true);
        inputView.setFocusableInTouchMode(true);
        inputView.requestFocus();

        return dialog;
    }

    private void onSendClicked(View v) {
        // Only empty text is rejected with a toast; text of spaces only is not empty and goes
        // through.
        if (TextUtils.isEmpty(inputView.getText().toString())) {
            Toast.makeText(getActivity(), "评论不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // submitListener is set only by the two-argument constructor, so it may be null here.
        if (submitListener != null) {
            submitListener.onCommentSubmitted(inputView.getText().toString());
        }
        // Cleared only after the listener has read the text, so this order matters; dismiss then
        // leads to onDismiss.
        inputView.getText().clear();
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogDismissed(dialog);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // The no-argument Handler posts to the looper of the current thread, the main thread
        // during dismissal.
        Handler handler = new Handler();
        // The activity is read now: by the time the delay ends the fragment is removed and detached.
        Activity activity = getActivity();
        handler.postDelayed(() -> hideKeyboard(activity), 200L);
    }

    /**
     * Hides the keyboard from the activity's window; no view there needs to hold focus.
     */
    public void hideKeyboard(Activity activity) {
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Callback given the text of a non-empty comment when send is tapped.
     */
    public interface OnCommentSubmitListener {
        void onCommentSubmitted(String comment);
    }
}
