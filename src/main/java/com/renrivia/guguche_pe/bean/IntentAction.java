package com.renrivia.guguche_pe.bean;

import java.util.Map;

/**
 * Event posted on the bus (BusProvider). callfrom names the sender, and the data travels either as
 * a JSON string in callParameter or as a map in params.
 */
public class IntentAction {
    private String callfrom;
    private String callParameter;
    private Map<String, Object> params;

    public String getCallfrom() {
        return callfrom;
    }

    public void setCallfrom(String callfrom) {
        this.callfrom = callfrom;
    }

    public String getCallParameter() {
        return callParameter;
    }

    public void setCallParameter(String callParameter) {
        this.callParameter = callParameter;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
