// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the 2.x kit's row for a text message.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.message.TextMessage;

@ProviderTag(messageContent = TextMessage.class, showReadState = true)
public class TextMessageItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return new AutoLinkTextView(context);
    }

    @Override
    public void bindView(View v, int position, TextMessage content, UIMessage message) {
        // Only the text is set here, whereas the kit's provider also picks the left or right
        // bubble by the message's direction.
        if (v instanceof AutoLinkTextView) {
            ((AutoLinkTextView) v).setText(message.getTextMessageContent());
        }
    }

    @Override
    public Spannable getContentSummary(TextMessage data) {
        return data == null || data.getContent() == null ? null : new SpannableString(data.getContent());
    }

    @Override
    public Spannable getContentSummary(Context context, TextMessage data) {
        return getContentSummary(data);
    }

    @Override
    public void onItemClick(View view, int position, TextMessage content, UIMessage message) {
    }
}
