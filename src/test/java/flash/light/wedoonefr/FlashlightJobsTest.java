/*
 * Robolectric tests that run FlashlightActivity through each job a user does: launching with and
 * without a flash, switching the light and its source, strobe, countdown, menu, colours, the rate
 * dialog, the banner, tracking, leaving the app and a widget launch. Each test seeds
 * SharedPreferences, launches through AppRun, clicks views and checks the shadow torch,
 * visibility, stored values, started intents and log output. Strobe and countdown checks poll in
 * real time, because the strobe runs on its own thread.
 */
package flash.light.wedoonefr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One test a job of FlashlightActivity, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightJobsTest extends AppRun {

    @Test
    public void launchWithFlashLightsTorchCountsAndRestoresState() {
        // Seeds an open menu and colour 4 before launch, so the start has to restore both; the on4
        // and menu4 drawables below prove it.
        prefs().edit().putBoolean("KEY_MENU_STATE", true).putInt("COLOR_NUMBER_KEY", 4).commit();
        launchWithFlash();

        assertTrue(torch());
        assertTrue(shown(R.id.on));
        assertFalse(shown(R.id.off));
        // From an empty store, the first launch counts as view 1.
        assertEquals(1, prefs().getInt("KEY_VIEW_COUNTER", 0));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()),
                prefs().getString("KEY_START_DATE", null));
        assertTrue(shown(R.id.strobe_timer_holder));
        assertTrue(shown(R.id.rl_options));
        assertEquals(R.drawable.on4, drawableOf(R.id.on));
        assertEquals(R.drawable.menu4, drawableOf(R.id.iv_menu));
    }

    @Test
    public void launchWithoutFlashWarnsOnceThenLightsScreen() {
        // Device is not set up here, so there is no flash feature and the activity warns instead
        // of lighting the LED.
        launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_led_msg), shadowOf(warning).getMessage());
        assertFalse(shown(R.id.displayLight));

        // The screen light shows, at full brightness, only after the warning is accepted.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(R.id.displayLight));
        assertEquals(1f, brightness(), 0f);

        // The second launch shows no new dialog, since the latest is still the first, and goes
        // straight to the screen light; the counter reaches 2.
        launch();
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown(R.id.displayLight));
        assertEquals(2, prefs().getInt("KEY_VIEW_COUNTER", 0));
    }

    @Test
    public void powerButtonSwitchesOffAndOn() {
        launchWithFlash();

        // Tapping the lit power icon switches the torch off and swaps the on and off icons.
        click(R.id.on);
        assertFalse(torch());
        assertTrue(shown(R.id.off));
        assertFalse(shown(R.id.on));

        click(R.id.off);
        assertTrue(torch());
        assertTrue(shown(R.id.on));
    }

    @Test
    public void lightSourceMovesTheLightAndIsUsedAtNextSwitchOn() {
        prefs().edit().putBoolean("KEY_MENU_STATE", true).commit();
        launchWithFlash();
        // With the menu open, the LED source starts selected, shown by its green icon.
        assertTrue(shown(R.id.led_light_green));

        // Choosing screen while lit moves the light at once: the torch goes off, the screen
        // lights, and the red and green icons of both sources swap.
        click(R.id.screen_light_red);
        assertFalse(torch());
        assertTrue(shown(R.id.displayLight));
        assertTrue(shown(R.id.screen_light_green));
        assertTrue(shown(R.id.led_light_red));

        click(R.id.on);
        // The screen light hides after a delay, so 300 ms of looper time pass before checking it
        // and the restored brightness of -1.
        idleFor(300);
        assertEquals(View.GONE, view(R.id.displayLight).getVisibility());
        assertEquals(-1f, brightness(), 0f);

        // Choosing both while off only changes the selection; the next switch-on lights the torch
        // and the screen together.
        click(R.id.duo_light_red);
        assertTrue(shown(R.id.duo_light_green));
        click(R.id.off);
        assertTrue(torch());
        assertTrue(shown(R.id.displayLight));
    }

    @Test
    public void strobeFlashesTheTorchAndStepsBackToSteadyLight() throws Exception {
        launchWithFlash();

        // The first tap starts strobe mode 1. Seeing the torch both off and on needs the strobe
        // thread, so waitFor polls in real time.
        click(R.id.iv_strobe_disabled);
        assertEquals("1", ((TextView) view(R.id.strobe_value)).getText().toString());
        assertTrue(shown(R.id.iv_strobe_active));
        waitFor("torch off in the strobe", () -> !torch());
        waitFor("torch on in the strobe", this::torch);

        // Each further tap steps the mode: mode 3 has an on time of 160 ms, and one more tap
        // leaves strobe, shown as 0.
        click(R.id.iv_strobe_active);
        click(R.id.iv_strobe_active);
        assertEquals(160, activity.strobeController.onDuration);
        click(R.id.iv_strobe_active);
        assertEquals("0", ((TextView) view(R.id.strobe_value)).getText().toString());
        // Gives the strobe thread time to end; as StrobeController.stop allows, the torch is then
        // left steadily on.
        Thread.sleep(400);
        assertTrue(torch());
        assertTrue(shown(R.id.iv_strobe_disabled));
    }

    @Test
    public void countdownCountsDownAndSwitchesOffAtZero() throws Exception {
        launchWithFlash();
        // Set while off, the first countdown step shows 10s.
        click(R.id.on);
        click(R.id.stopWatchLayout);
        TextView display = (TextView) view(R.id.tv_stopwatch);
        assertEquals("10s", display.getText().toString());

        // Switching on starts the countdown; the first tick to 9s comes from a real timer, hence
        // waitFor.
        click(R.id.off);
        assertTrue(shown(R.id.iv_stopwatch_active));
        waitFor("a tick of the display", () -> display.getText().toString().equals("9s"));

        // Moving the looper clock ten seconds carries the countdown to zero, which switches the
        // light off.
        idleFor(10_000);
        assertFalse(torch());
        assertTrue(shown(R.id.off));
    }

    @Test
    public void menuShowsAndHidesTheRowsAndIsKept() {
        launchWithFlash();
        // No KEY_MENU_STATE is seeded, so the menu rows start hidden.
        assertFalse(shown(R.id.strobe_timer_holder));

        click(R.id.rl_menuLayout);
        assertTrue(shown(R.id.strobe_timer_holder));
        assertTrue(shown(R.id.rl_colorswitcher));
        assertTrue(shown(R.id.rl_options));
        // Opening the menu stores its state for the next launch.
        assertTrue(prefs().getBoolean("KEY_MENU_STATE", false));

        click(R.id.rl_menuLayout);
        assertFalse(shown(R.id.rl_colorswitcher));
        assertFalse(prefs().getBoolean("KEY_MENU_STATE", true));
    }

    @Test
    public void colourSwitcherStepsTheIconsAndWrapsAround() {
        launchWithFlash();

        // Each tap steps the colour and stores it: from 0, the first tap gives 1, with the on1 and
        // menu1 icons.
        click(R.id.rl_colorswitcher);
        assertEquals(1, prefs().getInt("COLOR_NUMBER_KEY", 0));
        assertEquals(R.drawable.on1, drawableOf(R.id.on));
        assertEquals(R.drawable.menu1, drawableOf(R.id.iv_menu));

        // Nine more taps, ten in all, bring the number back to 0 and the default power icon.
        for (int step = 2; step <= 10; step++) {
            click(R.id.rl_colorswitcher);
        }
        assertEquals(0, prefs().getInt("COLOR_NUMBER_KEY", -1));
        assertEquals(R.drawable.poweron_new, drawableOf(R.id.on));
    }

    @Test
    public void rateDialogButtonsStoreMailAndOpenTheStore() {
        // A stored count of 2 makes this the third launch, in the range where the rate dialog
        // shows at the first switch-off.
        prefs().edit().putInt("KEY_VIEW_COUNTER", 2).commit();
        launchWithFlash();

        click(R.id.on);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_title), shadowOf(dialog).getTitle());
        // Showing the dialog sets the counter to 1000, out of the range, so it doesn't show again.
        assertEquals(1000, prefs().getInt("KEY_VIEW_COUNTER", 0));

        // Positive opens a chooser, and the mail intent sits inside it as EXTRA_INTENT.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());

        // Negative opens the store page, whose link ends with the app's package id.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("?id=flash.light.wedoonefr"));

        // Neutral only records which button was chosen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("NEUTRAL", prefs().getString("APP_RATE_SELECTED_BUTTON", null));
    }

    @Test
    public void bannerIsLoadedHiddenUnderTheScreenLightAndDestroyedOnLeaving() {
        prefs().edit().putBoolean("KEY_MENU_STATE", true).commit();
        launchWithFlash();
        RelativeLayout ads = (RelativeLayout) view(R.id.relativeLayoutAds);
        AdView banner = (AdView) ads.getChildAt(0);
        // The banner is the ads layout's first child; its load shows in the AdView log.
        assertTrue(logged("AdView", "loadAd"));

        // While the screen light is up the banner is hidden, so it doesn't cover the light; it
        // shows again once the light goes off.
        click(R.id.screen_light_red);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        click(R.id.on);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Leaving the activity destroys the banner.
        controller.pause().stop();
        assertTrue(logged("AdView", "destroy"));
    }

    @Test
    public void trackingReachesTheAppTracker() {
        // A string is stored where a boolean is read, so getBoolean throws ClassCastException; the
        // test expects it tracked as a non-fatal exception (exf=0).
        prefs().edit().putString("IS_ADS_REQUEST_DONE", "not a flag").commit();
        launchWithFlash();

        String date = prefs().getString("KEY_START_DATE", null);
        // The logged hits carry their type in t, the event category and action in ec and ea, and
        // the start date in the custom dimension cd1.
        assertTrue(logged("Analytics", "&t=event", "&ec=Menu feature", "&ea=Launch without menu"));
        assertTrue(logged("Analytics", "&cd1=" + date));
        assertTrue(logged("Analytics", "&t=exception", "&exd=ClassCastException (@", "&exf=0"));
        click(R.id.iv_strobe_disabled);
        // Starting strobe sends a screen view named after the mode.
        assertTrue(logged("Analytics", "&t=screenview", "&cd=Strobe mode 1"));
    }

    @Test
    public void leavingLitHoldsAWakeLockAndBackSwitchesOff() {
        launchWithFlash();
        // With strobe running, the light is on when the app is left.
        click(R.id.iv_strobe_disabled);

        // Leaving while lit takes a wake lock that keeps the light going; coming back releases it.
        controller.pause().stop();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        assertTrue(wakeLock.isHeld());

        controller.restart().resume();
        assertFalse(wakeLock.isHeld());

        // Back stops the strobe, switches the torch off and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.strobeController.stopped);
        assertFalse(torch());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetLaunchIsReported() {
        launchWithFlash();
        // A plain launch reports no widget click; the launchedWidget extra makes the next launch
        // report one.
        assertFalse(logged("Analytics", "Widget click"));

        launch(new Intent().putExtra("launchedWidget", true));
        assertTrue(logged("Analytics", "&ea=Widget click"));
    }

    private int drawableOf(int imageViewId) {
        // Reads which drawable resource the image was made from, to check the icons of a colour.
        return shadowOf(((ImageView) view(imageViewId)).getDrawable()).getCreatedFromResId();
    }
}
