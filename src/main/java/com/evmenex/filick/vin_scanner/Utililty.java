/*
 * Compares two doubles by their difference relative to the second, with a default tolerance of
 * 10%.
 */
package com.evmenex.filick.vin_scanner;

public class Utililty {
    public static boolean approxEqual(double n1, double n2, double eps) {
        // An n2 of zero gives infinity or NaN, so the result is false.
        return Math.abs((n1 - n2) / n2) < eps;
    }

    public static boolean approxEqual(double n1, double n2) {
        return approxEqual(n1, n2, 0.1);
    }
}
