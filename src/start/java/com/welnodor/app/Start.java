/*
 * Resolves the app's launcher activity through the package manager, as a home screen would, and
 * starts it under Robolectric. It then waits for the repository attached to the application to
 * report ready and prints the shown texts. launch is shared with the tests, and show runs the same
 * path for the phone and television launcher categories.
 */
package com.welnodor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;


import com.welnodor.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: launches the app in Robolectric as the device's launcher does (the manifest's
 * launcher activity, with ExpressApplication) and prints what the screen shows. Run it with the
 * README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Before public void deviceKeystore() { AndroidKeyStoreStandIn.install(); }

    @Test public void phone() { show(Intent.CATEGORY_LAUNCHER); }

    /**
     * The television qualifier gives the device a TV configuration, and the leanback launcher
     * category selects the activity the manifest declares for it.
     */
    @Config(qualifiers = "television")
    @Test public void television() { show(Intent.CATEGORY_LEANBACK_LAUNCHER); }

    /** Starts the activity that the manifest lists for the launcher category. */
    static Activity launch(String category) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category)
                .setPackage(context.getPackageName());
        // The query is limited to this package and the first match is taken; get(0) throws when
        // the manifest declares no activity for the category.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        try {
            Class<? extends Activity> type =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible, so
            // its views can be read straight away.
            return Robolectric.buildActivity(type, intent.setClassName(context, info.activityInfo.name))
                    .setup().get();
        } catch (ClassNotFoundException error) {
            throw new AssertionError(error);
        }
    }

    private static void show(String category) {
        Activity activity = launch(category);
        AppRepository repo = ((ExpressApplication) activity.getApplication()).repository;
        // What home shows depends on the saved records, so printing waits until the repository
        // reports ready, for at most 30 seconds.
        Screen.waitUntil("the saved records", () -> repo.ready);
        System.out.println("== " + activity.getClass().getSimpleName() + " ("
                + (DeviceProfile.isTelevision(activity) ? "TV" : "phone") + ")");
        // Newlines are printed as " / " so each text stays on one output line.
        for (String text : Screen.texts(activity)) System.out.println("  " + text.replace("\n", " / "));
    }
}
