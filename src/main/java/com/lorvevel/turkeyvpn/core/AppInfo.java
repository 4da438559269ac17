/*
 * Holds one installed app's label, package name, icon and selection flag, and defines how such
 * entries sort in a list. Setting the package name marks the entry as known when the name appears
 * in a fixed static list. Sorting puts selected entries first, then known ones, then orders by
 * label.
 */
package com.lorvevel.turkeyvpn.core;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AppInfo implements Comparable<AppInfo> {

    private String label;
    private String packageName;
    private Drawable icon;
    private boolean selected;
    private boolean knownApp = false;
    /**
     * Shared by every instance and filled once by the static block below; contains() does a linear
     * scan over it.
     */
    private static final List<String> knownPackages = new ArrayList<>();

    static {
        knownPackages.add("com.android.vending");
        knownPackages.add("com.android.chrome");
        knownPackages.add("com.chrome.beta");
        knownPackages.add("com.chrome.dev");
        knownPackages.add("com.google.android.youtube");
        knownPackages.add("com.google.android.apps.youtube.mango");
        knownPackages.add("com.facebook.katana");
        knownPackages.add("com.facebook.lite");
        knownPackages.add("com.facebook.orca");
        knownPackages.add("com.facebook.mlite");
        knownPackages.add("com.twitter.android");
        knownPackages.add("com.instagram.android");
        knownPackages.add("com.whatsapp");
        knownPackages.add("com.whatsapp.w4b");
        knownPackages.add("org.telegram.messenger");
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // A null or empty name leaves knownApp at its previous value, which is false for a new
        // instance.
        if (!TextUtils.isEmpty(packageName)) {
            knownApp = knownPackages.contains(packageName);
        }
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(AppInfo another) {
        if (selected == another.selected) {
            if (knownApp == another.knownApp) {
                return label.compareTo(another.label);
            } else if (knownApp) {
                return -1;
            } else {
                return 1;
            }
        } else if (selected) {
            return -1;
        }
        return 1;
    }
}
