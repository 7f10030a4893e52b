package com.renrivia.guguche_pe.utils;

import com.squareup.otto.Bus;

/**
 * The app-wide event bus. Every post happens on the main thread, which the default Bus enforces.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
