package com.velnenor.drabefen.service;

import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class DrabeFenUtil {

    private static final int LOG_PAYLOAD = 4000;

    private static final String SUB_TAG = DrabeFenUtil.class.getSimpleName() + "#";

    /**
     * App Id is formatted into format like "0xXXXXXXXX" string.
     * Leading zeros are added in order to satisfy the result to have 10 chars(8+2).
     *
     * @param value App Id to format
     * @return String formatted like "0xXXXXXXXX"
     */
    public static String formatAppId(int value) {
        // Negative ids print as their two's complement, e.g. -1 gives "0xffffffff".
        return String.format(Locale.ENGLISH, "0x%08x", value);
    }

    /**
     * App Id is formatted into format like "0xXXXXXXXX" string.
     * Leading zeros are added in order to satisfy the result to have 10 chars(8+2).
     *
     * @param hexString Hex String of App Id to format
     * @return String formatted like "0xXXXXXXXX"
     */
    protected static String formatAppId(String hexString) {
        // Parsed as a long so values above 0x7fffffff, such as "ffffffff", do not overflow; a
        // non-hex string throws NumberFormatException.
        long value = Long.parseLong(hexString, 16);
        return String.format(Locale.ENGLISH, "0x%08x", value);
    }

    /**
     * App Ids are formatted into format like "[0xXXXXXXXX, 0xXXXXXXXX, ...]" string.
     * Leading zeros are added in order to satisfy each result to have 10 chars(8+2).
     *
     * @param values App Ids to format
     * @return String of App Ids formatted like "[0xXXXXXXXX, 0xXXXXXXXX, ...]"
     */
    public static String formatAppIdList(Iterable values) {
        Locale l = Locale.ENGLISH;
        StringBuilder sb = new StringBuilder("[");
        Iterator it = values.iterator();
        if (it.hasNext()) {
            // Elements must be integral types for %x; an empty iterable gives "[]".
            sb.append(String.format(l, "0x%08x", it.next()));
        }
        while (it.hasNext()) {
            sb.append(", ").append(String.format(l, "0x%08x", it.next()));
        }
        return sb.append("]").toString();
    }

    // Returns the entries of appList whose package name is not contained in pkgList.
    public static List getResolveInfo(List appList, List pkgList) {
        List result = new ArrayList();

        for (Object obj : appList) {
            ResolveInfo info = (ResolveInfo) obj;
            if (!pkgList.contains(info.activityInfo.packageName)) {
                result.add(info);
            }
        }

       return result;
    }

    /**
     * Splits text into lines and then into pieces of LOG_PAYLOAD chars, because logcat truncates
     * long entries.
     */
    public static void logLongText(int priority, String tag, String text) {
        if (!DrabeFenServerDebug.DBG) {
            return;
        }

        if (text == null) {
            Log.println(priority, tag, "(null)");
            return;
        }

        String[] lines = text.split("\n");
        for (String line : lines) {
            int length = line.length();
            if (length > LOG_PAYLOAD) {
                for (int start = 0; start < length; start++) {
                    if (start + LOG_PAYLOAD >= length) {
                        Log.println(priority, tag, line.substring(start));
                        break;
                    }

                    int last = start + LOG_PAYLOAD - 1;
                    Log.println(priority, tag, line.substring(start, last + 1));
                    // The loop's start++ moves past last, so pieces are 4000 chars each: a
                    // 9000-char line logs 0-3999, 4000-7999, then the rest.
                    start = last;
                }
            } else {
                Log.println(priority, tag, line);
            }
        }
    }

    /**
     * Like logLongText, but prefers to cut just after a '>' so that tags are not split across
     * entries.
     */
    public static void logXML(Logger logger, String xml) {
        if (!DrabeFenServerDebug.DBG) {
            return;
        }

        if (xml == null) {
            logger.info("(null)");
            return;
        }

        String[] lines = xml.split("\n");
        for (String line : lines) {
            int length = line.length();
            if (length > LOG_PAYLOAD) {
                for (int start = 0; start < length; ) {
                    if (start + LOG_PAYLOAD >= length) {
                        logger.info(line.substring(start));
                        break;
                    }

                    // Searches backward from start + LOG_PAYLOAD, so a piece can be at most
                    // LOG_PAYLOAD + 1 chars.
                    int last = line.lastIndexOf(">", start + LOG_PAYLOAD);
                    // No '>' within the current chunk: cut at the payload size
                    if (last < start) {
                        last = start + LOG_PAYLOAD - 1;
                    }

                    logger.info(line.substring(start, last + 1));
                    start = last + 1;
                }
            } else {
                logger.info(line);
            }
        }
    }
}
