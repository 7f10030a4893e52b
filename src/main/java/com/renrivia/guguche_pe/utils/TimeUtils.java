package com.renrivia.guguche_pe.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TimeUtils {
    /**
     * Number of days in a month; month is zero-based like Calendar.MONTH, as the caller passes it.
     */
    public static int getDaysByYearMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * A copy of the year keys ordered newest first.
     */
    public static List<String> orderInTime(List<String> years) {
        List<String> ordered = new ArrayList<>(years);
        Collections.sort(ordered, Collections.<String>reverseOrder());
        return ordered;
    }
}
