/*
 * Creates executor threads by passing each one to QDLocalAsrModule.createOperationThread.
 */
package com.zenvivex.yourbox.modules;

import java.util.concurrent.ThreadFactory;

public final class AsrThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return QDLocalAsrModule.createOperationThread(runnable);
    }
}
