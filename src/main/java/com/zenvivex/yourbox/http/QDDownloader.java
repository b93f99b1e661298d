/*
 * Downloader subclass whose h override just defers to super.h; the int constructor ignores its
 * argument.
 */
package com.zenvivex.yourbox.http;

import com.rnfs.Downloader;

public final class QDDownloader extends Downloader {
    public QDDownloader() {
    }

    @Override
    public void h() {
        super.h();
    }

    public QDDownloader(int i) {
    }
}
