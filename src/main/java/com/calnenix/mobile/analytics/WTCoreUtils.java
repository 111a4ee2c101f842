package com.calnenix.mobile.analytics;

/**
 * Small string helpers used across the SDK.
 */
class WTCoreUtils {

    /**
     * @return true for null or "".
     */
    protected static boolean isEmpty(String value) {
        // Whitespace is not empty, so " " gives false.
        return value == null || value.length() == 0;
    }

    /**
     * Joins the values with the delimiter, for example {"a", "b"} and ';' give "a;b".
     */
    protected static String join(String[] values, char delimiter) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives "", and a null element is appended as "null".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Repeats the value count times with the delimiter between, for example "1", 3 and ';' give
     * "1;1;1", so the result lines up with join of count values.
     */
    protected static String repeat(String value, int count, char delimiter) {
        // A count of 0 gives "", and a negative count makes the array allocation throw.
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = value;
        }
        return join(values, delimiter);
    }
}
