// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the 2.x kit's message list adapter: one row per message, drawn by the message item provider
// registered for its type (RongConfigCenter), else as its text.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.model.UiMessage;

public class MessageListAdapter extends BaseAdapter {
    protected final Context mContext;
    private final List<UIMessage> items = new ArrayList<>();

    public MessageListAdapter(Context context) {
        this.mContext = context;
    }

    public void add(UIMessage message) { items.add(message); }

    public void addCollection(List<UIMessage> messages) { items.addAll(messages); }

    public void removeAll() { items.clear(); }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public UIMessage getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return items.get(position).getMessageId(); }

    protected View newView(Context context, int position, ViewGroup group) {
        TextView view = new TextView(context);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    protected void bindView(View v, int position, UIMessage data) {
        if (v instanceof TextView) {
            CharSequence text = data.getTextMessageContent();
            ((TextView) v).setText(text != null ? text : "[" + data.getObjectName() + "]");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UiMessage uiMessage = new UiMessage(getItem(position).getMessage());
        BaseMessageItemProvider<?> provider = RongConfigCenter.conversationConfig().getMessageProvider(uiMessage);
        if (provider != null) {
            ViewHolder holder = provider.onCreateViewHolder(parent, 0);
            List<UiMessage> list = new ArrayList<>();
            for (UIMessage m : items) list.add(new UiMessage(m.getMessage()));
            provider.bindViewHolder(holder, uiMessage, position, list, null);
            holder.getConvertView().setTag(holder);
            return holder.getConvertView();
        }
        View view = convertView != null && !(convertView.getTag() instanceof ViewHolder) ? convertView : newView(mContext, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    /** A tap on a row the provider drew goes to the provider; true when it took it. */
    public boolean onItemClick(View view, int position) {
        if (!(view.getTag() instanceof ViewHolder)) return false;
        UiMessage uiMessage = new UiMessage(getItem(position).getMessage());
        BaseMessageItemProvider<?> provider = RongConfigCenter.conversationConfig().getMessageProvider(uiMessage);
        return provider != null && provider.onItemClick((ViewHolder) view.getTag(), uiMessage, position, new ArrayList<UiMessage>(), null);
    }
}
