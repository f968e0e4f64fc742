/*
 * Starts the app: onCreate stores the instance in the companion, then sets up the RongIM chat kit.
 * Every companion accessor reads that stored instance, so none works before onCreate has run;
 * three of them return the application context and getInstance returns the application itself.
 * initChat registers the custom message types, their display providers, one legacy template and
 * the extension config, then installs a connection listener that keeps the other_login flag in
 * SimulDataPrefs in step with being kicked off or connecting again.
 */
package com.fenlatro.simul

import android.app.Application
import android.content.Context
import app.event.OtherLoginEvent
import app.storage.SimulDataPrefs
import com.fenlatro.simul.rc.FeedMessage
import com.fenlatro.simul.rc.FeedMessageItemProvider
import com.fenlatro.simul.rc.SimulExtensionConfig
import com.fenlatro.simul.rc.message.ActivityMessage
import com.fenlatro.simul.rc.message.ClickableNtfMessage
import com.fenlatro.simul.rc.message.FeelingMessage
import com.fenlatro.simul.rc.message.H5CardMessage
import com.fenlatro.simul.rc.message.InviteMessage
import com.fenlatro.simul.rc.message.OrgCardMessage
import com.fenlatro.simul.rc.message.PostMessage
import com.fenlatro.simul.rc.message.SimulClickableNtfMessage
import com.fenlatro.simul.rc.message.SimulNtfMessage
import com.fenlatro.simul.rc.message.SimulUpdMessage
import com.fenlatro.simul.rc.message.UserCardMessage
import com.fenlatro.simul.rc.provider.ActivityMessageItemProvider
import com.fenlatro.simul.rc.provider.ClickableNtfMessageItemProvider
import com.fenlatro.simul.rc.provider.CustomTextMessageItemProvider
import com.fenlatro.simul.rc.provider.FeelingMessageItemProvider
import com.fenlatro.simul.rc.provider.H5CardMessageItemProvider
import com.fenlatro.simul.rc.provider.InviteMessageItemProvider
import com.fenlatro.simul.rc.provider.PostMessageItemProvider
import com.fenlatro.simul.rc.provider.SimulClickableNtfMessageItemProvider
import com.fenlatro.simul.rc.provider.SimulNtfMessageItemProvider
import io.rong.imkit.config.RongConfigCenter
import io.rong.imkit.RongIM
import io.rong.imkit.conversation.extension.RongExtensionManager
import io.rong.imlib.RongIMClient
import org.greenrobot.eventbus.EventBus

/**
 * The application: keeps its own instance so that code outside activities (prefs, toasts,
 * location, push) can reach the application context.
 */
class SimulApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        initChat()
    }

    /**
     * 融云：注册自定义消息类型、消息的展示（provider）和扩展面板；被其他设备挤下线时记下 "other_login" 并通知消息页，
     * 重新连上后清除。连接本身在 MainActivity 取到 token 之后。
     */
    private fun initChat() {
        // Eleven message classes are registered here; FeedMessage is registered separately below.
        listOf(
            ActivityMessage::class.java, FeelingMessage::class.java, PostMessage::class.java,
            InviteMessage::class.java, H5CardMessage::class.java, OrgCardMessage::class.java,
            UserCardMessage::class.java, SimulNtfMessage::class.java, SimulUpdMessage::class.java,
            SimulClickableNtfMessage::class.java, ClickableNtfMessage::class.java
        ).forEach { RongIM.registerMessageType(it) }
        // Nine providers go to the conversation config; OrgCardMessage, UserCardMessage and
        // SimulUpdMessage get none in this list, and CustomTextMessageItemProvider has no class
        // among those above.
        listOf(
            CustomTextMessageItemProvider(), ActivityMessageItemProvider(), FeelingMessageItemProvider(),
            PostMessageItemProvider(), InviteMessageItemProvider(), H5CardMessageItemProvider(),
            SimulNtfMessageItemProvider(), SimulClickableNtfMessageItemProvider(), ClickableNtfMessageItemProvider()
        ).forEach { RongConfigCenter.conversationConfig().addMessageProvider(it) }
        // 旧版的感受卡片（"SI:FeelingCard"）只有旧版 kit 的 provider
        RongIM.registerMessageType(FeedMessage::class.java)
        // This provider goes through registerMessageTemplate, not the conversation config that
        // takes the other providers.
        RongIM.registerMessageTemplate(FeedMessageItemProvider())
        RongExtensionManager.getInstance().setExtensionConfig(SimulExtensionConfig())
        // Statuses other than these two leave other_login untouched, so after a kick it stays true
        // through any disconnects until a CONNECTED status arrives.
        RongIM.setConnectionStatusListener { status ->
            if (status == RongIMClient.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
                SimulDataPrefs.put("other_login", true)
                // A plain post, not a sticky one, so only subscribers registered at that moment
                // receive it.
                EventBus.getDefault().post(OtherLoginEvent(1, "rong"))
            } else if (status == RongIMClient.ConnectionStatus.CONNECTED) {
                SimulDataPrefs.put("other_login", false)
            }
        }
    }

    companion object {
        // Set in onCreate; reading any member below before then throws.
        private lateinit var instance: SimulApp

        @JvmStatic
        val context: Context
            get() = instance.applicationContext

        // Java reads this as requireAppContext(); getAppContext() is the function below.
        @JvmStatic
        val appContext: Context
            @JvmName("requireAppContext") get() = instance.applicationContext

        @JvmStatic
        fun getAppContext(): Context = instance.applicationContext

        @JvmStatic
        fun getInstance(): SimulApp = instance
    }
}
