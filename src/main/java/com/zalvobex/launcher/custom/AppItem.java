/*
 * Holds one row of an app selection list: display name, package name, icon and whether the user
 * has selected it. Because equality is by package name, a list or set can find or drop an item by
 * package alone.
 */
package com.zalvobex.launcher.custom;

import android.graphics.drawable.Drawable;

public class AppItem {
    private String name;
    private String packageName;
    private Drawable icon;
    private boolean selected = false;
    
    public String getName() {
        return name;
    }
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    public Drawable getIcon() {
        return icon;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getPackageName() {
        return packageName;
    }
    public boolean isSelected() {
        return selected;
    }
    
    /**
     * Equality and the hash use the package name only, so two entries with different names or
     * icons but the same package are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppItem)) {
            return false;
        }
        AppItem other = (AppItem) o;
        // Both this and hashCode dereference packageName, so the package must be set before an
        // item is compared or put into a hash-based collection.
        return packageName.equals(other.packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
