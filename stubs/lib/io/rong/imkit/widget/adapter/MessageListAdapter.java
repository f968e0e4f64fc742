// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the 2.x kit's message list adapter: one row per message (the app's rc_item_message where it has
// one), its content drawn by the message item provider registered for its type (RongConfigCenter),
// else by its 2.x message template (RongIM.registerMessageTemplate), else as its text.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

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

    /**
     * A row: the app's own rc_item_message layout where it has one (the kit's row, which apps
     * override), else a bare container. The message's content goes in its rc_content.
     */
    protected View newView(Context context, int position, ViewGroup group) {
        int layout = context.getResources().getIdentifier("rc_item_message", "layout", context.getPackageName());
        if (layout != 0) return LayoutInflater.from(context).inflate(layout, group, false);
        FrameLayout view = new FrameLayout(context);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    /** Fills the row's content: drawn by the provider registered for its type, else as its text. */
    protected void bindView(View v, int position, UIMessage data) {
        int contentId = v.getResources().getIdentifier("rc_content", "id", v.getContext().getPackageName());
        ViewGroup content = contentId != 0 && v.findViewById(contentId) != null ? (ViewGroup) v.findViewById(contentId) : (ViewGroup) v;
        content.removeAllViews();
        v.setTag(null);
        UiMessage uiMessage = new UiMessage(data.getMessage());
        BaseMessageItemProvider<?> provider = RongConfigCenter.conversationConfig().getMessageProvider(uiMessage);
        if (provider != null) {
            ViewHolder holder = provider.onCreateViewHolder(content, 0);
            List<UiMessage> list = new ArrayList<>();
            for (UIMessage m : items) list.add(new UiMessage(m.getMessage()));
            provider.bindViewHolder(holder, uiMessage, position, list, null);
            v.setTag(holder);
            content.addView(holder.getConvertView());
        } else if (RongConfigCenter.conversationConfig().getMessageTemplate(data.getContent()) != null) {
            IContainerItemProvider.MessageProvider<?> template = RongConfigCenter.conversationConfig().getMessageTemplate(data.getContent());
            View body = template.newView(v.getContext(), content);
            template.bindView(body, position, data);
            content.addView(body);
        } else {
            TextView text = new TextView(v.getContext());
            CharSequence body = data.getTextMessageContent();
            text.setText(body != null ? body : "[" + data.getObjectName() + "]");
            content.addView(text);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    /** A tap on a row the provider drew goes to the provider; true when it took it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean onItemClick(View view, int position) {
        IContainerItemProvider.MessageProvider template = RongConfigCenter.conversationConfig().getMessageTemplate(getItem(position).getContent());
        if (!(view.getTag() instanceof ViewHolder) && template != null) {
            template.onItemClick(view, position, getItem(position).getContent(), getItem(position));
            return true;
        }
        if (!(view.getTag() instanceof ViewHolder)) return false;
        UiMessage uiMessage = new UiMessage(getItem(position).getMessage());
        BaseMessageItemProvider<?> provider = RongConfigCenter.conversationConfig().getMessageProvider(uiMessage);
        return provider != null && provider.onItemClick((ViewHolder) view.getTag(), uiMessage, position, new ArrayList<UiMessage>(), null);
    }
}
