// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// how the 5.x kit frames a message row (portrait, bubble, read state...).
package io.rong.imkit.conversation.messgelist.provider;

public class MessageItemProviderConfig {
    public boolean showReadState = false;
    public boolean showPortrait = true;
    public boolean centerInHorizontal = false;
    public boolean showWarning = true;
    public boolean showProgress = true;
    public boolean showSummaryWithName = true;
    public boolean showContentBubble = true;
}
