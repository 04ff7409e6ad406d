package com.peltera.watchface.galaxyglow.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date in the default locale and zone. format picks the part after the weekday; 2 gives
 * the face's own "EEEE MMM, d" ("Monday Jan, 5"), and an index outside the list falls back to 2.
 */
public class DateFormatter {

    private static final String[] PATTERNS = {"d MMM", "MMM d", "MMM, d", "d/M/yyyy", "M/d/yyyy"};
    private final int lines, format;
    private final boolean isAbrev;

    public DateFormatter(int lines, int format, boolean isAbrev) {
        this.lines = lines;
        this.format = format;
        this.isAbrev = isAbrev;
    }

    /**
     * One line, or with two lines the weekday first and the rest second.
     */
    public String[] getDateStringArray() {
        Date now = new Date();
        String weekday = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(now);
        String rest = new SimpleDateFormat(PATTERNS[format >= 0 && format < PATTERNS.length ? format : 2], Locale.getDefault()).format(now);
        return lines == 2 ? new String[]{weekday, rest} : new String[]{weekday + " " + rest};
    }
}
