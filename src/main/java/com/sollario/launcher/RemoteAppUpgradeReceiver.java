/*
 * Starts the remote app upgrade when a broadcast arrives: it resolves the upgrade URL, hands it to
 * a RemoteAppUpgrade, and launches RemoteAppUpgradeActivity with the returned AppInfo list when
 * the fetch listener reports that upgrades are needed.
 */
package com.sollario.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;

import java.util.ArrayList;

public class RemoteAppUpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = "RemoteAppUpgradeReceiver";
    private static String PROP_DEFAULT_REMOTE_APP_UPGRADE_URL = "ro.qbic.appupgrade.def";

    private RemoteAppUpgrade mRemoteAppUpgrade = null;
    /**
     * Kept so that the fetch listener can start the activity after onReceive has returned.
     */
    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        String crUrl = Settings.System.getString(context.getContentResolver(),
                "qbic_remote_app_upgrade_url");
        // When the setting is unset, the property default is written back so later reads,
        // including RemoteAppUpgradeActivity's URL lookup, find it; with neither set, nothing
        // happens.
        if (crUrl == null) {
            String defUrl = QbicUtils.getSystemProperties(PROP_DEFAULT_REMOTE_APP_UPGRADE_URL);
            if (TextUtils.isEmpty(defUrl)) {
                return;
            } else {
                Settings.System.putString(context.getContentResolver(),
                        "qbic_remote_app_upgrade_url", defUrl);
                Log.d(TAG, "set def remote app upgarde url - " + defUrl);
                crUrl = defUrl;
            }
        }

        mRemoteAppUpgrade = new RemoteAppUpgrade(context, crUrl);
        mRemoteAppUpgrade.setOnFetchListener(new RemoteAppUpgrade.OnFetchListener() {
            @Override
            public void onFetchCompleted(boolean bNeedUpgrated, ArrayList<AppInfo> appList) {
                Log.d(TAG, "Remote App upgrade bNeedUpgrated - " + bNeedUpgrated);

                // Acts only on a true flag together with a non-empty list.
                if (bNeedUpgrated && appList != null && appList.size() > 0) {
                    Intent ii = new Intent(mContext, RemoteAppUpgradeActivity.class);
                    // NEW_TASK is needed because a receiver's context is not an Activity.
                    ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ii.putParcelableArrayListExtra("appList", appList);
                    mContext.startActivity(ii);
                }
            }
        });
    }

}
