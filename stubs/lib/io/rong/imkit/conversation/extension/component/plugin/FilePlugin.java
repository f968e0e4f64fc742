// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the "file" entry of the "+" panel; sending files needs the server, so a tap does nothing.
package io.rong.imkit.conversation.extension.component.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

public class FilePlugin implements IPluginModule {
    @Override
    public Drawable obtainDrawable(Context context) { return new ColorDrawable(0xFF999999); }

    @Override
    public String obtainTitle(Context context) { return "文件"; }

    @Override
    public void onClick(Fragment currentFragment, Object extension, int index) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
