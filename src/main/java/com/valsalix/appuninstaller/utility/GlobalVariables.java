package com.valsalix.appuninstaller.utility;

/**
 * Names shared between classes.
 */
public class GlobalVariables {
    /** The preferences file that SharDatabase opens. */
    public static final String strShareDataName = "appuninstaller_data";

    /** Broadcast by HomeActivity's load thread once the app list is filled and sorted. */
    public static final String ACTION_LOAD_FINISH = "com.valsalix.appuninstaller.ACTION_LOAD_FINISH";
}
