/*
 * Robolectric test that starts the app the way Android does. It checks the Application class from
 * the manifest, resolves the single MAIN/LAUNCHER activity through the package manager, and brings
 * that activity up to the visible state. Then it asserts that the cold-start flag has been cleared
 * and the launch event recorded. Last, it walks the visible view tree and prints and checks the
 * screen's text.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as Android would: the Application from the manifest, then the activity that
 * answers MAIN/LAUNCHER. Prints what the screen shows, so `mvn test -Dtest=AppStartTest` lets a
 * person see it start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheLauncherScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TermiusApplication);
        // Checked before any activity exists; the same flag is expected to be false once the
        // activity is up.
        assertTrue(TermiusApplication.isColdStart());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Exactly one activity may answer the launcher intent, so the one below is the only entry
        // point.
        assertEquals(1, found.size());
        Class<? extends Activity> activityClass =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        assertEquals(SshNavigationDrawerActivity.class, activityClass);

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // lifecycle callbacks run as on a device.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        // AppLifecycleCallbacks saw the start; the Application flushed its launch to analytics.
        assertFalse(TermiusApplication.isColdStart());
        assertTrue(AnalyticsTracker.getInstance().getEvents().contains("App/Launch/Start"));

        StringBuilder screen = new StringBuilder();
        // The screen text begins with the action bar title in brackets, followed by one
        // "ClassName: text" line for each visible TextView that has text, in tree order.
        screen.append("[").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append("]\n");
        describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), screen);
        System.out.println(screen);
        // The expected text may come from the title or from any of those views.
        assertTrue(screen.toString().contains("SSH Client"));
    }

    /**
     * Depth first: a view that is not VISIBLE returns before recursing, so its whole subtree is
     * left out.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
