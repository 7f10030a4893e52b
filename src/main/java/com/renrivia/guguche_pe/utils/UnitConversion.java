/*
 * Converts between decimal degrees and degree-minute-second strings marked with 度, 分 and 秒.
 */
package com.renrivia.guguche_pe.utils;

import java.math.BigDecimal;

public class UnitConversion {
    //十进制度转度分秒
    public static String trandu2m(double degrees) {
        // Example: 30.5 gives d=30.5, dt=30, m=30.0, mt=30, sec=0, so the result is "30度30分0秒".
        int dt, mt, s1;
        String s = "";

        try {
            double d = Math.abs(degrees);
            dt = (int) d;

            double m = (d - dt) * 60;
            mt = (int) m;

            double sec = (m - mt) * 60;
            s1 = (int) sec;
            // Catches floating-point error in the seconds: for sec = 29.99999, s1 is 29 and
            // 0.99999*60 - 60 is about -0.0006, so s1 becomes 30. The two checks below then carry
            // 60 seconds into a minute and 60 minutes into a degree.
            if (Math.abs((sec - s1) * 60 - 60) < 0.001) {
                s1 += 1;
            }
            if (s1 == 60) {
                s1 = 0; mt += 1;
            }
            if (mt == 60) {
                mt = 0; dt += 1;
            }
            s = (degrees < 0 ? "-" : "") + dt + "度" + mt + "分" +s1+"秒";
        } catch (Exception e) {
            // On any exception the exception's message text is returned in place of the formatted
            // value.
            s = e.getMessage();
        }

        return s;
    }

    //度分秒转十进制度
    public static double tranm2du(String str) {
        double dt, m, s;
        double dm;
        // A string missing any of the three markers gets the sentinel -1000. Degrees and minutes
        // must be whole numbers, and the markers must come in the order 度, 分, 秒, or parseInt or
        // substring throws.
        if (str.contains("度") && str.contains("分") && str.contains("秒")) {
            int p1 = str.indexOf("度");
            int p2 = str.indexOf("分");
            int p3 = str.indexOf("秒");

            dt = Integer.parseInt(str.substring(0, p1));
            m = Integer.parseInt(str.substring(p1 + 1, p2));
            String s2 = str.substring(p2 + 1, p3);
            if (s2.contains(".")) {
                int p4 = s2.indexOf(".");
                s = Integer.parseInt(s2.substring(0, p4));
                // Prefixing "0" turns ".6" into "0.6". A fraction above one half rounds the
                // seconds up, so "30度30分15.6秒" gives s = 16, m = 0.504444 and, after rounding to
                // five places, 30.50444.
                double fraction = Double.parseDouble("0" + s2.substring(p4, s2.length()));
                if (fraction > 0.5)
                    s += 1;
            } else
                s = Integer.parseInt(s2);

            s = s / 60;
            m = (m + s) / 60;
            // For "-30度30分0秒", dt parses as -30 and the minutes are subtracted from it, giving
            // -30.5.
            dt = str.startsWith("-") ? dt - m : dt + m;
            BigDecimal bg = new BigDecimal(dt);
            dm = bg.setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
        } else
            dm = -1000;

        return dm;
    }
}
