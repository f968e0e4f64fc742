// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the IM client. Messages sent in this process are kept in memory per conversation, so history
// and search answer from what was sent; nothing arrives from outside. Callbacks come on the main
// thread, as the SDK's do.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.location.RealTimeLocationType;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class RongIMClient {

    /**
     * Only six codes exist here, while the SDK's ErrorCode has many more, so valueOf turns any
     * other number, such as a server code not listed here, into UNKNOWN.
     */
    public enum ErrorCode {
        UNKNOWN(-1, "unknown"),
        PARAMETER_ERROR(33003, "the parameter is error."),
        RC_NET_UNAVAILABLE(30002, "network is unavailable."),
        NOT_IN_GROUP(22406, "not in group"),
        REJECTED_BY_BLACKLIST(405, "rejected by blacklist"),
        IPC_DISCONNECT(-2, "IPC is not connected");

        private final int code;
        private final String msg;

        ErrorCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() { return code; }

        public String getMessage() { return msg; }

        public static ErrorCode valueOf(int code) {
            for (ErrorCode c : values()) {
                if (c.code == code) return c;
            }
            return UNKNOWN;
        }
    }

    public interface ResultCallback<T> {
        void onSuccess(T t);

        void onError(ErrorCode e);
    }

    public interface OperationCallback {
        void onSuccess();

        void onError(ErrorCode errorCode);
    }

    public interface RealTimeLocationListener {
        void onStatusChange(RealTimeLocationConstant.RealTimeLocationStatus status);

        void onReceiveLocation(double latitude, double longitude, String userId);

        void onReceiveLocationWithType(double latitude, double longitude, RealTimeLocationType type, String userId);

        void onParticipantsJoin(String userId);

        void onParticipantsQuit(String userId);

        void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode);
    }

    /** The connection's state, as the server would report it. */
    public enum ConnectionStatus {
        CONNECTED, CONNECTING, UNCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, SIGN_OUT
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);
    }

    /** The app's own message types, by their @MessageTag name. */
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new LinkedHashMap<>();

    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag != null) messageTypes.put(tag.value(), type);
    }

    /** The type registered under this name, or null. */
    public static Class<? extends MessageContent> getRegisteredMessageType(String objectName) {
        return messageTypes.get(objectName);
    }

    private ConnectionStatusListener connectionStatusListener;

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        this.connectionStatusListener = listener;
    }

    /**
     * A status change, as the server pushes it (e.g. the account signed in on another device);
     * there is no server, so only a run that says so reports one.
     */
    public void onConnectionStatusChanged(final ConnectionStatus status) {
        if (status != ConnectionStatus.CONNECTED) currentUserId = null;
        if (connectionStatusListener != null) connectionStatusListener.onChanged(status);
    }

    private static final RongIMClient INSTANCE = new RongIMClient();

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<Message>> messages = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private String currentUserId;
    private int nextMessageId = 1;

    private static String key(Conversation.ConversationType type, String targetId) {
        return (type == null ? "" : type.getName()) + ":" + targetId;
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** The signed-in user; set by connect. */
    public String getCurrentUserId() {
        return currentUserId;
    }

    /** Takes the user id as the token: there is no server to exchange it with. */
    public void connect(final String userId, final ResultCallback<String> callback) {
        currentUserId = userId;
        post(new Runnable() { public void run() { onConnectionStatusChanged(ConnectionStatus.CONNECTED); } });
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(userId); } });
    }

    public void logout() {
        currentUserId = null;
    }

    /** Keeps the message in its conversation's history. Used by RongIM.sendMessage. */
    public synchronized Message storeMessage(Message message) {
        String k = key(message.getConversationType(), message.getTargetId());
        List<Message> list = messages.get(k);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(k, list);
        }
        // Ids count up from 1 across all conversations and start again with each process, unlike
        // the SDK's ids, which come from its local message database and outlive the process.
        message.setMessageId(nextMessageId++);
        if (message.getSentTime() == 0) message.setSentTime(System.currentTimeMillis());
        if (message.getSenderUserId() == null && message.getMessageDirection() == Message.MessageDirection.SEND) {
            message.setSenderUserId(currentUserId);
        }
        list.add(message);
        Conversation c = conversations.get(k);
        if (c == null) {
            c = Conversation.obtain(message.getConversationType(), message.getTargetId(), null);
            conversations.put(k, c);
        }
        c.setLatestMessage(message.getContent());
        c.setLatestMessageId(message.getMessageId());
        c.setObjectName(message.getObjectName());
        c.setSentTime(message.getSentTime());
        c.setSenderUserId(message.getSenderUserId());
        return message;
    }

    private synchronized Conversation conversation(Conversation.ConversationType type, String targetId) {
        String k = key(type, targetId);
        Conversation c = conversations.get(k);
        if (c == null) {
            c = Conversation.obtain(type, targetId, null);
            conversations.put(k, c);
        }
        return c;
    }

    /** Up to count messages older than oldestMessageId (-1: the newest), newest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count,
                                   final ResultCallback<List<Message>> callback) {
        final List<Message> result = new ArrayList<>();
        synchronized (this) {
            List<Message> list = messages.get(key(type, targetId));
            if (list != null) {
                for (int i = list.size() - 1; i >= 0 && result.size() < count; i--) {
                    Message m = list.get(i);
                    if (oldestMessageId <= 0 || m.getMessageId() < oldestMessageId) result.add(m);
                }
            }
        }
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(result); } });
    }

    /** Messages whose text holds the keyword, newest first; count 0 means all, beginTime 0 means from now back. */
    public void searchMessages(Conversation.ConversationType type, String targetId, String keyword, int count, long beginTime,
                               final ResultCallback<List<Message>> callback) {
        final List<Message> result = new ArrayList<>();
        synchronized (this) {
            List<Message> list = messages.get(key(type, targetId));
            if (list != null && keyword != null) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    Message m = list.get(i);
                    if (beginTime > 0 && m.getSentTime() >= beginTime) continue;
                    if (textOf(m.getContent()).contains(keyword)) result.add(m);
                    if (count > 0 && result.size() >= count) break;
                }
            }
        }
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(result); } });
    }

    private static String textOf(MessageContent content) {
        if (content instanceof TextMessage) {
            String text = ((TextMessage) content).getContent();
            return text == null ? "" : text;
        }
        String word = content == null ? null : content.getSearchableWord();
        return word == null ? "" : word;
    }

    /** The conversations that hold messages, top ones first, then the latest first. */
    public synchronized List<Conversation> getConversationList(Conversation.ConversationType... types) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.getLatestMessage() == null) continue;
            if (types != null && types.length > 0) {
                boolean wanted = false;
                for (Conversation.ConversationType t : types) if (t == c.getConversationType()) wanted = true;
                if (!wanted) continue;
            }
            result.add(c);
        }
        Collections.sort(result, (a, b) -> {
            if (a.isTop() != b.isTop()) return a.isTop() ? -1 : 1;
            return Long.compare(b.getSentTime(), a.getSentTime());
        });
        return result;
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  final Conversation.ConversationNotificationStatus status,
                                                  final ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        conversation(type, targetId).setNotificationStatus(status);
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(status); } });
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  final ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        final Conversation.ConversationNotificationStatus status = conversation(type, targetId).getNotificationStatus();
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(status); } });
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop, boolean needCreate,
                                     final ResultCallback<Boolean> callback) {
        synchronized (this) {
            if (needCreate || conversations.containsKey(key(type, targetId))) conversation(type, targetId).setTop(isTop);
        }
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(true); } });
    }

    public void deleteMessages(Conversation.ConversationType type, String targetId, final ResultCallback<Boolean> callback) {
        synchronized (this) {
            messages.remove(key(type, targetId));
            Conversation c = conversations.get(key(type, targetId));
            if (c != null) c.setLatestMessage(null);
        }
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(true); } });
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, final ResultCallback<Boolean> callback) {
        synchronized (this) {
            conversations.remove(key(type, targetId));
        }
        if (callback != null) post(new Runnable() { public void run() { callback.onSuccess(true); } });
    }

    /** No location sharing without the server: the listener is kept and never called. */
    public void addRealTimeLocationListener(Conversation.ConversationType type, String targetId, RealTimeLocationListener listener) {
    }

    /**
     * Always a new empty list here, whereas the SDK returns the ids of the users sharing their
     * location in that conversation.
     */
    public List<String> getRealTimeLocationParticipants(Conversation.ConversationType type, String targetId) {
        return new ArrayList<>();
    }
}
