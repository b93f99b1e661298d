/*
 * NetworkingModule client hook that passes every OkHttpClient.Builder it receives to
 * MainApplication.setCallTimeout; the int constructor ignores its argument.
 */
package com.zenvivex.yourbox;

import com.facebook.react.modules.network.NetworkingModule;

import okhttp3.OkHttpClient;

public final class OkHttpClientConfigurer implements NetworkingModule.CustomClientBuilder {
    public OkHttpClientConfigurer() {
    }

    @Override
    public final void apply(OkHttpClient.Builder builder) {
        MainApplication.setCallTimeout(builder);
    }

    public OkHttpClientConfigurer(int i) {
    }
}
