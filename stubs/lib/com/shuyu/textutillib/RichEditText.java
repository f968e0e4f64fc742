/*
 * Stand-in for TextUtilLib's RichEditText (com.shuyu.textutillib), which no registry here serves:
 * an EditText that inserts #topics# as coloured text, keeps the list of inserted topics, reports
 * a typed '@' or '#' to its jump listener and passes afterTextChanged on to a listener.
 */
package com.shuyu.textutillib;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.shuyu.textutillib.listener.OnEditTextAfterTextChangedListener;
import com.shuyu.textutillib.listener.OnEditTextUtilJumpListener;
import com.shuyu.textutillib.model.TopicModel;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends AppCompatEditText {
    private List<TopicModel> topicModels = new ArrayList<>();
    private int colorTopic = Color.parseColor("#0000FF");
    private OnEditTextUtilJumpListener editTextAtUtilJumpListener;
    private OnEditTextAfterTextChangedListener afterTextChangedListener;

    public RichEditText(Context context) {
        super(context);
        init();
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a single typed character opens a picker, not a paste or an inserted topic.
                if (count == 1 && editTextAtUtilJumpListener != null && start < s.length()) {
                    char c = s.charAt(start);
                    if (c == '#') {
                        editTextAtUtilJumpListener.notifyTopic();
                    } else if (c == '@') {
                        editTextAtUtilJumpListener.notifyAt();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (afterTextChangedListener != null) {
                    afterTextChangedListener.afterTextChanged(s);
                }
            }
        });
    }

    public void setTopicModels(List<TopicModel> topicModels) {
        this.topicModels = topicModels;
    }

    public void setColorTopic(String color) {
        this.colorTopic = Color.parseColor(color);
    }

    public void setEditTextAtUtilJumpListener(OnEditTextUtilJumpListener listener) {
        this.editTextAtUtilJumpListener = listener;
    }

    public void setOnEditTextAfterTextChangedListener(OnEditTextAfterTextChangedListener listener) {
        this.afterTextChangedListener = listener;
    }

    /**
     * Inserts "#name#" at the cursor in the topic colour and remembers the topic.
     */
    public void resolveTopicResult(TopicModel topicModel) {
        if (topicModel == null) {
            return;
        }
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        String text = "#" + topicModel.getTopicName() + "#";
        int start = Math.max(getSelectionStart(), 0);
        // The jump listener must not fire for the '#' inserted here.
        OnEditTextUtilJumpListener listener = editTextAtUtilJumpListener;
        editTextAtUtilJumpListener = null;
        editable.insert(start, text);
        editTextAtUtilJumpListener = listener;
        editable.setSpan(new ForegroundColorSpan(colorTopic), start, start + text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        topicModels.add(topicModel);
        setSelection(start + text.length());
    }

    /**
     * Same as resolveTopicResult, for a topic picked after the user typed '#': that '#' is replaced.
     */
    public void resolveTopicResultByEnter(TopicModel topicModel) {
        if (topicModel == null) {
            return;
        }
        Editable editable = getText();
        int start = getSelectionStart();
        if (editable != null && start > 0 && editable.charAt(start - 1) == '#') {
            editable.delete(start - 1, start);
        }
        resolveTopicResult(topicModel);
    }

    /**
     * The inserted topics whose "#name#" is still in the text.
     */
    public List<TopicModel> getRealTopicList() {
        List<TopicModel> result = new ArrayList<>();
        String text = getText() == null ? "" : getText().toString();
        for (TopicModel topicModel : topicModels) {
            if (text.contains("#" + topicModel.getTopicName() + "#") && !result.contains(topicModel)) {
                result.add(topicModel);
            }
        }
        return result;
    }
}
