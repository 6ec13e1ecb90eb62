/*
 * Runs in the background and, once per second while the application's initialized flag stays true,
 * calls initData on the current activity so the visible screen reloads its data.
 */
package app.ui;

import android.util.Log;

import net.renvodor.masses.BirdApplication;

public class AppTimerThread extends Thread {
    public final BirdApplication application;

    public AppTimerThread(BirdApplication _application) {
        application = _application;
    }

    @Override
    public void run()
    {
        try {
            // The loop ends when initialized becomes false; an interrupt during sleep is caught
            // outside the loop and also ends the thread.
            while (application.initialized) {
                sleep(1000);
                // Both values are checked again after the sleep because they may have changed
                // meanwhile; a failure in initData is logged and the timer keeps going.
                if (application.initialized && application.currentActivity != null) {
                    try{
                        application.currentActivity.initData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        Log.e("BirdApplication", "application timer exit....");
    };
}
