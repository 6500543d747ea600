/*
 * Resolves the ACTION_MAIN plus CATEGORY_LAUNCHER intent for the app's own package through the
 * package manager, then loads the resolved activity class by name and lets Robolectric bring it up
 * to a visible screen. print then walks the view tree depth first, writing one line per view and
 * indenting each child two spaces deeper than its parent.
 */
package com.dorvanix.unicornradio;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, the manifest's launcher activity, and prints what its screen
 * shows. Not part of the default test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first match is used; if the manifest has no launcher activity the list is empty
        // and get(0) throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<?> activityClass = Class.forName(info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible in that order, so the layout
        // is inflated and attached before the dump.
        android.app.Activity activity = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), launcher).setup().get();
        System.out.println("Started " + info.activityInfo.name);
        // android.R.id.content is the frame holding what the activity passed to setContentView, so
        // the window's decor views are left out.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view.getBackground() instanceof ColorDrawable) {
            // Masking with 0xFFFFFF drops the alpha byte, so %06X always prints six digits: opaque
            // red 0xFFFF0000 prints #FF0000.
            line += String.format(" background #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF);
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A null hint prints as an empty string, because %s would otherwise print the word
            // null.
            line += String.format(" text \"%s\" hint \"%s\" color #%06X", text.getText(), text.getHint() == null ? "" : text.getHint(),
                    text.getCurrentTextColor() & 0xFFFFFF);
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
