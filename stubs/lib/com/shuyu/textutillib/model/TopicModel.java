/*
 * Stand-in for TextUtilLib's TopicModel (com.shuyu.textutillib), which no registry here serves:
 * a #topic picked in the rich editor, with only the members the app uses.
 */
package com.shuyu.textutillib.model;

import java.io.Serializable;

public class TopicModel implements Serializable {
    private String topicName;
    private String topicId;

    public TopicModel(String topicName, String topicId) {
        this.topicName = topicName;
        this.topicId = topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getTopicId() {
        return topicId;
    }
}
