/*
 * Robolectric tests for the rules under the jobs: countdown steps and rounding, strobe durations
 * and how strobe follows the light, what each source button moves, when the banner and the rate
 * dialog appear, how a new user is decided, torch and wake lock on leaving and coming back, and
 * the device name format. Several tests run from tables of input and expected value, with a
 * message naming the failing row.
 */
package flash.light.wedoonefr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightRulesTest extends AppRun {

    @Test
    public void countdownStepsWhileOffAndRoundsUpWhileLit() {
        launchWithFlash();
        click(R.id.on);
        TextView display = (TextView) view(R.id.tv_stopwatch);
        StringBuilder steps = new StringBuilder();
        // Seven taps while off step through the preset list, and the step after 3m wraps to 00s.
        for (int tap = 0; tap < 7; tap++) {
            click(R.id.stopWatchLayout);
            steps.append(display.getText()).append(' ');
        }
        assertEquals("10s 20s 40s 1m 2m 3m 00s ", steps.toString());

        click(R.id.off);
        // While lit, a tap rounds the seconds left up to the next step, and a value already on a
        // step moves to the next one: 8 gives 10, 15 gives 20, 50 gives 60. Past 180, the tap adds
        // a minute, so 200 gives 260.
        int[][] leftAndRounded = {{0, 10}, {8, 10}, {15, 20}, {38, 40}, {50, 60}, {118, 120}, {178, 180}, {200, 260}};
        for (int[] pair : leftAndRounded) {
            // The test writes the seconds left into the static field directly, which is why AppRun
            // resets it.
            FlashlightActivity.countdownSeconds = pair[0];
            click(R.id.stopWatchLayout);
            assertEquals(pair[1], FlashlightActivity.countdownSeconds);
        }
        // 260 s shows as 4m, whole minutes only.
        assertEquals("4m", display.getText().toString());
    }

    @Test
    public void strobeModesWhileOffStartWithTheLightAndStopWithIt() throws Exception {
        launchWithFlash();
        click(R.id.on);
        // Each tap while off steps the mode; the rows give on and off times in ms for modes 1 to
        // 3.
        int[][] durations = {{600, 200}, {350, 200}, {160, 160}};
        for (int[] onOff : durations) {
            click(R.id.iv_strobe_disabled);
            assertEquals(onOff[0], activity.strobeController.onDuration);
            assertEquals(onOff[1], activity.strobeController.offDuration);
        }
        // Choosing a mode while off doesn't start flashing.
        assertFalse(shown(R.id.iv_strobe_active));
        // A fourth tap goes back to steady flashlight mode, with the torch still off.
        click(R.id.iv_strobe_disabled);
        assertEquals(OperationMode.FLASHLIGHT, activity.operationMode);
        assertFalse(torch());

        // With mode 1 chosen while off, switching on starts the flashing.
        click(R.id.iv_strobe_disabled);
        click(R.id.off);
        waitFor("torch off in the strobe", () -> !torch());
        waitFor("torch on in the strobe", this::torch);

        click(R.id.on);
        assertFalse(torch());
        // 900 ms is longer than any on phase, so a torch still off shows no leftover thread lit it
        // again.
        Thread.sleep(900);
        assertFalse(torch());
    }

    @Test
    public void lightSourceSwitchingWhileLitMovesOnlyWhatTheButtonSays() {
        prefs().edit().putBoolean("KEY_MENU_STATE", true).commit();
        launchWithFlash();

        // Both: the torch and the screen are lit together.
        click(R.id.duo_light_red);
        assertTrue(torch());
        assertTrue(shown(R.id.displayLight));

        // Screen only: the torch goes off and the screen stays; the countdown can still be
        // started.
        click(R.id.screen_light_red);
        assertFalse(torch());
        assertTrue(shown(R.id.displayLight));
        click(R.id.stopWatchLayout);
        assertTrue(shown(R.id.iv_stopwatch_active));

        click(R.id.led_light_red);
        // With LED, the screen light hides after a delay, so 300 ms of looper time pass first.
        idleFor(300);
        assertTrue(torch());
        assertFalse(shown(R.id.displayLight));
        click(R.id.screen_light_red);

        click(R.id.on);
        idleFor(300);
        // Choosing LED while off lights nothing; the next switch-on uses the torch alone.
        click(R.id.led_light_red);
        assertFalse(torch());
        assertFalse(shown(R.id.displayLight));
        click(R.id.off);
        assertTrue(torch());
    }

    @Test
    public void bannerFollowsViewCountAndNewUser() {
        // The camera is registered once, and each launch below reuses it.
        Device.withFlash();
        // With ads enabled, the ads request done, a new user and NEW_USER_ADS_SHOW at 0, the
        // banner depends only on the view count.
        prefs().edit().putBoolean("IS_ADS_REQUEST_DONE", true).putBoolean("IS_ADS_ENABLED", true)
                .putBoolean("KEY_NEW_USER", true).putInt("NEW_USER_ADS_SHOW", 0).commit();
        // Rows of stored count and expected banner children; for example, 4 gives no banner and 5
        // gives one.
        int[][] storedAndBanners = {{4, 0}, {5, 1}, {998, 1}, {999, 0}, {1000, 0}, {1001, 1}};
        for (int[] pair : storedAndBanners) {
            prefs().edit().putInt("KEY_VIEW_COUNTER", pair[0]).commit();
            launch();
            assertEquals("stored count " + pair[0], pair[1], ((RelativeLayout) view(R.id.relativeLayoutAds)).getChildCount());
        }

        // A user who is no longer new gets a banner even at count 4.
        prefs().edit().putInt("KEY_VIEW_COUNTER", 4).putBoolean("KEY_NEW_USER", false).commit();
        launch();
        assertEquals(1, ((RelativeLayout) view(R.id.relativeLayoutAds)).getChildCount());

        // With ads disabled, no banner is added.
        prefs().edit().putBoolean("IS_ADS_ENABLED", false).commit();
        launch();
        assertEquals(0, ((RelativeLayout) view(R.id.relativeLayoutAds)).getChildCount());
    }

    @Test
    public void newUserIsDecidedOnceByTheFirstCount() {
        // The first launch, at count 1, stores NEW_USER_ADS_SHOW as 1, so a banner still shows at
        // the later count of 1000.
        launchWithFlash();
        assertEquals(1, prefs().getInt("NEW_USER_ADS_SHOW", -1));
        prefs().edit().putInt("KEY_VIEW_COUNTER", 1000).commit();
        launch();
        assertEquals(1, ((RelativeLayout) view(R.id.relativeLayoutAds)).getChildCount());

        // From a cleared store with count 2, the launch stores 0 instead, and a fixed start date
        // rather than the current day.
        prefs().edit().clear().putInt("KEY_VIEW_COUNTER", 2).commit();
        launch();
        assertEquals(0, prefs().getInt("NEW_USER_ADS_SHOW", -1));
        assertEquals("2017-01-01", prefs().getString("KEY_START_DATE", null));
    }

    @Test
    public void rateDialogShowsOnceFromTheThirdToThe999thLaunch() {
        Device.withFlash();
        // A stored 1 makes this the second launch, which is too early for the dialog.
        prefs().edit().putInt("KEY_VIEW_COUNTER", 1).commit();
        launch();
        click(R.id.on);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // At 999 the launch counts to 1000, which is out of the range.
        prefs().edit().putInt("KEY_VIEW_COUNTER", 999).commit();
        launch();
        click(R.id.on);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 998 launches as 999, the last launch in the range; the dialog shows once, and a second
        // switch-off adds none.
        prefs().edit().putInt("KEY_VIEW_COUNTER", 998).commit();
        launch();
        click(R.id.on);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(R.id.off);
        click(R.id.on);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void leavingOffReleasesTheTorchAndComingBackFollowsItAgain() throws Exception {
        launchWithFlash();
        controller.pause().stop();
        // Leaving with the light on keeps the torch on.
        assertTrue(torch());
        controller.restart().resume();
        click(R.id.on);
        controller.pause().stop();
        // Leaving with the light off holds no wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.restart().resume();
        // The torch is turned on from outside while the app is off, and on leaving the app
        // switches it off to match its own state.
        cameraManager.setTorchMode(Device.BACK_CAMERA, true);
        controller.pause().stop();
        assertFalse(torch());

        controller.restart().resume();
        click(R.id.off);
        controller.pause().stop();
        // Leaving while lit keeps the torch on, and destroying the activity switches it off.
        assertTrue(torch());
        controller.destroy();
        assertFalse(torch());
    }

    @Test
    public void deviceNameCapitalizesTheManufacturer() {
        // The first letter, and each letter after a non-letter, is made upper case. The model
        // alone is used when it starts with the manufacturer; otherwise the manufacturer comes
        // first. So "1st  maker" gives "1St  Maker", double space kept.
        ShadowBuild.setManufacturer("maker");
        ShadowBuild.setModel("z 10");
        assertEquals("Maker z 10", FlashlightActivity.getDeviceName());
        ShadowBuild.setModel("maker z 10");
        assertEquals("Maker Z 10", FlashlightActivity.getDeviceName());
        ShadowBuild.setManufacturer("1st  maker");
        assertEquals("1St  Maker maker z 10", FlashlightActivity.getDeviceName());
    }
}
