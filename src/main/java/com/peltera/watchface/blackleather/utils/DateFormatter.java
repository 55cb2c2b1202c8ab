package com.peltera.watchface.blackleather.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date in the default locale and zone, in the pattern that the "dateFormat" setting
 * picks, split over the given number of lines at its spaces; unused lines stay null.
 */
public class DateFormatter {
    private static final String[] FORMATS = {"MMMM, d", "d MMMM", "EEEE MMM, d", "EEEE d MMM"};

    private final int lines;
    private final String pattern;

    public DateFormatter(int lines, int format, boolean abbreviated) {
        this.lines = lines;
        // Abbreviated names: "EEEE" becomes "EEE" and "MMMM" becomes "MMM".
        this.pattern = abbreviated ? FORMATS[format].replace("EEEE", "EEE").replace("MMMM", "MMM") : FORMATS[format];
    }

    public String[] getDateStringArray() {
        String[] dateStrings = new String[lines];
        String[] parts = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date()).split(" ", lines);
        System.arraycopy(parts, 0, dateStrings, 0, parts.length);
        return dateStrings;
    }
}
