/*
 * Forwards picture-in-picture and back-dispatcher calls straight to the platform methods of
 * MainActivity and PlayerActivity, one static method per call. MainActivity calls backDispatcher
 * only on Android 13 and later.
 */
package com.welnodor.app;

import android.app.PictureInPictureParams;
import android.window.OnBackInvokedDispatcher;

/** Small compatibility wrapper so callers with lower minSdk compile cleanly. */
final class ApiHelper {
    private ApiHelper() {}
    static PictureInPictureParams.Builder pictureInPictureBuilder() {
        return new PictureInPictureParams.Builder();
    }
    static OnBackInvokedDispatcher backDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    static OnBackInvokedDispatcher backDispatcher(PlayerActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    static void doNothing() {}
    static void setPictureInPicture(PlayerActivity activity, PictureInPictureParams params) {
        activity.setPictureInPictureParams(params);
    }
    static boolean isInPictureInPicture(PlayerActivity activity) {
        return activity.isInPictureInPictureMode();
    }
    /**
     * Returns the platform's answer, true when the activity was put into picture-in-picture mode.
     */
    static boolean enterPictureInPicture(PlayerActivity activity,
            PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
