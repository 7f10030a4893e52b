package com.renrivia.guguche_pe.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a Map through a Bundle; the values put in must be Serializable too.
 */
public class SerializableMap implements Serializable {
    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
