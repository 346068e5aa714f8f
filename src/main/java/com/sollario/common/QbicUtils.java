/*
 * Static helpers for a kiosk-style Android device. They read and write the content URL and the
 * kiosk target in Settings.System, and fall back to system properties read through reflection on
 * android.os.SystemProperties. Other reflected platform calls hide the navigation bar and block
 * status bar expansion. Activity strings in "package/class" form are checked against the package
 * manager before startActivity launches them. The kiosk value is cached in a static field under
 * the class lock, so getKioskValue and getKioskComponentName share one copy until a caller forces
 * a refresh.
 */
package com.sollario.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class QbicUtils {
    private static final String TAG = QbicUtils.class.getSimpleName();

    private static final Random sRandom = new Random(System.currentTimeMillis());
    private static final StatFs sDataFileStats = new StatFs(Environment.getDataDirectory().getAbsolutePath());

    public static final String JARVIS_RES_DIR = File.separator + "data" + File.separator + "jarvis" + File.separator + "resource";
    public static final String JARVIS_LOCAL_URLPATH_PREFIX = File.separator + "local";
    public static final String JARVIS_LOCAL_URL = "http://localhost:8080" + JARVIS_LOCAL_URLPATH_PREFIX;
    public static final String JARVIS_LOCAL_DIR = JARVIS_RES_DIR + JARVIS_LOCAL_URLPATH_PREFIX;
    public static final String JARVIS_CACHE_DIR = JARVIS_RES_DIR + File.separator + "cache";
    public static final String JARVIS_DLING_DIR = JARVIS_RES_DIR + File.separator + "dling";

    // Deprecated, for compatibility purpose only
    public static final String DEPRECATED_MNT_LOCAL_DIR = "/mnt/internal_storage" + File.separator + "l";
    public static final String DEPRECATED_MNT_LOCAL_URLPATH = DEPRECATED_MNT_LOCAL_DIR;
    public static final String[] SMIL_MIME_TYPES = {
                "application/smil",
                "application/smil+xml",
                "application/xml",
    };
    public static final String[] HTML_MIME_TYPES = {
                "text/html"
    };

    /**
     * These URIs name the same Settings.System keys that getContentUrl, setContentUrl and
     * getKioskValue read and write.
     */
    public static final Uri CONTENT_PROVIDER_URI = Settings.System.getUriFor("qbic_content_url");
    public static final Uri KIOSK_PROVIDER_URI = Settings.System.getUriFor("qbic_kiosk_content");

    private static volatile ComponentName sKioskComponentName = null;
    private static volatile Boolean sIsKioskAppExist = null;
    private static volatile String sKioskValue = null;

    /**
     * Sorts newest first. A null or missing file counts as time 0, so it sorts after every
     * existing file.
     */
    public static final Comparator<File> sFileTimeNew2OldComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            long lhst = lhs != null && lhs.exists() ? lhs.lastModified() : 0l;
            long rhst = rhs != null && rhs.exists() ? rhs.lastModified() : 0l;
            // Returns only the sign of the long difference, because casting it to int could wrap
            // for timestamps far apart. For example, rhs at 2000 and lhs at 1000 give 1000, so 1
            // is returned and rhs goes first.
            long ret = rhst - lhst;
            return ret > 0l ? 1 : (ret < 0l ? -1 : 0);
        }
    };

    /**
     * Hide the navigation bar via the private window flag, if available.
     *
     * @param activity
     */
    public static void hideSystemUI(Activity activity) {
        // The method and the flag value are looked up in one try. If either is missing on this
        // platform, addPrivateFlags ends null and the call is skipped without error.
        int private_flag_force_hide_nav_bar = 0;
        Window w = activity.getWindow();
        Method addPrivateFlags = null;
        try {
            addPrivateFlags = Window.class.getMethod("addPrivateFlags", int.class);
            private_flag_force_hide_nav_bar = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR").getInt(null);
        }
        catch (Exception e) {
            addPrivateFlags = null;
        }
        if (addPrivateFlags != null) {
            try {
                Log.d(TAG, "Set PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
                // Any failure while invoking is swallowed, so the caller gets no sign of whether
                // the bar was hidden.
                addPrivateFlags.invoke(w, private_flag_force_hide_nav_bar);
            }
            catch (Exception e) {
            }
        }
    }



    /**
     * Disable status bar expansion, which prevents the user from pulling down the status bar
     *
     * @param activity
     */
    public static void disableStatusBarExpand(Activity activity)
    {
        // Looks up StatusBarManager and its DISABLE_EXPAND constant by reflection, then calls
        // disable on the service object. Any failure, including a null service, only prints a
        // stack trace.
        Object service  = activity.getSystemService("statusbar");
        try {
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method disable = statusBarManager.getMethod("disable", int.class);
            int DISABLE_EXPAND = statusBarManager.getField("DISABLE_EXPAND").getInt(null);
            disable.invoke(service, DISABLE_EXPAND);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls the hidden SystemProperties.get(String) by reflection. It returns "" when the class or
     * method can't be reached or the result isn't a String, so callers only need TextUtils.isEmpty
     * to detect an absent value.
     */
    public static String getSystemProperties(String key) {
        String ret = "";
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            Object obj = method.invoke(null, key);
            if (obj != null && obj instanceof String) {
                ret = (String)obj;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getSystemProperties, Fail to get " + key, e);
        }
        return ret;
    }

    public static boolean isFileUrl(String urlStr) {
        return TextUtils.isEmpty(urlStr) ? false : urlStr.toLowerCase(Locale.US).startsWith("file://");
    }

    public static boolean isActivity(Context context, String content) {
        return TextUtils.isEmpty(content) ? false : getActivityComponentName(context, content) != null;
    }

    /**
     * Resolves "package/class" to a ComponentName only if the package manager knows such an
     * activity, and otherwise returns null. Segments after a second "/" are ignored.
     */
    public static ComponentName getActivityComponentName(Context context, String content) {
        ComponentName cn = null;
        if (TextUtils.isEmpty(content)) {
            Log.d(TAG, "getComponentName, empty component name " + content);
        }
        else {
            String[] names = content.split("/");
            if (names == null || names.length < 2) {
                Log.d(TAG, "getComponentName, not a component name " + content);
            }
            else {
                String pkgName = names[0];
                String clsName = names[1];
                try {
                    cn = new ComponentName(pkgName, clsName);
                    // getActivityInfo throws when the component is not installed. The catch turns
                    // that into null so the short-form retry below can run.
                    ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
                    if (info == null) {
                        Log.d(TAG, "can't find info for component " + content);
                        cn = null;
                    }
                }
                catch (Exception e) {
                    Log.d(TAG, "exception for component " + content);
                    cn = null;
                }

                // Retries with the class expanded from short form: "com.x/.Main" and "com.x/Main"
                // both become "com.x.Main". The retry is skipped when the class already starts
                // with the package name, since the first try covered that name.
                if (cn == null && !clsName.startsWith(pkgName)) {
                    // It seems, name is in short form
                    clsName = pkgName + (clsName.startsWith(".") ? "" : ".") + clsName;
                    try {
                        cn = new ComponentName(pkgName, clsName);
                        ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
                        if (info == null) {
                            Log.d(TAG, "can't find info for component " + content);
                            cn = null;
                        }
                    }
                    catch (Exception e) {
                        Log.d(TAG, "exception for component " + content);
                        cn = null;
                    }
                }
            }
        }
        return cn;
    }

    /**
     * Returns true once startActivity returns without throwing. It returns false for a null
     * component or a launch that throws.
     */
    public static boolean startActivity(Activity activity, ComponentName cn) {
        boolean ret = false;
        if (cn != null) {
            try {
                Intent i = new Intent();
                i.setComponent(cn);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                activity.startActivity(i);
                ret = true;
            }
            catch (Exception e) {
                Log.d(TAG, "Error during launch activity " + cn, e);
            }
        }
        return ret;
    }

    public static boolean isUrl(String urlStr) {
        boolean result = true;

        if (TextUtils.isEmpty(urlStr)) {
            result = false;
        }
        else {
            // Add http:// header for Patterns.WEB_URL
            String httpUrlStr = addHttpHeaderIfNeed(urlStr);
            result = Patterns.WEB_URL.matcher(httpUrlStr).matches();

            if (!result && URLUtil.isNetworkUrl(httpUrlStr)) {
                // Check again with java.net.URL
                try {
                    new URL(httpUrlStr);
                    result = true;
                }
                catch (Exception e) {
                }
            }
        }

        return result;
    }

    public static String addHttpHeaderIfNeed(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            urlStr = null;
        }
        else if (!QbicUtils.isFileUrl(urlStr) && !urlStr.toLowerCase(Locale.US).startsWith("http://") && !urlStr.toLowerCase(Locale.US).startsWith("https://")) {
            urlStr = "http://" + urlStr;
        }

        return urlStr;
    }

    /**
     * The settings key name comes from a Settings.Global field read by reflection, where the
     * platform defines one, with the literal "qbic_security_pwd" as fallback. The result is null
     * when that global setting has no value.
     */
    public static String getSecurityPasswd(Context context) {
        String s = null;
        String pwdKey;
        try {
            pwdKey = (String)Settings.Global.class.getDeclaredField("QBIC_SECURITY_PWD").get(null);
        }
        catch (Exception e) {
            Log.e(TAG, "getSecurityPasswd, Fail to get QBIC_SECURITY_PWD define", e);
            pwdKey = "qbic_security_pwd";
        }

        if (!TextUtils.isEmpty(pwdKey)) {
            s = Settings.Global.getString(context.getContentResolver(), pwdKey);
        }
        return s;
    }

    /**
     * Returns the digest as 32 lowercase hex digits. Each byte below 0x10 gets a leading "0", so
     * 0x0a becomes "0a" rather than "a". A null argument throws NullPointerException.
     */
    public static String MD5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Looks up the Settings.System value first, then the "ro.qbic.content.def" property, then
     * falls back to "". Values from both sources are trimmed.
     */
    public static String getContentUrl(ContentResolver cr) {
        String s;
        String contentUrl = Settings.System.getString(cr, "qbic_content_url");
        if (!TextUtils.isEmpty(contentUrl)) {
            s = contentUrl.trim();
        }
        else {
            String defContentUrl = QbicUtils.getSystemProperties("ro.qbic.content.def");
            if (!TextUtils.isEmpty(defContentUrl)) {
                s = defContentUrl.trim();
            }
            else {
                s = "";
            }
        }

        return s;
    }

    /**
     * An empty URL is stored as a single space. getContentUrl sees that space as non-empty and
     * trims it to "", so a cleared URL reads back as "" and does not fall back to the system
     * property.
     */
    public static void setContentUrl(String contentUrl, ContentResolver cr) {
        Settings.System.putString(cr, "qbic_content_url",
                    TextUtils.isEmpty(contentUrl) ? " " : contentUrl);
    }

    /**
     * Expects the kiosk value in "package/class" form. unflattenFromString returns null when there
     * is no "/", and any exception is also mapped to null.
     */
    public static ComponentName getKioskComponentName(ContentResolver cr, boolean forceRefresh) {
        ComponentName cn = null;
        String kioskValue = getKioskValue(cr, forceRefresh);
        if (!TextUtils.isEmpty(kioskValue)) {
            try {
                cn = ComponentName.unflattenFromString(kioskValue);
            } catch (Exception e) {
            }
        }
        return cn;
    }

    /**
     * sKioskValue is loaded once and reused until forceRefresh is true. It is read from
     * Settings.System, then from the "persist.sys.qbic-ads-app" property, and is trimmed or set to
     * "". Because "" is not null, an empty result stays cached and is not read again without a
     * forced refresh.
     */
    public static String getKioskValue(ContentResolver cr, boolean forceRefresh) {
        synchronized (QbicUtils.class) {
            if (sKioskValue == null || forceRefresh) {
                sKioskValue = Settings.System.getString(cr, "qbic_kiosk_content");
                if (TextUtils.isEmpty(sKioskValue)) {
                    sKioskValue = QbicUtils.getSystemProperties("persist.sys.qbic-ads-app");
                }

                if (!TextUtils.isEmpty(sKioskValue)) {
                    sKioskValue = sKioskValue.trim();
                }
                else {
                    sKioskValue = "";
                }
            }

            // Returns a new String, so callers never hold the cached reference. The whole
            // read-and-fill runs under the class lock, so concurrent callers see one consistent
            // value.
            return new String(sKioskValue);
        }
    }

}
