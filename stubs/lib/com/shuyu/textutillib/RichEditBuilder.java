/*
 * Stand-in for TextUtilLib's RichEditBuilder (com.shuyu.textutillib), which no registry here
 * serves: collects the editor, its topics, the topic colour and the jump listener, and applies
 * them to the RichEditText in builder().
 */
package com.shuyu.textutillib;

import com.shuyu.textutillib.listener.OnEditTextUtilJumpListener;
import com.shuyu.textutillib.model.TopicModel;

import java.util.List;

public class RichEditBuilder {
    private RichEditText editText;
    private List<TopicModel> topicModels;
    private String colorTopic;
    private OnEditTextUtilJumpListener editTextAtUtilJumpListener;

    public RichEditBuilder setEditText(RichEditText editText) {
        this.editText = editText;
        return this;
    }

    public RichEditBuilder setTopicModels(List<TopicModel> topicModels) {
        this.topicModels = topicModels;
        return this;
    }

    public RichEditBuilder setColorTopic(String colorTopic) {
        this.colorTopic = colorTopic;
        return this;
    }

    public RichEditBuilder setEditTextAtUtilJumpListener(OnEditTextUtilJumpListener listener) {
        this.editTextAtUtilJumpListener = listener;
        return this;
    }

    public RichEditText builder() {
        if (editText == null) {
            return null;
        }
        if (topicModels != null) {
            editText.setTopicModels(topicModels);
        }
        if (colorTopic != null) {
            editText.setColorTopic(colorTopic);
        }
        editText.setEditTextAtUtilJumpListener(editTextAtUtilJumpListener);
        return editText;
    }
}
