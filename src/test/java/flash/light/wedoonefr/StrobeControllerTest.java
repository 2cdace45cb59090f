/*
 * Runs a StrobeController on its own thread against a Robolectric camera manager with a flash, and
 * checks the back torch and the black cover view as the light source changes and the strobe stops.
 * setUp starts each test with the torch off and the cover GONE. Each test calls start, waits for
 * the transitions it expects with AppRun.waitFor, then stops the strobe. The @After hook stops it
 * again afterwards.
 */
package flash.light.wedoonefr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrobeControllerTest {

    private CameraManager cameraManager;
    private StrobeController strobe;
    private ImageView displayLightBlack;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        cameraManager = Device.withFlash();
        cameraManager.setTorchMode(Device.BACK_CAMERA, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        displayLightBlack = new ImageView(activity);
        // GONE is never a state the strobe is seen to set, so a later VISIBLE or INVISIBLE proves
        // the strobe changed it.
        displayLightBlack.setVisibility(View.GONE);
    }

    @After
    public void stopStrobe() {
        // Every test calls start, so strobe is set by the time this runs.
        strobe.stop(false, false);
    }

    private void start(LightSource lightSource) {
        strobe = StrobeController.create(null, true, lightSource, new ImageView(activity), displayLightBlack, activity);
        // 20 ms phases let each wait see several on/off cycles quickly.
        strobe.onDuration = 20;
        strobe.offDuration = 20;
        new Thread(strobe).start();
    }

    private boolean torch() {
        return shadowOf(cameraManager).getTorchMode(Device.BACK_CAMERA);
    }

    @Test
    public void ledFlashesAndStopsSteadyOnOrOff() throws Exception {
        start(LightSource.LED);
        AppRun.waitFor("torch on", this::torch);
        AppRun.waitFor("torch off", () -> !torch());
        strobe.stop(true, false);
        // Gives the strobe thread time to act on the stop before the torch is read.
        Thread.sleep(100);
        assertTrue(torch());

        // Clears the stop flag so the same controller can run again on a fresh thread.
        strobe.stopped = false;
        new Thread(strobe).start();
        AppRun.waitFor("torch off", () -> !torch());
        strobe.stop(false, false);
        Thread.sleep(100);
        assertFalse(torch());
    }

    @Test
    public void screenIsCoveredInTheOffPhaseAndEndsUncovered() throws Exception {
        start(LightSource.SCREEN);
        AppRun.waitFor("cover shown", () -> displayLightBlack.getVisibility() == View.VISIBLE);
        AppRun.waitFor("cover hidden", () -> displayLightBlack.getVisibility() == View.INVISIBLE);
        AppRun.waitFor("cover shown", () -> displayLightBlack.getVisibility() == View.VISIBLE);
        strobe.stop(false, false);
        Thread.sleep(100);
        AppRun.idle();
        assertEquals(View.INVISIBLE, displayLightBlack.getVisibility());
    }

    @Test
    public void lightSourceChangesWhileItRuns() throws Exception {
        start(LightSource.SCREEN);
        // Switched right after start, so the LED must join the cycle mid-run.
        strobe.setLightSource(LightSource.SCREEN_AND_LED);
        AppRun.waitFor("torch on", this::torch);
        AppRun.waitFor("torch off and cover shown", () -> !torch() && displayLightBlack.getVisibility() == View.VISIBLE);

        strobe.stop(true, true);
        Thread.sleep(100);
        AppRun.idle();
        assertTrue(torch());
        assertEquals(View.INVISIBLE, displayLightBlack.getVisibility());
    }
}
