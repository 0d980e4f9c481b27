/*
 * main starts the StandInServer, runs the single Start test through JUnitCore, stops the server
 * and exits with the test's result. Start finds the launcher activity in the manifest and drives
 * it to resumed under Robolectric. It follows any chain of activities the launcher hands over to,
 * then prints the decor view tree. Finally it draws the tree into a PNG whose path comes from the
 * start.png property.
 */
package info.done.nios4;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.done.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * "Starts" the app without a test: starts the stand-in server, boots Robolectric through JUnitCore
 * from a plain main(), launches the manifest's MAIN/LAUNCHER activity, prints its view tree and saves a PNG.
 *
 *   mvn -q test-compile exec:exec@start            (PNG: target/screenshots/start.png)
 *
 * Not picked up by surefire: the class name matches none of its include patterns.
 */
public final class AppLauncher {

    public static void main(String[] args) throws Exception {
        // Set before the test runner is created, since the runner reads it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // the stand-in server that config_master_url / config_sync_url point at
        StandInServer server = StandInServer.start(18089, new File("target/standin-data"));
        if (args.length > 0) {
            // The first argument overrides the PNG path; Start reads it back as the start.png
            // property.
            System.setProperty("start.png", args[0]);
        }
        // Request.method runs just this one test method.
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Start {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            if (launchers.isEmpty()) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            }
            // When several activities are launchers, the first match is used.
            String name = launchers.get(0).activityInfo.name;
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Launcher activity: " + name);

            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // setup() takes the activity through create, start, resume and becoming visible;
            // idling the main looper then runs the work it posted.
            Activity activity = Robolectric.buildActivity(cls, main.setClassName(app, name)).setup().get();
            ShadowLooper.idleMainLooper();
            // a launcher that hands over to another activity and finishes: show the one it started
            Intent next;
            // Loops until an activity stays, since each activity it starts may itself hand over
            // and finish.
            while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("Handed over to: " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(nextClass, next).setup().get();
                ShadowLooper.idleMainLooper();
            }

            View decor = activity.getWindow().getDecorView();
            System.out.println("View tree:");
            dump(decor, 1);

            // createBitmap throws on a zero width or height, so the decor must already have been
            // laid out by setup.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/screenshots/start.png"));
            // Resolved against the absolute path, since a bare file name such as out.png has no
            // parent otherwise.
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath()
                    + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }

        private static void dump(View v, int depth) {
            StringBuilder sb = new StringBuilder();
            // Two spaces per level; the decor itself is printed at depth 1.
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                try {
                    // Ids created in code have no resource entry, so the numeric id is printed
                    // instead.
                    sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (Resources.NotFoundException e) {
                    sb.append(" id=").append(v.getId());
                }
            }
            if (v instanceof TextView) {
                sb.append(" text=\"").append(((TextView) v).getText()).append('"');
            }
            // Bounds are relative to the parent; for example, [0,48 720x96] is a view at x 0, y
            // 48, 720 by 96 pixels.
            sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                    .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
            // Only views that are not visible get a marker, which tells GONE apart from INVISIBLE.
            if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
            System.out.println(sb);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
