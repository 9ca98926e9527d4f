// Stand-in for an outside start hook: it logs that it was called and does nothing else.
package com.platinmods;

import android.app.Activity;
import android.util.Log;

public class Injection {

    public static void Start(Activity activity) {
        Log.i("Injection", "Injection.Start called");
    }
}
