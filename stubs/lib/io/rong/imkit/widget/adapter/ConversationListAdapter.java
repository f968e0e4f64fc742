// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the 2.x kit's conversation list adapter: one row per conversation (title and latest text).
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.model.UIConversation;
import io.rong.message.TextMessage;

public class ConversationListAdapter extends BaseAdapter {
    protected final Context mContext;
    private final List<UIConversation> items = new ArrayList<>();

    public ConversationListAdapter(Context context) {
        this.mContext = context;
    }

    public void add(UIConversation conversation) { items.add(conversation); }

    public void addCollection(List<UIConversation> conversations) { items.addAll(conversations); }

    public void clear() { items.clear(); }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public UIConversation getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    protected View newView(Context context, int position, ViewGroup group) {
        TextView view = new TextView(context);
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    protected void bindView(View v, int position, UIConversation data) {
        if (v instanceof TextView) {
            String title = data.getUIConversationTitle() != null ? data.getUIConversationTitle() : data.getConversationTargetId();
            // A latest message that is not text leaves an empty second line here, whereas the kit
            // shows that message type's summary from its provider.
            String latest = data.getMessageContent() instanceof TextMessage ? ((TextMessage) data.getMessageContent()).getContent() : "";
            ((TextView) v).setText(title + "\n" + latest);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }
}
