package com.valsalix.appuninstaller.utility;

public class StrUtil {
    /**
     * Parses the value's string form as an int; anything that is not a whole number gives 0.
     */
    public static int parseInt(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
