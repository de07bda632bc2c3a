/*
 * Holds an app entry by package name, display name, icon and launch intent, plus a three-step
 * delete state. The display name falls back to a label built from the package name when no usable
 * name is set, and equality and hashing both use the package name and the stored display name.
 */
package com.fenvalix.ddc.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public class App {


    /**
     * The argument order here is name then package, the reverse of the four-argument constructor.
     */
    public App(String appName, String packageName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    public App(String packageName, String appName, Drawable icon, Intent intent) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
        this.intent = intent;
    }

    /**
     * The delete state goes 0 to 1 here, then setCanDelete takes it from 1 to 2, and resetDelete
     * returns it to 0.
     */
    public void setDeleteStart() {
        canDelete = 1;
    }

    /**
     * Only promotes from the started state, so a call at 0 or 2 changes nothing.
     */
    public void setCanDelete() {
        if (canDelete == 1) {
            canDelete = 2;
        }
    }

    public boolean isCanDelete() {
        return canDelete == 2;
    }

    public int getCanDelete() {
        return canDelete;
    }

    public boolean isDeleteStarted() {
        return canDelete == 1;
    }

    public void resetDelete() {
        canDelete = 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        // A name counts as missing when it is null, blank or equal to the package name.
        if (!hasAppName()) {

            String tempApp = getPackageName();
            // The last segment is used only when some dot sits past the first character and the
            // last dot is not the final one: "com.example.notes" gives "Notes", while "notes" or
            // "com.example." are returned whole.
            if (tempApp != null && tempApp.length() > 0 && tempApp.indexOf('.') > 0 && tempApp.lastIndexOf('.') < tempApp.length() - 1) {
                String lastName = tempApp.substring(tempApp.lastIndexOf('.') + 1);
                lastName = lastName.substring(0, 1).toUpperCase() + lastName.substring(1);
                tempApp = lastName;

            }

            if (tempApp != null && tempApp.trim().length() != 0) {
                return tempApp;
            }

            // Reached only when the package name is null or blank.
            return "???";
        }
        return appName;
    }

    public boolean hasAppName() {
        return appName != null && appName.trim().length() > 0 && !this.appName.equals(packageName);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof App)) return false;
        App app = (App) o;
        return packageName.equals(app.packageName) &&
                Objects.equals(appName, app.appName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, appName);
    }

    private Drawable icon;
    private String packageName;
    private String appName;
    private Intent intent;
    private int canDelete = 0;
}
