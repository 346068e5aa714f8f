/*
 * Tests the boot-time receiver and RemoteAppUpgradeActivity against a local apps.xml read through
 * a file URI. Some tests broadcast BOOT_COMPLETED and take the intent of the screen that gets
 * started. Others build the screen directly from an "appList" extra. Settings and properties are
 * set before the broadcast, because the receiver reads the list URL from the setting or the
 * default property. The downloaded APKs and the content URL are then checked in the cache and the
 * settings.
 */
package com.sollario.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sollario.common.QbicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

/** The boot-time upgrade check and the upgrade screen, on the stand-in server's list. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAppUpgradeTest {
    /**
     * Relative path resolved against the working directory, so the tests must run from the project
     * root.
     */
    private static final String LIST_URL = new File("stubs/upgrade-server/apps.xml").toURI().toString();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with a connected Wi-Fi network, so the fetch never waits for one.
        BootRun.connectWifi(app);
    }

    private Intent boot() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return BootRun.awaitStartedActivity(app);
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    @Test
    public void checkListsOnlyAppsWhoseInstalledVersionDiffers() throws Exception {
        Settings.System.putString(app.getContentResolver(), "qbic_remote_app_upgrade_url", LIST_URL);
        // Installs the player package at version 2.1. Only the other app appears in the result, so
        // an app whose installed version matches the list is left out.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.sollario.player";
        installed.versionName = "2.1";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.nonLocalizedLabel = "sollario player";
        shadowOf(app.getPackageManager()).installPackage(installed);

        ArrayList<AppInfo> list = boot().getParcelableArrayListExtra("appList");

        assertEquals(1, list.size());
        AppInfo signage = list.get(0);
        // Joined in field order (title, version, size, appName, launch), so one string compares
        // all five parsed values.
        assertEquals("Sollario Signage 1.4 64 signage http://localhost:8080/local/signage/index.html",
                String.join(" ", signage.title, signage.version, signage.size, signage.appName, signage.launch));
    }

    @Test
    public void defaultListIsStoredThenScreenInstallsEachAppAndFinishes() throws Exception {
        // Only the default property is set. The first assert shows that the receiver copies it
        // into the setting.
        ShadowSystemProperties.override("ro.qbic.appupgrade.def", LIST_URL);

        RemoteAppUpgradeActivity screen = BootRun.runUntilFinished(boot());

        assertEquals(LIST_URL, setting("qbic_remote_app_upgrade_url"));
        assertTrue(screen.isFinishing());
        // Each app is saved in the cache directory as its appName plus ".apk". The last app's
        // launch URL becomes the content URL. The wheel ends at 360 degrees with "100" and is not
        // spinning.
        assertTrue(new File(app.getCacheDir(), "player.apk").isFile());
        assertTrue(new File(app.getCacheDir(), "signage.apk").isFile());
        assertEquals("http://localhost:8080/local/signage/index.html", QbicUtils.getContentUrl(app.getContentResolver()));
        assertEquals("Upgrading Sollario Signage 1.4", ((android.widget.TextView) screen.findViewById(R.id.desc)).getText().toString());
        ProgressWheel wheel = screen.findViewById(R.id.progress);
        assertFalse(wheel.isSpinning());
        assertEquals(360, wheel.mProgress);
        assertEquals("100", wheel.mText);
    }

    @Test
    public void noListUrlStartsNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(setting("qbic_remote_app_upgrade_url"));
    }

    @Test
    public void apkWithoutTheKeyIsNotAccepted() throws Exception {
        ShadowSystemProperties.override("ro.qbic.appupgrade.def", LIST_URL);
        // A key that matches neither APK still lets the screen finish, but no content URL is ever
        // stored.
        ShadowSystemProperties.override("ro.qbic.appupgrade.key", "0123456789abcdef0123456789abcdef");

        RemoteAppUpgradeActivity screen = BootRun.runUntilFinished(boot());

        assertTrue(screen.isFinishing());
        assertNull(setting("qbic_content_url"));
    }

    @Test
    public void emptyListFinishesAtOnce() {
        Intent intent = new Intent(app, RemoteAppUpgradeActivity.class)
                .putParcelableArrayListExtra("appList", new ArrayList<AppInfo>());

        // An empty list makes the screen finish during setup, without any download.
        assertTrue(Robolectric.buildActivity(RemoteAppUpgradeActivity.class, intent).setup().get().isFinishing());
    }

    /** The upgrade screen for one app, from the stand-in server's folder. */
    private ActivityController<RemoteAppUpgradeActivity> screen(String appName, String size) {
        // Stores the list URL as the boot path would, then builds the screen for one AppInfo that
        // has only appName and size set.
        Settings.System.putString(app.getContentResolver(), "qbic_remote_app_upgrade_url", LIST_URL);
        AppInfo info = new AppInfo();
        info.setAppName(appName);
        info.setSize(size);
        Intent intent = new Intent(app, RemoteAppUpgradeActivity.class)
                .putParcelableArrayListExtra("appList", new ArrayList<>(Arrays.asList(info)));
        return Robolectric.buildActivity(RemoteAppUpgradeActivity.class, intent);
    }

    @Test
    public void appNameWithFoldersAndMissingSizeStillDownloadIntoTheCache() throws Exception {
        // An appName with folders still yields cache/player.apk, so only its last segment names
        // the file, and an empty size does not stop the download.
        RemoteAppUpgradeActivity screen = BootRun.runUntilFinished(screen("../upgrade-server/player", "").getIntent());

        assertTrue(screen.isFinishing());
        assertTrue(new File(app.getCacheDir(), "player.apk").isFile());
    }

    @Test
    public void pauseAndResumeDoNotStartTheDownloadAgain() {
        List<Runnable> downloads = new ArrayList<>();
        // Tasks are captured instead of run, so the list counts how many downloads the screen
        // submits. After pause and resume it must still be one.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);

        screen("player", "64").setup().pause().resume();

        assertEquals(1, downloads.size());
    }
}
