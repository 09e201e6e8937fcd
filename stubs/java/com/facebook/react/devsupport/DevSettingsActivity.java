// Stand-in for React Native's DevSettingsActivity: the developer settings screen; it shows nothing here.
package com.facebook.react.devsupport;

import android.app.Activity;

public class DevSettingsActivity extends Activity {
}
