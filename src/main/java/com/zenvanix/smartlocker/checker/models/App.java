package com.zenvanix.smartlocker.checker.models;

/**
 * An app seen in the foreground: its package and the class of the activity shown.
 */
public class App {

    /**
     * Both fields start null. ActivityManagerProvider sets them to empty strings when no task is
     * found.
     */
    private String packageName;
    private String className;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
