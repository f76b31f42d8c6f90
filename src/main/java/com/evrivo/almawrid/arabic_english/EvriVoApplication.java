/*
 * Holds one Launcher for the whole process: onCreate initialises it with the application,
 * onTerminate closes it, and activities fetch it through getLauncher.
 */
package com.evrivo.almawrid.arabic_english;

import android.app.Activity;
import android.app.Application;

import com.evrivo.lvl.EvrivoLicenseChecker;

public class EvriVoApplication extends Application {
    private Launcher launcher = new Launcher();

    public Launcher getLauncher(Activity ctx) {
        return launcher.getInstance(ctx);
    }

    public Launcher getLauncherIfNotOpened(Activity ctx) {
        Launcher res = getLauncher(ctx);
        if (!res.isInit()) {
            EvrivoLicenseChecker lc = EvrivoLicenseChecker.getLicenseChecker(ctx);
            boolean val = false;
            // Opening uses the cached licence result only in buy mode; if open fails, the caller
            // receives null instead of an unopened launcher.
            if (Utils.isBuyMode(this) && lc.allowAccessFromCache()) {
                val = true;
            }
            if (!res.open(val, true)) {
                res = null;
            }
        }
        return res;
    }

    public Launcher getLauncher() {
        return launcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        launcher.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (launcher != null) {
            launcher.close();
        }
    }
}
