// Stand-in for the FireMonkey (Delphi) host's activity. The real one runs the Delphi program;
// here it is a plain Activity, so that MailActivity can be built and run under Robolectric.
package com.embarcadero.firemonkey;

import android.app.Activity;

public class FMXNativeActivity extends Activity {
}
