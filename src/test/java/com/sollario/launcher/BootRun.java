/*
 * Runs one boot sequence from start to end. It copies chosen JVM properties into the shadowed
 * system properties, marks Wi-Fi as connected, sends logs to stdout and broadcasts BOOT_COMPLETED.
 * It then polls for the activity that gets started, runs it until it finishes and prints the
 * stored content URL. RemoteAppUpgradeTest reuses the static helpers in the same order:
 * connectWifi before the broadcast, awaitStartedActivity before runUntilFinished.
 */
package com.sollario.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.sollario.common.QbicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Starts the app as a device does at boot, with Robolectric as the host:
 * <pre>
 * mvn -B test -Dtest=BootRun -Dro.qbic.appupgrade.def=URL [-Dro.qbic.appupgrade.key=MD5]
 * </pre>
 * It does the device's part only: system properties, a Wi-Fi connection, logcat on stdout, the
 * BOOT_COMPLETED broadcast, and the process boundary between the receiver and the upgrade screen.
 * Its name keeps it out of a plain {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
public class BootRun {
    private static final String[] PROPERTIES = {"ro.qbic.appupgrade.def", "ro.qbic.appupgrade.key"};

    @Test
    public void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String key : PROPERTIES) {
            // Only properties given with -D are overridden. Without a list URL no upgrade screen
            // is started, and the "No upgrade screen" branch reports this.
            if (System.getProperty(key) != null) {
                ShadowSystemProperties.override(key, System.getProperty(key));
            }
        }
        // Set before the broadcast so that the receiver's log lines are printed too.
        ShadowLog.stream = System.out;
        connectWifi(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = awaitStartedActivity(app);
        if (started == null) {
            System.out.println("No upgrade screen was started");
        } else {
            runUntilFinished(started);
        }
        System.out.println("qbic_content_url: " + QbicUtils.getContentUrl(app.getContentResolver()));
    }

    static void connectWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network with the shadowed ConnectivityManager so that code
        // checking connectivity finds one at once.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** The activity that the app starts within 40 s (the fetch waits up to 30 s for a network), or null. */
    static Intent awaitStartedActivity(Application app) throws InterruptedException {
        // Gives 400 rounds of 100 ms, about 40 s. Idling the main looper in each round runs work
        // posted to the main thread, so a start made from there can be recorded.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Passes the intent through a Parcel, as from the receiver's process to the screen's, launches
     * the upgrade screen with it and runs the main looper until it finishes (60 s at most).
     */
    static RemoteAppUpgradeActivity runUntilFinished(Intent intent) throws InterruptedException {
        // Writing and then reading the intent back keeps only what survives parcelling, such as
        // the AppInfo list rebuilt through its CREATOR, just as a real process boundary would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        RemoteAppUpgradeActivity activity =
                Robolectric.buildActivity(RemoteAppUpgradeActivity.class, received).setup().get();
        // Sleeps before each idle so that other threads have time to post results. It stops once
        // finish() has been called, or after 600 rounds, which is 60 s.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
