/*
 * Stand-in for the Volcengine APMPlus SDK's OkHttp instrumentation (served by no registry here).
 * The real one adds its network monitor to the client; with no monitor here, the client is built
 * as the builder describes it.
 */
package com.bytedance.apm.agent.instrumentation;

import okhttp3.OkHttpClient;

public final class OkHttp3Instrumentation {
    public static OkHttpClient build(OkHttpClient.Builder builder) {
        return builder.build();
    }
}
