// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the 2.x kit's conversation screen: the messages RongIMClient holds in memory for the uri's
// target, in a ListView, with the kit's input bar: the typed text goes out as a TextMessage through
// RongIM.sendMessage (and so through the app's send listener). A tap on a message goes to the
// app's ConversationClickListener.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment {
    private Uri uri;
    private MessageListAdapter adapter;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTargetId() {
        return uri == null ? null : uri.getQueryParameter("targetId");
    }

    public Conversation.ConversationType getConversationType() {
        String type = uri == null ? null : uri.getLastPathSegment();
        for (Conversation.ConversationType t : Conversation.ConversationType.values()) {
            if (t.getName().equals(type)) return t;
        }
        return Conversation.ConversationType.PRIVATE;
    }

    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    public MessageListAdapter getMessageAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ListView list = new ListView(context);
        adapter = onResolveAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            RongIM.ConversationClickListener listener = RongContext.getInstance().getConversationClickListener();
            if (listener == null || !listener.onMessageClick(view.getContext(), view, adapter.getItem(position).getMessage())) {
                adapter.onItemClick(view, position);
            }
        });

        // A plain EditText and button only, where the real kit's input area also offers emoji,
        // voice and the plus panel.
        final EditText input = new EditText(context);
        input.setHint("输入消息");
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(v -> {
            String text = input.getText().toString();
            if (text.trim().isEmpty() || getTargetId() == null) return;
            input.setText("");
            RongIM.getInstance().sendMessage(Message.obtain(getTargetId(), getConversationType(), TextMessage.obtain(text)),
                    null, null, new IRongCallback.ISendMessageCallback() {
                        // The attach and error callbacks do nothing here, so the outgoing message
                        // appears only after onSuccess reloads the list, and a failed send leaves
                        // no trace; the real kit adds the message as soon as it is attached and
                        // marks it failed on error.
                        @Override
                        public void onAttached(Message message) {
                        }

                        @Override
                        public void onSuccess(Message message) {
                            refreshMessages();
                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        }
                    });
        });
        LinearLayout bar = new LinearLayout(context);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(send);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMessages();
    }

    /** Reloads the latest messages, oldest at the top. */
    public void refreshMessages() {
        if (adapter == null || getTargetId() == null) {
            return;
        }
        RongIMClient.getInstance().getHistoryMessages(getConversationType(), getTargetId(), -1, 100,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        adapter.removeAll();
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            adapter.add(UIMessage.obtain(messages.get(i)));
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                    }
                });
    }
}
