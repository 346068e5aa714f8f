/*
 * Holds one app entry from the remote upgrade list as five public strings and implements
 * Parcelable so that a list of entries can travel in an Intent extra between processes. The
 * setters and the public fields are two ways to fill the same values. The private Parcel
 * constructor must read the fields in the same order that writeToParcel writes them, because that
 * shared order is what keeps a round trip intact.
 */
package com.sollario.launcher;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app of the remote upgrade list: the values of an app element (title, ver, size, appname,
 * launch).
 */
public class AppInfo implements Parcelable {
    public String title;
    public String version;
    public String size;
    public String appName;
    public String launch;

    public AppInfo() {
    }

    /**
     * Reads title, version, size, appName and launch in exactly the order writeToParcel writes
     * them. Changing the order on only one side would shift every value into the wrong field.
     */
    private AppInfo(Parcel in) {
        title = in.readString();
        version = in.readString();
        size = in.readString();
        appName = in.readString();
        launch = in.readString();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLaunch(String launch) {
        this.launch = launch;
    }

    @Override
    public String toString() {
        return "AppInfo{title=" + title + ", version=" + version + ", size=" + size
                + ", appName=" + appName + ", launch=" + launch + "}";
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(version);
        dest.writeString(size);
        dest.writeString(appName);
        dest.writeString(launch);
    }

    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
