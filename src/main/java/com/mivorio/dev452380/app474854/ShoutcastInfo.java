/*
 * Holds one SHOUTcast status reading. parse cuts the text between the body tags of a 7.html page
 * into seven comma fields and maps them onto the listener counts, the online flag, the bitrate and
 * the song title. empty() hands out one shared all-zero instance that callers test by identity.
 */
package com.mivorio.dev452380.app474854;

import java.util.Locale;

/** The SHOUTcast v1 status line of 7.html: cur,status,peak,max,unique,bitrate,songtitle. */
final class ShoutcastInfo {
    /**
     * The single shared no-info instance; comparing by reference only works because empty() never
     * builds another one.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", 0, 0, 0, 0, 0, 0);

    private final String name;
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    private ShoutcastInfo(String name, int online, int currentListeners, int uniqueListeners,
                          int peakListeners, int maxListeners, int bitrate) {
        this.name = name;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The "no info" value. Callers compare it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }

    /**
     * Parses a 7.html page. The song title is the rest of the line, commas included. A page without
     * a body of seven fields throws IllegalArgumentException (NumberFormatException for a bad number).
     */
    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The lower-case copy only finds the tags regardless of case. The fields are cut from the
        // original page, so the title keeps its case, and start + 6 skips the six characters of
        // the opening body tag.
        String[] f = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (f.length < 7) {
            throw new IllegalArgumentException("Not a 7.html page");
        }
        // Fields map by position. "12,1,30,100,9,128,A, B" gives current 12, online 1, peak 30,
        // max 100, unique 9, bitrate 128 and the title "A, B", because the split limit of 7 keeps
        // that comma in the last field.
        return new ShoutcastInfo(f[6].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[0].trim()),
                Integer.parseInt(f[4].trim()), Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                Integer.parseInt(f[5].trim()));
    }
}
