// A stand-in for RongCloud IM (io.rong.*), a chat SDK that no registry here serves. No server:
// the kit's location preview. No map here: it shows the place name and coordinates of the
// LocationMessage passed as the "location" extra.
package io.rong.imkit.plugin.location;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.rong.message.LocationMessage;

public class AMapPreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        LocationMessage location = getIntent().getParcelableExtra("location");
        if (location != null) {
            text.setText(location.getPoi() + "\n" + location.getLat() + ", " + location.getLng());
        }
        setContentView(text);
    }
}
