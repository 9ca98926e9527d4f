// Stand-in for an outside start hook: it logs that it was called and does nothing else.
package com.startup;

import android.app.Activity;
import android.util.Log;

public class AppStartupHelper {

    public static void DoSmth(Activity activity) {
        Log.i("AppStartupHelper", "AppStartupHelper.DoSmth called");
    }
}
