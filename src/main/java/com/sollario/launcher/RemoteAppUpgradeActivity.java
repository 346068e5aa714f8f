/*
 * Downloads, checks and installs a list of APKs one after another, showing each app's title and a
 * progress wheel. The AppInfo list arrives as the intent extra "appList"; onResume sends the
 * current item to doTask, which builds the cache file path and the download URL and starts a
 * TaskDownloader. The downloader streams the file, checks its signing certificate with
 * checkApkKeyValid and installs it through shell commands. Its onPostExecute then advances mIndex
 * and calls doTask for the next item, finishing the activity after the last one. mIndex, mLaunch
 * and mDownloader are shared between the UI-thread methods and the task callbacks.
 */
package com.sollario.launcher;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sollario.common.QbicUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class RemoteAppUpgradeActivity extends Activity {
    private static final String TAG = "RemoteAppUpgradeActivity";

    /**
     * Items to install, in order; mIndex points at the current one and moves forward only in
     * onPostExecute.
     */
    private ArrayList<AppInfo> mAppList = null;
    private int mIndex = 0;
    /**
     * Holds the most recent non-empty launch value seen by doTask; after a successful install it
     * is passed to QbicUtils.setContentUrl.
     */
    private String mLaunch;
    private TextView mDesc;
    private ProgressWheel mProgress;
    private TaskDownloader mDownloader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QbicUtils.hideSystemUI(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_app_upgrade_activity);

        mDesc = findViewById(R.id.desc);
        mProgress = findViewById(R.id.progress);

        // mIndex is reset only here, so a later onResume continues at the current item instead of
        // restarting the list.
        mIndex = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAppList = getIntent().getParcelableArrayListExtra("appList");
        if (mAppList.size() == 0)
            finish();

        // Starts a download only when none exists yet or the previous one has finished, so
        // returning to the activity mid-download does not start a second download of the same
        // item.
        if (mIndex < mAppList.size() && (mDownloader == null || mDownloader.getStatus() == AsyncTask.Status.FINISHED)) {
            // doTask returns false when no URL could be built, for example when the upgrade URL
            // setting is unset; the activity then closes.
            if (!doTask(mAppList.get(mIndex))) {
                Log.e(TAG, "doTask failed: " + mAppList.get(mIndex).toString());
                finish();
            }
        }
    }

    private class Task {
        public String url;
        public int size;
        public String filepath;

        Task(String _url, int _size, String _filepath) {
            this.url = _url;
            this.size = _size;
            this.filepath = _filepath;
        }
    }

    /**
     * Result codes returned to onPostExecute: 0 installed, -2 read or connect timeout, -4 any
     * other download error, -5 certificate mismatch, -6 install failure.
     */
    private class TaskDownloader extends AsyncTask<Task, Integer, Integer> {
        private String filePath = null;
        /**
         * Content-Length reported by the server, or -1 when unknown; onProgressUpdate reads it on
         * the UI thread to choose between spinning and showing a percentage.
         */
        int lenghtOfFile = -1;

        @Override
        protected Integer doInBackground(Task... task) {
            int err = 0;
            String strurl = task[0].url;
            int size = task[0].size;
            filePath = task[0].filepath;

            Log.d(TAG, "TaskDownloader task: " + strurl + ", " + size + ", " + filePath);

            try {
                URL _url = new URL(strurl);
                URLConnection uc = _url.openConnection();
                uc.setConnectTimeout(15000);
                uc.setReadTimeout(15000);
                uc.connect();
                lenghtOfFile = uc.getContentLength();
                Log.d(TAG, "lenghtOfFile: " + lenghtOfFile);
                InputStream input = new BufferedInputStream(uc.getInputStream());
                OutputStream output = new FileOutputStream(filePath);

                long total = 0;
                // Makes the wheel visible, since doTask hid it, before any bytes arrive.
                publishProgress(0); // for gone progress show
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // Percentage of bytes received, for example 512000 of 1024000 gives 50.
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (SocketTimeoutException e) {
                err = -2;
            } catch (Exception e) {
                Log.e(TAG, "TaskDownloader exception: " + e.toString());
                err = -4;
            }

            // Only a completed download reaches the certificate check and the install.
            if (err < 0) {
                return err;
            } else {
                if (!checkApkKeyValid(filePath)) {
                    return -5;
                } else if (install(filePath)) {
                    Log.d(TAG, "install apk successful!");
                } else {
                    Log.d(TAG, "install apk failed!");
                    return -6;
                }
                return 0;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgress.setVisibility(View.VISIBLE);
            // With no known length the wheel spins without a value until the task ends.
            if (lenghtOfFile <= 0) {
                if (!mProgress.isSpinning()) {
                    mProgress.startSpinning();
                }
            } else {
                if (mProgress.isSpinning()) {
                    mProgress.stopSpinning();
                }
                // Converts percent to degrees of the wheel, for example 50 gives 180.
                mProgress.setProgress(360 * values[0] / 100);
                mProgress.setText(values[0].toString());
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                // If this item had no launch value, mLaunch still holds one from an earlier item.
                QbicUtils.setContentUrl(mLaunch, getContentResolver());
            } else {
                Log.d(TAG, "download failed err - " + result);
            }

            //switch to next task
            mIndex++;
            // The index advances whether the item succeeded or not, so one failure does not stop
            // the remaining items.
            if (mIndex < mAppList.size()) {
                doTask(mAppList.get(mIndex));
            } else {
                finish();
            }
        }
    }

    private boolean doTask(AppInfo appInfo) {
        boolean rc = false;

        if (appInfo != null) {
            if (appInfo.launch != null && !appInfo.launch.isEmpty())
                mLaunch = appInfo.launch;

            mProgress.setVisibility(View.GONE);

            // Only the last path segment of appName is used, so "dir/foo" becomes
            // "<cacheDir>/foo.apk".
            String filePath = getCacheDir().getAbsolutePath() + "/" + new File(String.valueOf(appInfo.appName)).getName();
            if (!filePath.endsWith(".apk")) {
                filePath = filePath + ".apk";
            }

            mDesc.setText(String.format(getResources().getString(R.string.remote_app_upgrade_desc), appInfo.title, appInfo.version));

            String crUrl = Settings.System.getString(getContentResolver(),
                    "qbic_remote_app_upgrade_url");
            // The same Settings.System key is written by RemoteAppUpgradeReceiver when it is
            // unset.
            String appUrl = getAppUrl(crUrl, appInfo.appName);
            if (appUrl != "") {
                // An empty size becomes -1; the downloader only logs this value and takes the
                // length from the server instead.
                Task task = new Task(appUrl, TextUtils.isEmpty(appInfo.size) ? -1 : Integer.parseInt(appInfo.size), filePath);
                mDownloader = new TaskDownloader();
                mDownloader.execute(task);
                rc = true;
            }
        }
        return rc;
    }

    private String getAppUrl(String masterUrl, String appName) {
        String result = "";
        if (masterUrl == null)
            return result;

        String baseUrl = masterUrl.substring(0, masterUrl.lastIndexOf('/') + 1);
        if (baseUrl != null) {
            result = baseUrl + appName;
            if (!result.endsWith(".apk")) {
                result = result + ".apk";
            }
        }

        return result;
    }

    /**
     * Makes the cached file world-readable, then runs "pm install -r" to install it or replace an
     * existing install; returns true only when both commands exit with 0.
     */
    private boolean install(String appFile) {
        boolean result = false;
        try {
            Runtime rt = Runtime.getRuntime();
            Process p = rt.exec(new String[] {"chmod", "644", appFile});
            int exitVal = p.waitFor();
            if (exitVal != 0) {
                Log.e(TAG, "chmod exitVal = " + exitVal);
            } else {
                p = rt.exec(new String[] {"pm", "install", "-r", appFile});
                exitVal = p.waitFor();
                if (exitVal != 0) {
                    Log.e(TAG, "install exitVal = " + exitVal);
                } else {
                    result = true;
                }
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Accepts any APK when the system property is empty; otherwise at least one certificate
     * signing AndroidManifest.xml must have an MD5 that matches the property, ignoring case.
     */
    public boolean checkApkKeyValid(String apkFilePath) {
        String limitCertMD5 = QbicUtils.getSystemProperties("ro.qbic.appupgrade.key");
        if (TextUtils.isEmpty(limitCertMD5)) {
            return true;
        } else {
            Log.d(TAG, "Remote app upgrade limited certificate md5: " + limitCertMD5);
        }

        JarFile jarFile = null;
        byte[] readBuffer = new byte[8192];
        // Stays true only if no certificate list is found to compare, which returns false below
        // anyway; it is cleared once certificates exist and set again on the first match.
        boolean hasCorrectKey = true;

        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            jarFile = new JarFile(apkFilePath);
            JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
            if (jarEntry == null) {
                return false;
            }
            Certificate[] certs = loadCertificates(jarFile, jarEntry, readBuffer);
            if (certs != null && certs.length >= 1) {
                hasCorrectKey = false;
                for (Certificate cert : certs) {
                    if (cert != null) {
                        byte[] digest = instance.digest(cert.getEncoded());
                        StringBuilder hexString = new StringBuilder(digest.length * 2);
                        for (byte b : digest) {
                            // Each byte becomes two lowercase hex digits, for example 0x0a gives
                            // "0a", so the string always has twice as many characters as the
                            // digest has bytes.
                            int value = b & 0xff;
                            if (value < 0x10) {
                                hexString.append("0");
                            }
                            hexString.append(Integer.toHexString(value));
                        }
                        Log.d(TAG, "apk certificate md5: " + hexString);
                        if (limitCertMD5.equalsIgnoreCase(hexString.toString())) {
                            hasCorrectKey = true;
                            break;
                        }
                    }
                }
                if (!hasCorrectKey) {
                    Log.e(TAG, "je " + jarEntry.getName() + " do not has correct cert");
                }
            } else {
                Log.e(TAG, "empty certs for je " + jarEntry.getName());
                return false;
            }

        } catch (Exception e1) {
            Log.e(TAG, "exception during read jf", e1);
            return false;
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Exception e) {
                    Log.e(TAG, "exception during close jf", e);
                }
            }
        }

        return hasCorrectKey;
    }

    /**
     * Returns null when reading fails, which checkApkKeyValid treats as a rejection.
     */
    private static Certificate[] loadCertificates(JarFile jf, JarEntry je, byte[] readBuffer) {
        Certificate[] certs = null;
        try {
            // the entry must be read completely before its certificates are available
            InputStream is = jf.getInputStream(je);
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
            }
            is.close();
            if (je != null) {
                certs = je.getCertificates();
            }
        } catch (IOException e) {
        }

        return certs;
    }
}
