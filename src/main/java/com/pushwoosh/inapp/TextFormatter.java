/*
 * Turns a value string into display text for a named format: case changes, digit grouping with
 * currency signs, and epoch-second timestamps rendered as dates or times in GMT. format picks the
 * helper by exact, case-sensitive name and is the only entry point; the date helpers throw on
 * non-numeric text and format catches that. Unknown names and failures give back the text
 * unchanged, so "M-d-y" and "m-d-y" are distinct formats.
 */
package com.pushwoosh.inapp;

import com.pushwoosh.internal.utils.PWLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

class TextFormatter {

    private static final HashMap<String, String> formatters = new HashMap<>();

    /**
     * Only the first character is uppercased and the rest kept as is, so "hello world" gives
     * "Hello world"; empty stays empty.
     */
    private static String capitalizeFirst(String str) {
        if (str.length() == 0) {
            return "";
        }
        return (Character.toUpperCase((str.charAt(0))) + str.substring(1));
    }

    // Applies the named case, currency or date format; unknown formats return the text unchanged
    public static String format(String text, String format) {
        // Null text or a null format yields an empty string rather than null.
        if (text == null || format == null) return "";

        // Any helper exception, such as NumberFormatException when a date format gets non-numeric
        // text, is logged and the text returned unchanged.
        try {
            if ("lowercase".equals(format)) {
                return text.toLowerCase();
            } else if ("UPPERCASE".equals(format)) {
                return text.toUpperCase();
            } else if ("CapitalizeAllFirst".equals(format)) {
                return capitalizeAllFirst(text);
            } else if ("CapitalizeFirst".equals(format)) {
                return capitalizeFirst(text);
            } else if ("cent".equals(format)) {
                return formatCents(text);
            } else if ("dollar".equals(format)) {
                return formatDollars(text);
            } else if ("comma".equals(format)) {
                return formatThousands(text);
            } else if ("euro".equals(format)) {
                return formatEuros(text);
            } else if ("jpy".equals(format)) {
                return formatYen(text);
            } else if ("lira".equals(format)) {
                return formatLira(text);
            } else if ("M-d-y".equals(format)) {
                return formatDateDashes(text);
            } else if ("m-d-y".equals(format)) {
                return formatDateDashesShort(text);
            } else if ("M d y".equals(format)) {
                return formatDateSpaced(text);
            } else if ("M d Y".equals(format)) {
                return formatDateFull(text);
            } else if ("l".equals(format)) {
                return formatWeekday(text);
            } else if ("M d".equals(format)) {
                return formatMonthDay(text);
            } else if ("H:i".equals(format)) {
                return formatTime(text);
            } else if ("m-d-y H:i".equals(format)) {
                return formatDateTime(text);
            } else {
                return text;
            }
        } catch (Exception e) {
            PWLog.exception(e);
            return text;
        }
    }

    /**
     * found starts true so a leading letter is capitalized, and afterwards is true only right
     * after whitespace, so "hello  big-world" becomes "Hello  Big-world"; a letter after
     * punctuation, as in "(a", stays lowercase.
     */
    private static String capitalizeAllFirst(String str) {
        char[] chars = str.toCharArray();
        boolean found = true;
        for (int i = 0; i < chars.length; i++) {
            if (found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
            }
            found = Character.isWhitespace(chars[i]);
        }
        return String.valueOf(chars);
    }

    /**
     * The digits are read as a cent amount: the last two go after the point and a single digit is
     * zero-padded, so "5" gives "$.05" and "12345" gives "$123.45"; no grouping commas are added.
     */
    private static String formatCents(String str) {
        if (str.length() == 0) {
            return "$.00";
        }
        if (str.length() == 1) {
            str = "0" + str;
        }
        String centsDigits = str.substring(str.length() - 2, str.length());
        return "$" + str.substring(0, str.length() - 2) + "." + centsDigits;
    }

    /**
     * Empty gives "$0"; otherwise digits are grouped, "1234567" becoming "$1,234,567". The euro,
     * yen and lira variants below differ only in the sign.
     */
    private static String formatDollars(String str) {
        if (str.length() == 0) {
            return "$0";
        }
        return "$" + formatThousands(str);
    }

    private static String formatEuros(String str) {
        if (str.length() == 0) {
            return "\u20ac0";
        }
        return "\u20ac" + formatThousands(str);
    }

    private static String formatYen(String str) {
        if (str.length() == 0) {
            return "\u00a50";
        }
        return "\u00a5" + formatThousands(str);
    }

    private static String formatLira(String str) {
        if (str.length() == 0) {
            return "\u20A40";
        }
        return "\u20A4" + formatThousands(str);
    }

    /**
     * Groups from the right in three-character slices, prefixing each slice and a comma; slices
     * may go negative, so the start is clamped at 0. For "12345", slices 2 takes "345" and slices
     * -1 takes substring(0,2) "12", giving "12,345," before the last comma is cut. Length 6 ends
     * exactly at 0, "123456" giving "123,456".
     */
    private static String formatThousands(String str) {
        if (str.length() == 0) {
            return "";
        }
        String ret = "";
        int slices = str.length();
        while (slices > 0) {
            slices -= 3;
            ret = str.substring(Math.max(slices, 0), 3 + slices) + "," + ret;
        }
        return ret.substring(0, ret.length() - 1);
    }

    /**
     * The text is epoch seconds, scaled to milliseconds and shown in GMT; "MMM" gives the month
     * abbreviation in the default locale, so "0" gives "Jan-01-70" in an English locale.
     */
    private static String formatDateDashes(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        DateFormat dateFormat = new SimpleDateFormat("MMM-dd-yy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }

    /**
     * The month is numeric here: "0" gives "01-01-70".
     */
    private static String formatDateDashesShort(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }

    private static String formatDateSpaced(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        DateFormat dateFormat = new SimpleDateFormat("MMM dd yy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }

    /**
     * Four-digit year: "86400" gives "Jan 02 1970".
     */
    private static String formatDateFull(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }

    /**
     * Full weekday name: "0" gives "Thursday" in an English locale.
     */
    private static String formatWeekday(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        DateFormat dateFormat = new SimpleDateFormat("EEEE");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }

    /**
     * "86400" gives "Jan 02".
     */
    private static String formatMonthDay(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        DateFormat dateFormat = new SimpleDateFormat("MMM dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }

    private static String formatTime(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        // "HH" is the 24-hour clock, so 13:05 GMT prints as "13:05".
        DateFormat dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }

    /**
     * "3600" gives "01-01-70 01:00".
     */
    private static String formatDateTime(String epochSeconds) {
        Long timestamp = Long.parseLong(epochSeconds);
        Date date = new Date(timestamp * 1000);
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        return dateFormat.format(date);
    }
}
