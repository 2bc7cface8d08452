package com.zenvanix.smartlocker.component;

import android.graphics.drawable.Drawable;

/**
 * An installed app offered for locking, with the user's choice for it.
 */
public class LockableApp {

    private String name;
    private String packageName;
    private Drawable icon;
    /**
     * This is the only mutable field, so a listed entry can be flipped in place.
     */
    private boolean locked;

    public LockableApp(String name, String packageName, Drawable icon, boolean locked) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.locked = locked;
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

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Orders apps by name, ignoring case, as the selection list shows them.
     */
    public static class Comparator implements java.util.Comparator<LockableApp> {
        @Override
        public int compare(LockableApp first, LockableApp second) {
            // Names must not be null. Names that differ only in case compare as 0, so the sort
            // decides their order.
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }
}
