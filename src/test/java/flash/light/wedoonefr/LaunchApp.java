/*
 * One Robolectric test that finds the package's launch activity from its launch intent and builds
 * it through setup, on a device with a back camera that has a flash. It prints the class started,
 * the ids of the visible clickable views, the light source, the torch state and whether the screen
 * light shows. It asserts nothing; its output is meant for reading.
 */
package flash.light.wedoonefr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, on a device with a back camera and a flash, and
 * prints what the screen then shows. Run with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        CameraManager cameraManager = Device.withFlash();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is the one named by the launch intent's component, so the manifest decides
        // what starts.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        StringBuilder controls = new StringBuilder();
        listShown(activity.getWindow().getDecorView(), controls);
        System.out.println("Started " + launcher.getName());
        System.out.println("Visible controls:" + controls);
        // The cast holds only when the launch activity is FlashlightActivity.
        System.out.println("Light source: " + ((FlashlightActivity) activity).lightSource);
        System.out.println("LED torch on: " + shadowOf(cameraManager).getTorchMode(Device.BACK_CAMERA));
        System.out.println("Screen light on: " + activity.findViewById(R.id.displayLight).isShown());
    }

    private static void listShown(View view, StringBuilder out) {
        // isShown is true only when the view and all its ancestors are visible; only clickable
        // views are listed, each by its resource entry name.
        if (view.isShown() && view.isClickable()) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Recurses into each child in order, depth first, from the decor view down.
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                listShown(((ViewGroup) view).getChildAt(index), out);
            }
        }
    }
}
