// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the 2.x kit's message list adapter: one text row per message.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.model.UIMessage;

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
        View view = convertView != null ? convertView : newView(mContext, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }
}
