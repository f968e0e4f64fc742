// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// told of clicks inside a 5.x list item.
package io.rong.imkit.widget.adapter;

public interface IViewProviderListener<T> {
    void onViewClick(int clickType, T data);

    boolean onViewLongClick(int clickType, T data);
}
