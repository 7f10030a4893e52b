/*
 * Splits the pay answer on semicolons and keeps only the resultStatus and result values; a memo
 * part is ignored.
 */
package com.renrivia.guguche_pe.utils.alipay;

import android.text.TextUtils;

/**
 * Reads the pay answer text, "resultStatus={9000};memo={...};result={...}": each value is what
 * stands between the braces after its name.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            // Empty input leaves both fields null.
            return;
        }
        for (String part : rawResult.split(";")) {
            // resultStatus has to be tested first, because a resultStatus part also starts with
            // result.
            if (part.startsWith("resultStatus")) {
                resultStatus = getValue(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = getValue(part, "result");
            }
        }
    }

    private String getValue(String content, String key) {
        String prefix = key + "={";
        int end = content.lastIndexOf("}");
        // For resultStatus={9000} the prefix is 14 characters and the last brace is at 18, which
        // gives 9000. A part without that prefix or a closing brace gives "".
        return content.startsWith(prefix) && end >= prefix.length() ? content.substring(prefix.length(), end) : "";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
