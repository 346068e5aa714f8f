/*
 * Robolectric tests of the QbicUtils helpers: URL checks, where the content URL comes from,
 * caching of the kiosk value, parsing of activity component strings, the MD5 format, the file-age
 * comparator and the security password. Every test reads and writes through the Robolectric
 * application's content resolver, so a setting stored by one call is read back by the next. System
 * properties are overridden through the shadow, so the helpers see test values without a device.
 */
package com.sollario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class QbicUtilsTest {
    /**
     * Fully qualified activity class. It is combined with the package in three spellings to show
     * that they all resolve to the same component.
     */
    private static final String SCREEN = "com.sollario.launcher.RemoteAppUpgradeActivity";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void urlChecks() {
        assertTrue(QbicUtils.isUrl("example.com/page"));
        assertFalse(QbicUtils.isUrl(""));
        assertEquals("http://example.com", QbicUtils.addHttpHeaderIfNeed("example.com"));
        assertEquals("file:///sdcard/a.html", QbicUtils.addHttpHeaderIfNeed("file:///sdcard/a.html"));
        assertEquals("HTTPS://example.com", QbicUtils.addHttpHeaderIfNeed("HTTPS://example.com"));
        assertNull(QbicUtils.addHttpHeaderIfNeed(""));
        assertTrue(QbicUtils.isFileUrl("FILE:///sdcard"));
    }

    @Test
    public void contentUrlPrefersStoredValueThenPropertyAndStaysClearedWhenCleared() {
        // The property value has spaces around it, so the first assert shows that getContentUrl
        // trims the fallback when nothing is stored.
        ShadowSystemProperties.override("ro.qbic.content.def", " http://default/ ");
        assertEquals("http://default/", QbicUtils.getContentUrl(cr));

        QbicUtils.setContentUrl("http://stored/", cr);
        assertEquals("http://stored/", QbicUtils.getContentUrl(cr));

        // Storing an empty string is then returned as empty rather than falling back to the
        // property, so clearing the value sticks.
        QbicUtils.setContentUrl("", cr);
        assertEquals("", QbicUtils.getContentUrl(cr));
    }

    @Test
    public void kioskValueIsCachedUntilForceRefresh() {
        Settings.System.putString(cr, "qbic_kiosk_content", "com.a/.Kiosk");
        assertEquals("com.a/.Kiosk", QbicUtils.getKioskValue(cr, true));

        Settings.System.putString(cr, "qbic_kiosk_content", "com.b/.Kiosk");
        // With the refresh flag false, the earlier cached value is returned even though the
        // setting has changed. Forcing a refresh reads the new value and expands ".Kiosk" with the
        // package name.
        assertEquals("com.a/.Kiosk", QbicUtils.getKioskValue(cr, false));
        assertEquals(new ComponentName("com.b", "com.b.Kiosk"), QbicUtils.getKioskComponentName(cr, true));
    }

    @Test
    public void activityComponentsInShortFormsAndUnknown() {
        ComponentName screen = new ComponentName("com.sollario.launcher", SCREEN);
        assertEquals(screen, QbicUtils.getActivityComponentName(app, "com.sollario.launcher/" + SCREEN));
        assertEquals(screen, QbicUtils.getActivityComponentName(app, "com.sollario.launcher/.RemoteAppUpgradeActivity"));
        assertEquals(screen, QbicUtils.getActivityComponentName(app, "com.sollario.launcher/RemoteAppUpgradeActivity"));
        // An unknown class and a string without a slash both give false.
        assertFalse(QbicUtils.isActivity(app, "com.sollario.launcher/.Unknown"));
        assertFalse(QbicUtils.isActivity(app, "com.sollario.launcher"));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(QbicUtils.startActivity(activity, screen));
        assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent());
        assertFalse(QbicUtils.startActivity(activity, null));
    }

    @Test
    public void md5IsLowercaseHex() {
        // Expected value is the lowercase hex digest of "hello", with no separators.
        assertEquals("5d41402abc4b2a76b9719d911017c592", QbicUtils.MD5("hello"));
    }

    @Test
    public void filesSortNewestFirstAndNullLast() throws Exception {
        File older = folder.newFile("older");
        File newer = folder.newFile("newer");
        // The times are chosen only so that newer is larger. The null entry shows the comparator
        // accepts null and sorts it after every file.
        older.setLastModified(1_000_000_000L);
        newer.setLastModified(2_000_000_000L);
        List<File> files = new ArrayList<>(Arrays.asList(null, older, newer));

        files.sort(QbicUtils.sFileTimeNew2OldComparator);

        assertEquals(Arrays.asList(newer, older, null), files);
    }

    @Test
    public void securityPasswordComesFromGlobalSetting() {
        Settings.Global.putString(cr, "qbic_security_pwd", "1234");
        assertEquals("1234", QbicUtils.getSecurityPasswd(app));
    }
}
