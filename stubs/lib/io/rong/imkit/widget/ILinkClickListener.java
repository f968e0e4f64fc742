// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// told which link in a message was tapped; true when it handled it.
package io.rong.imkit.widget;

public interface ILinkClickListener {
    boolean onLinkClick(String link);
}
