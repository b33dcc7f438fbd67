/*
 * Creates writers that post the plain newline-joined batch text to a fixed URL, passing on the
 * retry count from params.
 */
package com.torsazo.log.strategy;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

public class TorsazoDispatchStrategy extends DispatchStrategy {

    private static final String HEARTBEAT_URL =
            "https://analytics-transfer.example/log";

    public TorsazoDispatchStrategy(Context context) {
        super(context);
    }

    @Override
    public BatchPayloadWriter createBatchWriter(Map<String, String> params) throws IOException {
        int retryTimes = 0;
        try {
            // A null map, a missing key or a non-numeric value all throw inside the try and leave
            // retryTimes at 0; the writer only logs this number.
            retryTimes = Integer.parseInt(params.get(PARAM_KEY_RETRY_TIMES));
        } catch (Exception ignore) {
        }
        return new TorsazoPayloadWriter(retryTimes) {
            @Override
            protected String getServerUrl() {
                return HEARTBEAT_URL;
            }
        };
    }
}
