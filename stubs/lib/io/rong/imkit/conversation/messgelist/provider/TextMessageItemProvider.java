// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the 5.x kit's provider for a text message.
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ViewGroup;

import java.util.List;

import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imkit.widget.adapter.ViewHolder;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class TextMessageItemProvider extends BaseMessageItemProvider<TextMessage> {

    public TextMessageItemProvider() {
        mConfig.showReadState = true;
    }

    @Override
    protected ViewHolder onCreateMessageContentViewHolder(ViewGroup parent, int viewType) {
        AutoLinkTextView view = new AutoLinkTextView(parent.getContext());
        // The kit's own id for the text, which the app's providers look the text up by.
        view.setId(parent.getContext().getResources().getIdentifier("rc_content", "id", parent.getContext().getPackageName()));
        return new ViewHolder(parent.getContext(), view);
    }

    /**
     * Sets the text as it is, with no emoji or link processing, while the real kit's text provider
     * runs the text through both before showing it.
     */
    @Override
    protected void bindMessageContentViewHolder(ViewHolder holder, ViewHolder parentHolder, TextMessage message, UiMessage uiMessage,
                                                int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        if (holder.getConvertView() instanceof AutoLinkTextView) {
            ((AutoLinkTextView) holder.getConvertView()).setText(message == null ? null : message.getContent());
        }
    }

    @Override
    protected boolean onItemClick(ViewHolder holder, TextMessage message, UiMessage uiMessage, int position, List<UiMessage> list,
                                  IViewProviderListener<UiMessage> listener) {
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof TextMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage message) {
        return new SpannableString(message == null || message.getContent() == null ? "" : message.getContent());
    }
}
