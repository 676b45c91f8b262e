/*
 * Robolectric shadow, not app code: the GIF library decodes through a native library built for
 * Android devices only, so under Robolectric GifViewUtils.setResource reports that it did not
 * take the resource and the real GifImageView then shows it as the ImageView it extends.
 * Registered in robolectric.properties; used by the tests and the start.
 */
package com.norsafen.nettuneup.shadows;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
