// Stand-in for the Wear OS support library's WearableActivity (not served): an Activity.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
