package com.solderex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): launches the app's MAIN/LAUNCHER activity in Robolectric, with the
 * real Application, against the stand-in server, and prints the screen that shows and its texts.
 * Not part of the test run.
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        waitFor(() -> true);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
