/*
 * Downloader subclass whose stop override just defers to super.stop, making it public; the int
 * constructor ignores its argument.
 */
package com.zenvivex.yourbox.http;

import com.rnfs.Downloader;

public final class QDDownloader extends Downloader {
    public QDDownloader() {
    }

    @Override
    public void stop() {
        super.stop();
    }

    public QDDownloader(int i) {
    }
}
