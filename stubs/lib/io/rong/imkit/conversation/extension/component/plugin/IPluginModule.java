// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// one entry of the conversation input's "+" panel.
package io.rong.imkit.conversation.extension.component.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

public interface IPluginModule {
    Drawable obtainDrawable(Context context);

    String obtainTitle(Context context);

    void onClick(Fragment currentFragment, Object extension, int index);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
