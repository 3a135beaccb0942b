/*
 * Holds an installed app's label, package name and icon as an immutable value, and orders entries
 * alphabetically by label through compareTo so that a list of them can be sorted.
 */
package eu.selvoza.passkeep.model;

import android.graphics.drawable.Drawable;

/**
 * Represents the data of an app entry,
 * namely the app icon, the app package and app name
 */
public class AppEntry implements Comparable {

    private final String name;
    private final String packageName;
    private final Drawable icon;


    @Override
    public int compareTo(Object another) {
        // The raw Comparable parameter is cast unchecked, so comparing with anything but an
        // AppEntry throws ClassCastException.
        return compareByName((AppEntry) another);
    }

    public AppEntry(String label, String packName, Drawable ico) {
        this.name = label;
        this.packageName = packName;
        this.icon = ico;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Compares two AppEntry by name
     *
     * @param other AppEntry to compare by name
     * @return name of this is before or after other
     */
    public int compareByName(AppEntry other) {
        // String.compareTo is case-sensitive, so "Zebra" sorts before "apple". A null name on
        // either side throws NullPointerException.
        return getName().compareTo(other.getName());
    }
}
