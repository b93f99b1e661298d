/*
 * Callback for ImageLoader results: resolve with data, or reject with a cause.
 */
package com.evsavel.imagepreview.glide;

import java.util.Map;

public interface ImageLoaderInvoke {

    public void resolve(Map<String, Object> sizeData);

    public void reject(Throwable details);
}
