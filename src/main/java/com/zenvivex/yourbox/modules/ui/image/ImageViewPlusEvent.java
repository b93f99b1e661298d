/*
 * Carries a size Bundle from ImageViewPlus to JS under a fixed event name, which the view manager
 * maps to the onImageReady prop.
 */
package com.zenvivex.yourbox.modules.ui.image;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ImageViewPlusEvent extends Event<ImageViewPlusEvent> {
    public static final String EVENT_NAME = "ImageViewPlusEvent";
    public Bundle payload;

    public ImageViewPlusEvent(int viewTag, Bundle payload) {
        super(viewTag);
        this.payload = payload;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public boolean canCoalesce() {
        // Coalescing is off, so every size event reaches JS, including two identical ones sent
        // back to back.
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // A null payload is delivered as an empty map instead of failing.
        WritableMap event = payload == null ? Arguments.createMap() : Arguments.fromBundle(payload);
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, event);
    }
}
