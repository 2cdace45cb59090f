/*
 * Base for the Robolectric tests. It resets the activity's static fields before each test, starts
 * FlashlightActivity from the package's launch intent with optional extras, and stops strobe and
 * countdown work afterward. Helpers read the shadow torch state, view visibility, window
 * brightness and logged messages, and run the main looper so posted UI work lands before asserts.
 * launch must come first, since the view, click and brightness helpers read the activity field it
 * sets.
 */
package flash.light.wedoonefr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts FlashlightActivity as the launcher does, and reads what a user gets. */
abstract class AppRun {

    ActivityController<FlashlightActivity> controller;
    FlashlightActivity activity;
    CameraManager cameraManager;

    /**
     * Static fields on FlashlightActivity outlive an activity, so without this reset a countdown
     * or camera left by one test would leak into the next.
     */
    @Before
    public void resetStaticState() {
        FlashlightActivity.countdownSeconds = 0;
        FlashlightActivity.camera = null;
    }

    @After
    public void stopThreads() {
        // stop(false, false) leaves the flash off and the cover hidden, so no strobe thread keeps
        // switching after the test.
        if (activity != null && activity.strobeController != null) {
            activity.strobeController.stop(false, false);
        }
        if (activity != null && activity.timer != null) {
            activity.timer.cancel();
        }
    }

    FlashlightActivity launch() {
        return launch(new Intent());
    }

    FlashlightActivity launch(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the real launch intent, so the manifest's launch activity is built; the given
        // extras, such as launchedWidget, are merged in.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtras(extras);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(FlashlightActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work the activity posted while starting, such as dialogs, before callers check
        // anything.
        idle();
        return activity;
    }

    FlashlightActivity launchWithFlash() {
        // The camera is registered before launch, so the activity starts on a device that has a
        // flash.
        cameraManager = Device.withFlash();
        return launch();
    }

    static SharedPreferences prefs() {
        // The same file the tests seed counters and flags in before launch and read back
        // afterward.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FLASHLIGHT_ADS", Context.MODE_PRIVATE);
    }

    boolean torch() {
        // Reads the torch state the shadow camera service holds for the back camera; cameraManager
        // is set only by launchWithFlash.
        return shadowOf(cameraManager).getTorchMode(Device.BACK_CAMERA);
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    float brightness() {
        // -1 is the window default with no override; 1 is full brightness.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    static void idle() {
        // Runs every task due now on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward, running tasks posted with delays up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls, running the main looper, for up to ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time, because the strobe thread sleeps in real time, not looper time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles on each pass so posts from the strobe thread reach the views before the check.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails once ten seconds have passed; otherwise polls again after 5 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * True only when one message for the tag contains every part; parts spread over several
     * messages don't count.
     */
    static boolean logged(String tag, String... parts) {
        for (String message : logs(tag)) {
            boolean all = true;
            for (String part : parts) {
                // With no parts, all stays true, so any message for the tag matches.
                all &= message.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
