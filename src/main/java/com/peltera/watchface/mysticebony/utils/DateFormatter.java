package com.peltera.watchface.mysticebony.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date in one of the numbered formats that the "dateFormat" preference chooses, split
 * over dateLines strings at its spaces.
 */
public class DateFormatter {
    private static final int DEFAULT_FORMAT = 2;
    private static final String[] FORMATS = {"MMMM d", "d MMMM", "EEEE MMMM, d", "EEEE d MMMM", "M/d/yyyy", "d/M/yyyy"};
    private static final String[] ABREV_FORMATS = {"MMM d", "d MMM", "EEE MMM, d", "EEE d MMM", "M/d/yyyy", "d/M/yyyy"};

    private final int dateLines, dateFormat;
    private final boolean isAbrev;

    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        // An index outside FORMATS, such as -1, falls back to DEFAULT_FORMAT, "EEEE MMMM, d".
        this.dateFormat = dateFormat >= 0 && dateFormat < FORMATS.length ? dateFormat : DEFAULT_FORMAT;
        this.isAbrev = isAbrev;
    }

    /**
     * Entry 0 always holds text. With two lines, "Saturday December, 12" gives "Saturday" and
     * "December, 12"; lines that the date does not fill stay null.
     */
    public String[] getDateStringArray() {
        String pattern = isAbrev ? ABREV_FORMATS[dateFormat] : FORMATS[dateFormat];
        String date = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
        String[] lines = new String[dateLines];
        // The limit keeps any further spaces in the last entry, so parts is never longer than
        // lines. dateLines must be at least 1: with 0 the split has no limit and the copy overruns
        // the empty array.
        String[] parts = date.split(" ", dateLines);
        System.arraycopy(parts, 0, lines, 0, parts.length);
        return lines;
    }
}
