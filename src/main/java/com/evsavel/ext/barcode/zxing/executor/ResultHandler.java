/*
 * Holds a parsed barcode result and gives the text to show for it.
 */
package com.evsavel.ext.barcode.zxing.executor;

import com.google.zxing.client.result.ParsedResult;

public final class ResultHandler {
    public final ParsedResult parsedResult;

    public ResultHandler(ParsedResult parsedResult) {
        this.parsedResult = parsedResult;
    }

    public CharSequence getDisplayContents() {
        return parsedResult.getDisplayResult().replace("\r", "");
    }
}
