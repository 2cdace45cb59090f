/*
 * Turns the phone into a light source: the camera LED, a full-brightness screen view, or both,
 * plus a strobe, an auto-off countdown, a colour switcher, a rate dialog and an ad banner. The LED
 * is driven in one of three ways by API level: CameraManager.setTorchMode on 23 and up, a camera2
 * capture session sending FLASH_MODE_TORCH on 21 and 22, and legacy Camera flash-mode parameters
 * below that. The stopped flag links them all: turnOnLight clears it, stopAll and turnOffFlash set
 * it, and camera callbacks, the countdown, onStop and the surface callbacks read it. onCreate
 * lights the LED at launch, and onStop keeps a wake lock while lit or frees the camera while off.
 */
package flash.light.wedoonefr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import flash.light.wedoonefr.analytics.Analytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FlashlightActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Runs the strobe on its own thread. onCreate creates it and startStrobe reuses it, while
     * SessionStateCallback.onConfigured hands it the camera2 builder and session once they exist.
     */
    public StrobeController strobeController;
    /**
     * Strobe on and off times in milliseconds. changeStrobeMode rewrites them, and startStrobe
     * copies them into the controller each time it starts a run.
     */
    public int strobeOnMillis = 300;
    public int strobeOffMillis = 300;
    public OperationMode operationMode;
    public LightSource lightSource = LightSource.LED;
    /**
     * 0 means a steady flashlight, and 1 to 3 are strobe speeds. changeStrobeMode steps through
     * them in the order 0, 1, 2, 3, then back to 0.
     */
    public int strobeMode;
    /**
     * onStop sets this and onResume clears it. While it is set, turnOffFlash releases the camera
     * completely instead of only switching the flash off.
     */
    private boolean paused;

    /**
     * onResume registers it so that torchOn follows the system torch state even when another app
     * changes the torch. onStop and onDestroy unregister it.
     */
    public CameraManager.TorchCallback torchCallback;
    Timer timer;
    CountdownTask timerTask;
    Handler handler;
    /**
     * startTimer sets this flag. CountdownTask clears it when the count reaches zero or the light
     * is off, and onStop and stopAll read it.
     */
    boolean countdownRunning;
    /**
     * Seconds left on the auto-off countdown, or the preset chosen while the light is off. The
     * field is static, so every instance of the activity shares it.
     */
    public static int countdownSeconds;

    private ImageView stopwatchInactiveIcon, stopwatchActiveIcon;
    private ImageView displayLightBlack;
    private TextView stopwatchText;
    private RelativeLayout colorSwitcherLayout, stopwatchLayout, menuLayout, optionsLayout;
    /**
     * Launch counter loaded by countViews. showRateDialog pins it to 1000, which closes the rate
     * dialog gate, and initAds uses its ranges to decide whether to show a banner.
     */
    int viewCount;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics cameraCharacteristics;
    private String cameraId;
    private SurfaceTexture previewTexture;
    public static Camera camera = null;
    private List<String> supportedFlashModes;
    /**
     * Torch state on API 23 and up. Calls to setTorchMode are skipped when the torch is already in
     * the requested state, and the flag changes only after a call succeeds or the torch callback
     * reports a change.
     */
    private boolean torchOn;
    boolean newUser;
    private ImageView menuIcon, ledGreenIcon, ledRedIcon, screenGreenIcon, screenRedIcon, duoRedIcon, duoGreenIcon;
    private boolean menuVisible;
    private LinearLayout strobeTimerHolder;
    AdView adView;
    ImageView displayLight, offIcon, onIcon;
    /**
     * Stays null until initAdsFlow reads the stored flag, so onResume can start ads only after
     * that first read.
     */
    Boolean adsEnabled;
    boolean adsShown = false;
    private RelativeLayout adsLayout;
    boolean hasFlash = true;
    /**
     * DeviceStateCallback sets this to true in onOpened and to false on disconnect or error.
     * turnOnFlash and onCreate read it only to choose which diagnostic event to log.
     */
    volatile boolean cameraOpened = false;
    volatile boolean cameraError = false;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    Camera.Parameters cameraParameters;
    /**
     * stopped is true while the light is off and is the main flag read by the callbacks, the
     * timers and the lifecycle methods.
     */
    boolean screenOn;
    boolean stopped;

    String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * The ads flow starts from onPostResume only when both this flag and adsShown are false.
     * onStop clears adsShown after it destroys the banner, so the next resume builds a new one.
     */
    private boolean adsInitialized = false;
    private SurfaceHolder surfaceHolder;
    /**
     * Makes surfaceCreated attach the legacy preview display only once.
     */
    private boolean previewSet = false;
    /**
     * Colour index from 0 to 9, stored under COLOR_NUMBER_KEY, which picks the power and menu icon
     * drawables.
     */
    int colorIndex = 0;

    /**
     * Returns whether this install counts as a new user for ads. The decision is made once and
     * stored.
     */
    private boolean shouldShowNewUserAds() {
        // Check if new or first launcha after update
        int newUser = Preferences.getInt(this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", -1);
        // -1 means the key has never been written. The stored values are 1 for a new user and 0
        // for an existing one, and later launches only read them.
        if (newUser == -1) {
            Log.d("MainActivityDebug", "This is new user for this version");
            // countViews has already run, so viewCount is 1 on the very first launch. An update
            // with an existing counter of, say, 5 stores 0 and gets false from then on.
            if (viewCount <= 1) {
                Log.d("MainActivityDebug", "First launch anyway");
                Preferences.putInt(this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", 1);
                return true;
            } else {
                Log.d("MainActivityDebug", "Minimum seconds launch");
                Preferences.putInt(this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", 0);
                return false;
            }
        } else if (newUser == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears stopped before lighting, so callbacks and timers that check it see the light as on.
     * SCREEN_AND_LED is handled by the final else branch.
     */
    private void turnOnLight() {
        stopped = false;
        if (lightSource == LightSource.LED) { // LED SOURCE ON
            turnOnFlash();
        } else if (lightSource == LightSource.SCREEN) { // SCREEN SOURCE ON
            showScreenLight();
        } else { // SCREEN + LED SOURCE ON
            turnOnFlash();
            showScreenLight();
        }
    }

    /**
     * For SCREEN this changes only the view and leaves stopped as it was; stopAll sets stopped
     * before it calls this method.
     */
    private void turnOffLight() {
        if (lightSource == LightSource.LED) { // LED SOURCE OFF
            turnOffFlash();
        } else if (lightSource == LightSource.SCREEN) { // SCREEN SOURCE OFF
            hideScreenLight();
        } else { // SCREEN + LED SOURCE OFF
            hideScreenLight();
            turnOffFlash();
        }
    }

    /**
     * On API 23 and up cameraDevice is assigned only by DeviceStateCallback, which this path never
     * opens. So the camera scan in initCamera2Torch runs again here, and it also replaces
     * cameraManager.
     */
    private void turnOffTorch() {
        if (cameraDevice == null || cameraId == null) {
            initCamera2Torch();
        }
        try {
            // Calls setTorchMode only when the torch is believed to be on. Any exception is
            // swallowed and leaves torchOn unchanged.
            if (torchOn) {
                cameraManager.setTorchMode(cameraId, false);
                torchOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets stopped first, so an onConfigured arriving later does not switch the LED back on. Each
     * API branch sends its own form of "flash off".
     */
    private void turnOffFlash() {
        stopped = true;
        try {
            if (isMarshmallow()) {
                turnOffTorch();
            } else if (isLollipop()) {
                // On API 21 and 22 the session is created asynchronously after openCamera. Until
                // onConfigured runs, no off request can be sent, and the call is only logged.
                if (captureRequestBuilder != null && captureSession != null) {
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } else {
                    Log.d("MainActivityDebug", "mBuilder/mSession == null at ON button");
                    trackEvent("mBuilder/mSession == null at ON button", "Warning", "Warning");
                }
            } else {
                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    trackStatus("Off clicked/no OFF mode");
                }
                // Writes the parameters, then reads them back from the camera to confirm the mode
                // really is off, and logs an event if it is not.
                camera.setParameters(cameraParameters);
                try {
                    if (!camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        trackEvent("Not off! Flashlight must be off, but on", "IMPORTANT!!!", "IMPORTANT ERROR");
                    }
                } catch (Exception e1) {
                    trackEvent("Error while check NOT OFF", "IMPORTANT!!!", "IMPORTANT ERROR");
                }
            }

            // While the activity is stopped, the camera is also released: legacy devices stop the
            // preview and drop the static handle, and API 21 and up go through closeCameraApi21,
            // which acts only when both the device and the session exist.
            if (paused) { // pause mode
                if (!isLollipop()) {
                    try {
                        if (cameraParameters != null) {
                            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            } else {
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            }
                        }
                    } catch (Exception e) {
                        trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
                    }

                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                } else {
                    try {
                        closeCameraApi21();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {

            Log.d("MainActivityDebug", "Exception while off");
            trackException(e, true);

            // releaseCamera needs the session, the texture and the device all to be non-null. Any
            // failure is caught as a Throwable, so the off path itself does not throw.
            if (isLollipop()) { // OFF Android 21
                logCameraState("While off A6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                try {
                    releaseCamera();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {

                // Reports the flash modes, the exception and which camera objects were null, then
                // still tries to release the legacy camera.
                logOffError(e, "Exception while off", isLollipop(), camera == null, cameraParameters == null);
                try {
                    if (cameraParameters != null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e1) {
                    trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
                }
                Log.d("MainActivityDebug", "cam == null ? " + (camera == null));
                if (camera != null) {
                    Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    /**
     * Lights the LED by API level. On API 21 and 22 the first press may only start opening the
     * camera; the torch then comes on in SessionStateCallback.onConfigured, because stopped is
     * false by then.
     */
    private void turnOnFlash() {

        // The camera id is looked up lazily. setTorchMode is skipped when torchOn is already true,
        // and a failure is only printed.
        if (isMarshmallow()) {
            if (cameraDevice == null || cameraId == null) {
                initCamera2Torch();
            }
            try {
                if (!torchOn) {
                    cameraManager.setTorchMode(cameraId, true);
                    torchOn = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isLollipop()) {
            // initLegacyCamera opens the camera2 device asynchronously, so captureSession is
            // usually still null right after this call, and the capture below is skipped.
            if (cameraDevice == null) {
                Log.d("MainActivityDebug", "mCameraDevice == null at OFF button");
                if (cameraOpened) {
                    logCameraState("While ON mCD Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                }
                initLegacyCamera();
            }
            if (captureRequestBuilder != null && captureSession != null) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                try {
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else if (cameraError) {
                logCameraState("While ON mB&mS Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
            }
        } else {
            // On pre-21 devices, initLegacyCamera opens the camera synchronously and fills
            // cameraParameters and supportedFlashModes before they are used below.
            if (camera == null) {
                Log.d("MainActivityDebug", "WARNING! cam == null while ON");
                trackStatus("cam == null while on");
                initLegacyCamera();
            }

            // Prefers TORCH, falls back to ON, and when the list has neither it still asks for
            // TORCH after logging the device's modes.
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else {
                trackStatus("No TORCH mode while On");
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(cameraParameters);
        }

    }

    /**
     * Shows or hides the strobe, timer, colour and options panels together, and stores the state
     * under KEY_MENU_STATE so that onCreate restores it. The options panel stays hidden on devices
     * without a flash.
     */
    private void toggleMenuVisibility() {
        trackEvent("Menu clicked", "Menu feature", "Menu visibility");
        if (menuVisible) {
            strobeTimerHolder.setVisibility(View.INVISIBLE);
            colorSwitcherLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.INVISIBLE);
            menuVisible = false;
            Preferences.putBoolean(FlashlightActivity.this, "FLASHLIGHT_ADS", "KEY_MENU_STATE", false);
            trackEvent("Menu hide", "Menu feature", "Menu visibility");
        } else {
            strobeTimerHolder.setVisibility(View.VISIBLE);
            colorSwitcherLayout.setVisibility(View.VISIBLE);
            if (hasFlash) {
                optionsLayout.setVisibility(View.VISIBLE);
            } else {
                optionsLayout.setVisibility(View.INVISIBLE);
            }
            menuVisible = true;
            Preferences.putBoolean(FlashlightActivity.this, "FLASHLIGHT_ADS", "KEY_MENU_STATE", true);
            trackEvent("Menu show", "Menu feature", "Menu visibility");
        }
    }

    /**
     * Moves strobeMode one step through the cycle. Going from 0 to 1 enters STROBE mode, runs at
     * 600/200 ms and starts the strobe if the light is lit. Going from 1 to 2 sets 350/200 ms, and
     * going from 2 to 3 sets 160/160 ms; both change a running controller in place. Going from 3
     * back to 0 returns to FLASHLIGHT.
     */
    private void changeStrobeMode() {

        if (strobeMode == 3) {
            trackScreen("Flashlight After Strobe");
            operationMode = OperationMode.FLASHLIGHT;
            strobeMode = 0;
            // Passes !stopped, so a lit light stays lit as a steady flashlight after the strobe
            // ends, and an unlit one stays dark.
            stopStrobe(!stopped);
        } else if (strobeMode == 2) {
            trackScreen("Strobe mode 3");
            strobeMode = 3;
            if (strobeController != null) {
                strobeController.onDuration = 160;
                strobeController.offDuration = 160;
            }
            strobeOnMillis = 160;
            strobeOffMillis = 160;
        } else if (strobeMode == 1) {
            trackScreen("Strobe mode 2");
            strobeMode = 2;
            if (strobeController != null) {
                strobeController.onDuration = 350;
                strobeController.offDuration = 200;
            }
            strobeOnMillis = 350;
            strobeOffMillis = 200;
        } else if (strobeMode == 0) {
            trackScreen("Strobe mode 1");
            operationMode = OperationMode.STROBE;
            strobeMode = 1;
            if (strobeController != null) {
                strobeController.onDuration = 600;
                strobeController.offDuration = 200;
                strobeController.setTorchOn(torchOn);
            }
            strobeOnMillis = 600;
            strobeOffMillis = 200;

            if (!stopped) {
                strobeDisabledIcon.setVisibility(View.INVISIBLE);
                strobeActiveIcon.setVisibility(View.VISIBLE);
                startStrobe();
            }

        }

        // The label shows the mode number, with 0 for the steady flashlight.
        strobeValue.setText("" + strobeMode);

    }

    /**
     * Creates the controller or reuses it, giving it the current camera handles, so that a camera
     * reopened since the last run is the one it drives. It then resets the stop flag and the
     * timings and runs the controller on a new thread.
     */
    private void startStrobe() {
        trackEvent("Start Strobe", "Strobe", "Strobe");
        if (strobeController == null) {
            strobeController = StrobeController.create(camera, isLollipop(), lightSource, displayLight, displayLightBlack, this);
            strobeController.setCaptureRequestBuilder(captureRequestBuilder);
            strobeController.setCaptureSession(captureSession);
        } else {
            strobeController.setLightSource(lightSource);
            strobeController.setCamera(camera);
            strobeController.setCaptureSession(captureSession);
            strobeController.setCaptureRequestBuilder(captureRequestBuilder);
        }

        strobeController.stopped = false;
        strobeController.onDuration = strobeOnMillis;
        strobeController.offDuration = strobeOffMillis;

        new Thread(strobeController).start();
        setStrobeIcon(true);
    }

    /**
     * A red icon marks a light source that is not selected and can be tapped;
     * updateLightSourceIcons hides the red icon of the selected source and shows its green one.
     */
    private void setupLightSourceButtons() {

        ledRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Led light button", "Features", "Light Source");
                // When lit, the screen light goes out and the LED takes its place.
                if (!stopped && lightSource != LightSource.LED) {
                    hideScreenLight();
                    turnOnFlash();
                }
                lightSource = LightSource.LED;
                // showScreenLight dims the power icon to alpha 20, so choosing the LED restores
                // full opacity (255).
                if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                    onIcon.setImageAlpha(255);
                } else {
                    onIcon.setAlpha(255);
                }
                if (strobeController != null) {
                    strobeController.setLightSource(lightSource);
                }
                updateLightSourceIcons(LightSource.LED);
            }
        });

        screenRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackEvent("Screen light button", "Features", "Light Source");
                // Switching to the screen while lit turns the LED off, and a running strobe is
                // told to use the screen first.
                if (!stopped) {
                    if (operationMode == OperationMode.STROBE) {
                        if (strobeController != null) {
                            strobeController.setLightSource(LightSource.SCREEN);
                        }
                    }
                    turnOffFlash();
                    // turnOffFlash marks the light as off, but the screen keeps it lit.
                    stopped = false;
                    showScreenLight();
                }
                lightSource = LightSource.SCREEN;
                updateLightSourceIcons(LightSource.SCREEN);
            }
        });

        duoRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Duo Light Button", "Features", "Light Source");

                // Only when the LED alone is lit is the screen added right away. Setting
                // lightSource makes later on and off calls drive both sources.
                if (lightSource == LightSource.LED && !stopped) {
                    showScreenLight();
                }
                lightSource = LightSource.SCREEN_AND_LED;
                if (strobeController != null) {
                    strobeController.setLightSource(lightSource);
                }
                updateLightSourceIcons(LightSource.SCREEN_AND_LED);
            }
        });
    }

    /**
     * Maps the colour index 0 to 9 to a power icon drawable. Any other value gets the default
     * icon.
     */
    private Drawable getPowerIcon(int iconNumber) {

        Drawable drawable = null;
        switch (iconNumber) {
            case 0:
                drawable = ContextCompat.getDrawable(this, R.drawable.poweron_new);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(this, R.drawable.on1);
                break;
            case 2:
                drawable = ContextCompat.getDrawable(this, R.drawable.on2);
                break;
            case 3:
                drawable = ContextCompat.getDrawable(this, R.drawable.on3);
                break;
            case 4:
                drawable = ContextCompat.getDrawable(this, R.drawable.on4);
                break;
            case 5:
                drawable = ContextCompat.getDrawable(this, R.drawable.on5);
                break;
            case 6:
                drawable = ContextCompat.getDrawable(this, R.drawable.on6);
                break;
            case 7:
                drawable = ContextCompat.getDrawable(this, R.drawable.on7);
                break;
            case 8:
                drawable = ContextCompat.getDrawable(this, R.drawable.on8);
                break;
            case 9:
                drawable = ContextCompat.getDrawable(this, R.drawable.on9);
                break;
            default:
                drawable = ContextCompat.getDrawable(this, R.drawable.poweron_new);
                break;

        }
        return drawable;
    }


    /**
     * A brightness of 1f forces full brightness for this window, and -1f
     * (BRIGHTNESS_OVERRIDE_NONE) hands control back to the system setting.
     */
    private void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * For each source, the selected icon shows green and the others show red, so exactly one green
     * icon is visible.
     */
    private void updateLightSourceIcons(LightSource source) {

        switch (source) {
            case LED:
                ledGreenIcon.setVisibility(View.VISIBLE);
                ledRedIcon.setVisibility(View.INVISIBLE);

                screenGreenIcon.setVisibility(View.INVISIBLE);
                screenRedIcon.setVisibility(View.VISIBLE);

                duoRedIcon.setVisibility(View.VISIBLE);
                duoGreenIcon.setVisibility(View.INVISIBLE);
                break;
            case SCREEN:
                ledGreenIcon.setVisibility(View.INVISIBLE);
                ledRedIcon.setVisibility(View.VISIBLE);

                screenGreenIcon.setVisibility(View.VISIBLE);
                screenRedIcon.setVisibility(View.INVISIBLE);

                duoRedIcon.setVisibility(View.VISIBLE);
                duoGreenIcon.setVisibility(View.INVISIBLE);
                break;
            case SCREEN_AND_LED:
                ledGreenIcon.setVisibility(View.INVISIBLE);
                ledRedIcon.setVisibility(View.VISIBLE);

                screenGreenIcon.setVisibility(View.INVISIBLE);
                screenRedIcon.setVisibility(View.VISIBLE);

                duoRedIcon.setVisibility(View.INVISIBLE);
                duoGreenIcon.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Sends one analytics event. Its action string joins the flash modes (or a fixed marker on API
     * 21 and up), the exception and the three flags, and its label is the manufacturer and model.
     * Failures are ignored so that logging cannot break the off path.
     */
    private void logOffError(Exception e, String errorMsg, boolean isAndroid6, boolean isCameraNull, boolean isParamsNull) {
        try {

            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String modes = "null";
            if (isLollipop()) {
                modes = "Android6";
            } else {
                if (supportedFlashModes != null) {
                    modes = "";
                    // For example, modes off and torch build " off torch", with a leading space
                    // before each mode.
                    for (String s : supportedFlashModes) {
                        modes = modes + " " + s;
                    }
                }
            }
            trackEvent(modes + " " + e.toString() + " " + isAndroid6 + " " + isCameraNull + " " + isParamsNull, errorMsg, manufacturer + " " + model);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the exception into a short description with the tracker's parser and sends it with the
     * given fatal flag.
     */
    private void trackException(Exception e, boolean isFatal) {
        Tracker tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerType.APP_TRACKER);
        // Build and send exception.
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(new StandardExceptionParser(this, null)
                        .getDescription(Thread.currentThread().getName(), e))
                .setFatal(isFatal)
                .build()
        );
    }

    /**
     * Uses the same mode string as logOffError, but with the given status as the event category.
     */
    private void trackStatus(String action) {
        try {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String modes = "null";
            if (isLollipop()) {
                modes = "Android6";
            } else {
                if (supportedFlashModes != null) {
                    modes = "";
                    for (String s : supportedFlashModes) {
                        modes = modes + " " + s;
                    }
                }
            }
            trackEvent(modes + " ", action, manufacturer + " " + model);
        } catch (Exception ignored) {
        }
    }

    /**
     * The parameters arrive as action, category, label, and are passed to the builder in the order
     * category, action, label.
     */
    private void trackEvent(String action, String category, String label) {
        Tracker tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerType.APP_TRACKER);

        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Reports which camera2 objects were null as one analytics event; any error while reporting is
     * ignored.
     */
    private void logCameraState(String action, boolean camDevNull, boolean builderNull, boolean sessionNull) {
        try {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            trackEvent("Android_6  " + camDevNull + " " + builderNull + " " + sessionNull, action, manufacturer + " " + model);
        } catch (Exception ignored) {
        }
    }

    private void setStopwatchIcon(boolean on) {
        if (on) {
            stopwatchActiveIcon.setVisibility(View.VISIBLE);
            stopwatchInactiveIcon.setVisibility(View.INVISIBLE);
        } else {
            stopwatchActiveIcon.setVisibility(View.INVISIBLE);
            stopwatchInactiveIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the colour index 0 to 9 to a menu icon drawable; any other value falls to the default
     * branch.
     */
    private Drawable getMenuIcon(int iconNumber) {

        Drawable drawable = null;
        switch (iconNumber) {
            case 0:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu_green);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu1);
                break;
            case 2:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu2);
                break;
            case 3:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu3);
                break;
            case 4:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu4);
                break;
            case 5:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu5);
                break;
            case 6:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu6);
                break;
            case 7:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu7);
                break;
            case 8:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu8);
                break;
            case 9:
                drawable = ContextCompat.getDrawable(this, R.drawable.menu9);
                break;
            default:
                drawable = ContextCompat.getDrawable(this, R.drawable.poweron_new);
                break;

        }
        return drawable;
    }


    /**
     * Picks the smallest output size for a SurfaceTexture. It throws IllegalStateException when
     * there are none, which DeviceStateCallback.onOpened catches.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private Size getOutputSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics =
                cameraManager.getCameraCharacteristics(cameraId);

        StreamConfigurationMap configurationMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] sizes = configurationMap.getOutputSizes(SurfaceTexture.class);

        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }

        // For example, for 1920x1080, 640x480 and 1280x720 the pick starts at 1920x1080. It moves
        // to 640x480 because that fits in both dimensions, and stays there because 1280x720 does
        // not fit under it.
        Size output = sizes[0];

        // Keeps the smallest size that is not larger in either dimension
        for (Size s : sizes) {
            if (output.getWidth() >= s.getWidth() && output.getHeight() >= s.getHeight()) {
                output = s;
            }
        }
        return output;
    }

    private void setStrobeIcon(boolean enabled) {
        if (enabled) {
            strobeDisabledIcon.setVisibility(View.INVISIBLE);
            strobeActiveIcon.setVisibility(View.VISIBLE);
        } else {
            strobeDisabledIcon.setVisibility(View.VISIBLE);
            strobeActiveIcon.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Runs on the Timer thread once a second and moves the work to the UI thread. It only counts
     * down the display; turning the light off is done by the Handler callback that startCountdown
     * schedules.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            System.out.println("Timer: " + countdownSeconds);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // When the count reaches zero or the light is off, the timer is cancelled, and
                    // no further ticks change the text.
                    if (countdownSeconds != 0 && !stopped) {
                        countdownSeconds--;
                        showCountdown(countdownSeconds);
                    } else {
                        timer.cancel();
                        countdownRunning = false;
                    }
                }
            });
        }
    }

    private ImageView strobeDisabledIcon;
    private ImageView strobeActiveIcon;
    private TextView strobeValue;

    /**
     * Leaves out the manufacturer when the model already begins with it (the check is
     * case-sensitive). For example, manufacturer "acme" with model "acme x1" gives "Acme X1", and
     * model "Z2" gives "Acme Z2".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Whole minutes are shown from 60 s up, because integer division drops the remainder: 45 shows
     * "45s", 90 shows "1m", 179 shows "2m", and 0 shows "00s".
     */
    private void showCountdown(int seconds) {
        if (seconds == 0) {
            stopwatchText.setText("00s");
        } else if (seconds < 60) {
            stopwatchText.setText(seconds + "s");
        } else {
            stopwatchText.setText(seconds / 60 + "m");
        }

    }

    /**
     * Turns on advertising-id collection on the shared app tracker before sending each screen
     * view.
     */
    private void trackScreen(String screenName) {
        Tracker tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * flashlightAfterStrobe and the current torch state are handed to the controller's stop call.
     * The strobe icon goes back to inactive even when no controller exists.
     */
    private void stopStrobe(boolean flashlightAfterStrobe) {
        trackEvent("Stop Strobe", "Strobe", "Strobe");
        setStrobeIcon(false);
        if (strobeController != null) {
            strobeController.stop(flashlightAfterStrobe, torchOn);
        }
    }

    /**
     * Shows the banner for a new user, for launch counts 6 to 999, for 1002 and up, or while
     * KEY_NEW_USER reads false. After the rate dialog pins the counter at 1000, launches 1000 and
     * 1001 give no banner unless one of the other conditions holds.
     */
    private void initAds() {

        boolean isNewUser = Preferences.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_NEW_USER", false);

        if (newUser || (viewCount > 5 && viewCount < 1000) || viewCount >= 1002 || !isNewUser) {
            trackScreen("FLASHLIGHT_ADS");
            adsLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAds);
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            // The banner is added to the ads container before the request loads, and onStop
            // removes it from that container.
            adsLayout.addView(adView);

            AdRequest adRequest =
                    new AdRequest.Builder()
                            .addTestDevice("9608703627C3E797CB5552922418A707")
                            .addTestDevice("73A49FF9775C3F95CB727E5FE0A760D5")
                            .addTestDevice("DB0C4E95051B581274ECEBCC2EA52A9F")
                            .addTestDevice("C13CD5C76AA13CB20BDD7994B39688A7")
                            .addTestDevice("88DB61268750BFAC74A3EC1C5DAA7D02")
                            .build();
            adView.loadAd(adRequest);
        } else {
            trackScreen("FLASHLIGHT_ADS_PENDING");
        }
        // Marks the banner as handled and clears adsInitialized, so onPostResume skips the flow
        // until onStop clears adsShown.
        adsShown = true;
        adsInitialized = false;
    }

    /**
     * Sends an event whose only payload is custom dimension 1; onPostResume passes the stored
     * start date here.
     */
    private void trackCustomDimension(String value) {

        Tracker tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerType.APP_TRACKER);

        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCustomDimension(1, value)
                .build());

    }

    /**
     * Capitalises the first letter after each whitespace. Characters that are not letters pass
     * through and keep the capital pending, so "2nd gen" becomes "2Nd Gen". Null or empty input is
     * returned unchanged.
     */
    private static String capitalizeWords(String phrase) {
        if (!TextUtils.isEmpty(phrase)) {
            final char[] chars = phrase.toCharArray();
            final StringBuilder res = new StringBuilder();
            boolean doCapitalizeNext = true;
            for (char c : chars) {
                if (doCapitalizeNext && Character.isLetter(c)) {
                    res.append(Character.toUpperCase(c));
                    doCapitalizeNext = false;
                } else {
                    if (Character.isWhitespace(c)) {
                        doCapitalizeNext = true;
                    }
                    res.append(c);
                }
            }
            phrase = res.toString();
        }

        return phrase;
    }

    /**
     * The stored count is written only while it is below 10000, so it stops at 9999, and every
     * later launch computes 10000 in memory.
     */
    private void countViews() {
        viewCount = Preferences.getInt(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 0);
        viewCount++;
        if (viewCount < 10000) {
            Preferences.putInt(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", viewCount);
        }
    }

    /**
     * Sets the counter to 1000 before showing the dialog, so stopAll's gate (above 2 and below
     * 1000) cannot open again after the dialog is first shown.
     */
    private void showRateDialog() {
        // Show Rate dialog
        viewCount = 1000;
        Preferences.putInt(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 1000);
        // AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(FlashlightActivity.this);
        builder.setMessage(getResources().getString(R.string.rate_content));
        builder.setTitle(getResources().getString(R.string.rate_title));
        builder.setCancelable(true);
        builder.setIcon(R.drawable.stars);
        builder.setNeutralButton(getResources().getString(R.string.rate_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Preferences.putString(FlashlightActivity.this, "FLASHLIGHT_ADS", "APP_RATE_SELECTED_BUTTON", "NEUTRAL");
                dialog.dismiss();
                trackEvent("No,Thanks", "CustomRate", "CustomRate");
            }
        });
        // The dislike action uses the dialog's positive slot and the five-star action uses its
        // negative slot, with "no thanks" as the neutral button.
        builder.setPositiveButton(getResources().getString(R.string.rate_dislike), new DislikeButtonListener());
        builder.setNegativeButton(getResources().getString(R.string.rate_5stars), new RateButtonListener());
        builder.create().show();
    }

    private boolean readAdsEnabled() {
        return Preferences.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_ENABLED", false);
    }

    /**
     * Writes the request-done flag before calling back into initAdsFlow. That second call
     * therefore takes the other branch, reads ads as enabled and builds the banner, so the two
     * methods recurse only once.
     */
    private void markNewUser() {
        Preferences.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_NEW_USER", true);
        Preferences.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_ENABLED", true);
        Preferences.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_REQUEST_DONE", true);
        initAdsFlow();

    }

    /**
     * Sets adsInitialized first so that onPostResume does not start the flow twice. On an install
     * without the request-done flag, it goes through markNewUser.
     */
    private void initAdsFlow() {
        adsInitialized = true;
        if (!isAdsRequestDone()) {
            markNewUser();
        } else {
            adsEnabled = readAdsEnabled();
            if (adsEnabled) {
                // Ads flow for old user
                Log.d("MainActivityDebug", "initAd @ processAd()");
                initAds();
            } else {
                trackScreen("NO_ADS_OLD_USER");
            }
        }
    }

    /**
     * Chooses the first camera that reports a flash and does not face front. Cameras whose facing
     * is unknown are skipped. When nothing matches, cameraId keeps its previous value, and an
     * event is logged if that value is empty.
     */
    @TargetApi(VERSION_CODES.M)
    private void initCamera2Torch() {
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String camID : cameraManager.getCameraIdList()) {

                cameraCharacteristics = cameraManager.getCameraCharacteristics(camID);

                // do we have a flash?
                if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null
                        && cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {

                    // exclude front-facing cameras
                    if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != null
                            && cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                            != CameraMetadata.LENS_FACING_FRONT) {

                        cameraId = camID;
                        break;
                    }
                }
            }
            if (cameraId == null || cameraId.equals("")) {
                trackEvent("No LED " + getDeviceName(), "Camera2", "Camera2");
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            trackEvent("Fatal Exception " + getDeviceName(), "Camera2", "Camera2");
        }
    }

    /**
     * On API 21 and up this only starts the asynchronous camera2 open. Below that, it creates a
     * wake lock without acquiring it, registers for surface callbacks, opens the legacy camera,
     * starts its preview, and reads the parameters and flash modes.
     */
    @SuppressWarnings("deprecation")
    private void initLegacyCamera() {
        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            hasFlash = openCameraApi21();
        } else {

            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "g15ab");

            try {
                SurfaceView preview = (SurfaceView) findViewById(R.id.surfaceView);
                surfaceHolder = preview.getHolder();
                surfaceHolder.addCallback(this);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    trackException(e, false);
                } catch (Exception ex) {
                    trackException(ex, true);
                    ex.printStackTrace();
                    return;
                }
            }

            try {
                // Camera.open returns null when there is no back-facing camera. The method then
                // returns early, leaving cameraParameters and hasFlash untouched.
                camera = Camera.open();
                if (camera != null) {
                    try {
                        if (surfaceHolder != null) {
                            camera.setPreviewDisplay(surfaceHolder);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        trackException(e, false);
                    }

                    try {
                        camera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                        trackException(e, false);
                    }
                } else {
                    return;
                }
                try {
                    if (camera != null) {
                        cameraParameters = camera.getParameters();
                        screenOn = powerManager.isScreenOn();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    trackException(e, true);
                }

                try {
                    supportedFlashModes = cameraParameters.getSupportedFlashModes();
                    // hasFlash is recomputed from the modes the camera reports, replacing the
                    // value taken from the package feature in onCreate.
                    hasFlash = hasFlashMode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                trackException(e, true);
                e.printStackTrace();
            }
        }
    }

    /**
     * A flash counts only when ON or TORCH is listed. A list with only OFF, or a null list, gives
     * false.
     */
    private boolean hasFlashMode() {
        return supportedFlashModes != null && (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON) ||
                supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
    }

    /**
     * Returns true as soon as openCamera accepts the request, before the device has opened. With a
     * null handler, DeviceStateCallback runs on the calling thread's looper.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private boolean openCameraApi21() {
        boolean hasFlash = false;
        if (Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String cameraId = findFlashCameraId();

            if (cameraId == null || cameraId.isEmpty()) {
                Log.d("MainActivityDebug", "No camera found!");
            } else {
                Log.d("MainActivityDebug", "Found one camera with flash! Id = " + cameraId);
                try {
                    cameraManager.openCamera(cameraId, new DeviceStateCallback(), null);
                    hasFlash = true;
                } catch (Throwable ignored) {
                    hasFlash = false;
                    Log.d("MainActivityDebug", "CameraAccessException: Failed to open the camera");
                }
            }
        }
        return hasFlash;
    }

    /**
     * Returns the first flash camera that does not face front, or an empty string. A missing
     * characteristic fails when it is unboxed, and the Throwable catch ends the scan with the
     * empty result.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private String findFlashCameraId() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING)
                        != CameraMetadata.LENS_FACING_FRONT
                        && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    return id;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return "";
    }

    /**
     * Acts only when both the device and the session exist. It sends an off request first, then
     * releases the camera on an AsyncTask background thread, and releases it inline if that task
     * cannot be started.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private void closeCameraApi21() {

        if (cameraDevice != null && captureSession != null) {

            // Try to turn off the flash and then close the camera.
            try {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_OFF);
                captureSession.capture(captureRequestBuilder.build(), null, null);
                Log.d("MainActivityDebug", "close(): turning flash off");
            } catch (Throwable ignored) {
                Log.d("MainActivityDebug", "close(): Failed to turn flash off");
            }

            try {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        try {
                            releaseCamera();
                        } catch (Throwable throwable) {
                            Log.d("MainActivityDebug", "Catch 111");
                            throwable.printStackTrace();
                        }
                        return null;
                    }

                }.execute();

            } catch (Exception e) {
                Log.d("MainActivityDebug", "Catch at closeCameraAndroid6()");
                try {
                    releaseCamera();
                } catch (Throwable throwable) {
                    Log.d("MainActivityDebug", "Catcked Throwable stopCamera()");
                    throwable.printStackTrace();
                }
            }
        }
    }

    private boolean isLollipop() {
        return Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP;
    }

    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= VERSION_CODES.M;
    }

    /**
     * Closes the session, then the texture, then the device, and clears the device and session
     * fields so that the next turnOnFlash on API 21 or 22 reopens the camera. A null field throws,
     * so callers wrap this call in a Throwable catch.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    private void releaseCamera() {

        captureSession.close();
        previewTexture.release();
        cameraDevice.close();
        cameraDevice = null;
        captureSession = null;
        Log.d("MainActivityDebug", "Flash turned off finished A6");

    }

    /**
     * Returns the stored flag from before the dialog. The first call returns false, shows the
     * dialog, and lights the screen and stores the flag when OK is tapped. Later calls return
     * true, and onCreate then lights the screen itself.
     */
    private boolean showNoLedWarning() {
        boolean shown = Preferences.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "NO_LED_WARNING_SHOWN", false);
        if (!shown) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.no_led_msg))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showScreenLight();
                            Preferences.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "NO_LED_WARNING_SHOWN", true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return shown;
    }

    /**
     * Swaps in the on icon, fades the light view from 0 to 1 over 400 ms, and makes it visible
     * when the fade starts. It also dims the power icon to alpha 20, forces full brightness and
     * hides the banner.
     */
    private void showScreenLight() {
        offIcon.setVisibility(View.INVISIBLE);
        onIcon.setVisibility(View.VISIBLE);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                displayLight.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(400);
        displayLight.startAnimation(animation);
        if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            onIcon.setImageAlpha(20);
        } else {
            onIcon.setAlpha(20);
        }

        setScreenBrightness(1f);
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fades the light view out over 200 ms and sets it to GONE only when the fade ends. It returns
     * brightness to the system and shows the banner again.
     */
    private void hideScreenLight() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                displayLight.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200);
        displayLight.startAnimation(animation);
        setScreenBrightness(-1f);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    private void setupButtons() {

        // offIcon is shown while the light is off, so a tap on it lights it. keepScreenOn on both
        // icons keeps the display awake while either one is showing.
        offIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onIcon.setKeepScreenOn(true);
                offIcon.setKeepScreenOn(true);

                menuIcon.setImageDrawable(getMenuIcon(colorIndex));

                offIcon.setVisibility(View.INVISIBLE);
                onIcon.setVisibility(View.VISIBLE);
                try {
                    turnOnLight();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any countdown set while the light was off, and strobe mode if it is selected,
                // start together with the light.
                if (operationMode == OperationMode.STROBE || countdownSeconds > 0) {

                    if (countdownSeconds > 0) {
                        startCountdown();
                    }
                    if (operationMode == OperationMode.STROBE) {
                        startStrobe();
                    }
                }
            }
        });

        onIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAll();
            }
        });

    }

    /**
     * Sets stopped first, so CountdownTask, onConfigured and onStop see the light as off. It then
     * drops the pending auto-off callback and stops the strobe without leaving a steady light on.
     */
    private void stopAll() {
        stopped = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (operationMode == OperationMode.STROBE) {
            stopStrobe(false);
        }
        turnOffLight();
        // The rate dialog can appear only after the third launch and until showRateDialog pins the
        // counter at 1000.
        if (viewCount > 2 && viewCount < 1000) {
            showRateDialog();
        }
        menuIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.menu_3));
        onIcon.setVisibility(View.INVISIBLE);
        offIcon.setVisibility(View.VISIBLE);
        setStopwatchIcon(false);
        // A running countdown is reset to 0. A preset chosen while off with no countdown running
        // is kept, so the next tap of the power button starts it.
        if (countdownRunning) {
            showCountdown(0);
            countdownSeconds = 0;
        }
    }

    /**
     * Restores the stored colour index and applies it to both icons. Each tap then advances it
     * from 0 to 9 and wraps back to 0, saving it every time.
     */
    private void setupColorSwitch() {
        colorIndex = Preferences.getInt(FlashlightActivity.this, "FLASHLIGHT_ADS", "COLOR_NUMBER_KEY", 0);
        onIcon.setImageDrawable(getPowerIcon(colorIndex));
        menuIcon.setImageDrawable(getMenuIcon(colorIndex));

        trackEvent("Launch color #" + colorIndex, "Feature", "Color");

        colorSwitcherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Switch color", "Feature", "Color");
                colorIndex++;
                if (colorIndex > 9) {
                    colorIndex = 0;
                }
                Preferences.putInt(FlashlightActivity.this, "FLASHLIGHT_ADS", "COLOR_NUMBER_KEY", colorIndex);
                onIcon.setImageDrawable(getPowerIcon(colorIndex));
                menuIcon.setImageDrawable(getMenuIcon(colorIndex));
            }
        });
    }


    private void setupTimerButton() {

        stopwatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While lit, the remaining time jumps to the next step above it and the countdown
                // restarts. For example, 15 s left becomes 20, 25 becomes 40, 9 becomes 20, and
                // from 179 up each tap adds 60, so 200 becomes 260.
                if (!stopped) {
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 9) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 19) {
                        countdownSeconds = 20;
                    } else if (countdownSeconds < 39) {
                        countdownSeconds = 40;
                    } else if (countdownSeconds < 59) {
                        countdownSeconds = 60;
                    } else if (countdownSeconds < 119) {
                        countdownSeconds = 120;
                    } else if (countdownSeconds < 179) {
                        countdownSeconds = 180;
                    } else if (countdownSeconds >= 179) {
                        countdownSeconds = countdownSeconds + 60;
                    }
                    startCountdown();
                    trackEvent("Add countdown time when counting", "Countdown", "Countdown time update");
                } else {
                    // Only while off
                    Log.d("MainActivityDebug", "Clicked timer value == " + countdownSeconds);
                    // While off, the presets cycle 0, 10, 20, 40, 60, 120, 180, then back to 0.
                    // Any other value is left unchanged by this branch.
                    if (countdownSeconds == 0) {
                        countdownSeconds = 10;
                    } else if (countdownSeconds == 10) {
                        countdownSeconds = 20;
                    } else if (countdownSeconds == 20) {
                        countdownSeconds = 40;
                    } else if (countdownSeconds == 40) {
                        countdownSeconds = 60;
                    } else if (countdownSeconds == 60) {
                        countdownSeconds = 120;
                    } else if (countdownSeconds == 120) {
                        countdownSeconds = 180;
                    } else if (countdownSeconds == 180) { // reset timer
                        countdownSeconds = 0;
                    }
                }

                showCountdown(countdownSeconds);
            }
        });
    }

    /**
     * Starts the once-a-second display timer and schedules one auto-off callback. Removing earlier
     * callbacks first means that adding time replaces the deadline: with 40 s the callback runs
     * after 40,000 ms.
     */
    private void startCountdown() {

        if (!countdownRunning) {
            trackEvent("Countdown started", "Countdown", "Countdown action");
        }

        setStopwatchIcon(true);
        startTimer();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                trackEvent("Turn off by countdown", "Countdown", "Countdown action");
                stopStrobe(false);
                stopAll();
            }
        };
        // The Handler is created here, on the UI thread, so the auto-off callback also runs there
        // and can update the views.
        handler = new Handler();
        handler.postDelayed(runnable, countdownSeconds * 1000);
    }

    public boolean isAdsRequestDone() {
        return Preferences.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_REQUEST_DONE", false);
    }

    /**
     * A Timer cannot be reused after cancel, so a new one is created each time. The first tick
     * comes after 1 s and later ticks follow every second.
     */
    public void startTimer() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timerTask = new CountdownTask();
        timer.schedule(timerTask, 1000, 1000);
        countdownRunning = true;

    }

    /**
     * Switches the light off before the activity finishes. On API 23 and up it turns off the torch
     * and drops the manager, and on legacy devices it releases the camera. API 21 and 22 do
     * nothing here and close the camera2 device in onDestroy.
     */
    @Override
    public void onBackPressed() {
        if (strobeController != null) {
            strobeController.stop(false, torchOn);
        }
        try {
            if (isMarshmallow()) {

                try {
                    if (cameraManager != null && cameraId != null) {
                        if (torchOn) {
                            cameraManager.setTorchMode(cameraId, false);
                            torchOn = false;
                        }
                        cameraManager = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (!isLollipop()) {

                try {
                    if (cameraParameters != null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    trackEvent("NO OFF_MODE in LIST" + supportedFlashModes, "Important!!!", "Error");
                }

                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    cameraParameters = null;
                    Log.d("MainActivityDebug", " CAM = NULL");
                }
            }
        } catch (Exception e) {
            trackEvent("A<6 " + e, "Error on BackPressed", "Error while off");
        }

        super.onBackPressed();
    }

    /**
     * Binds the views and counts the launch. It then decides whether the user is new, detects a
     * flash, opens the right camera path, restores the menu, creates the strobe controller and
     * lights the chosen source at launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        strobeTimerHolder = (LinearLayout) findViewById(R.id.strobe_timer_holder);
        strobeActiveIcon = (ImageView) findViewById(R.id.iv_strobe_active);
        strobeDisabledIcon = (ImageView) findViewById(R.id.iv_strobe_disabled);
        strobeValue = (TextView) findViewById(R.id.strobe_value);
        displayLightBlack = (ImageView) findViewById(R.id.displayLightBlack);
        colorSwitcherLayout = (RelativeLayout) findViewById(R.id.rl_colorswitcher);
        stopwatchActiveIcon = (ImageView) findViewById(R.id.iv_stopwatch_active);
        stopwatchInactiveIcon = (ImageView) findViewById(R.id.iv_stopwatch_not_active);
        stopwatchText = (TextView) findViewById(R.id.tv_stopwatch);
        stopwatchLayout = (RelativeLayout) findViewById(R.id.stopWatchLayout);
        menuLayout = (RelativeLayout) findViewById(R.id.rl_menuLayout);
        menuIcon = (ImageView) findViewById(R.id.iv_menu);
        optionsLayout = (RelativeLayout) findViewById(R.id.rl_options);
        ledGreenIcon = (ImageView) findViewById(R.id.led_light_green);
        ledRedIcon = (ImageView) findViewById(R.id.led_light_red);
        screenGreenIcon = (ImageView) findViewById(R.id.screen_light_green);
        screenRedIcon = (ImageView) findViewById(R.id.screen_light_red);
        duoRedIcon = (ImageView) findViewById(R.id.duo_light_red);
        duoGreenIcon = (ImageView) findViewById(R.id.duo_light_green);

        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenuVisibility();
            }
        });

        setupTimerButton();

        // Must run before shouldShowNewUserAds, because that method reads viewCount.
        countViews();

        newUser = shouldShowNewUserAds();
        try {
            hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception ignored) {
        }

        offIcon = (ImageView) findViewById(R.id.off);
        onIcon = (ImageView) findViewById(R.id.on);
        displayLight = (ImageView) findViewById(R.id.displayLight);

        setupColorSwitch();

        // On API 23 and up, the camera is looked up only when a flash is reported. Below that,
        // initLegacyCamera runs anyway and may recompute hasFlash.
        if (isMarshmallow()) {
            if (hasFlash) {
                initCamera2Torch();
            }
        } else {
            initLegacyCamera();
        }

        if (hasFlash) {
            lightSource = LightSource.LED;
        } else {
            lightSource = LightSource.SCREEN;
        }

        // Check first menu launch

        menuVisible = Preferences.getBoolean(FlashlightActivity.this, "FLASHLIGHT_ADS", "KEY_MENU_STATE", false);

        if (menuVisible) {
            strobeTimerHolder.setVisibility(View.VISIBLE);
            colorSwitcherLayout.setVisibility(View.VISIBLE);
            if (hasFlash) {
                optionsLayout.setVisibility(View.VISIBLE);
            } else {
                optionsLayout.setVisibility(View.INVISIBLE);
            }
            trackEvent("Launch with menu", "Menu feature", "Menu visibility");

        } else {
            strobeTimerHolder.setVisibility(View.INVISIBLE);
            colorSwitcherLayout.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.INVISIBLE);
            trackEvent("Launch without menu", "Menu feature", "Menu visibility");
        }
        updateLightSourceIcons(lightSource);
        setupLightSourceButtons();

        // On API 21 and 22 the builder and session are normally still null here. onConfigured
        // passes the real ones to the controller later.
        strobeController = StrobeController.create(camera, isLollipop(), lightSource, displayLight, displayLightBlack, this);

        if (isLollipop()) {
            strobeController.setCaptureRequestBuilder(captureRequestBuilder);
            strobeController.setCaptureSession(captureSession);
        }

        if (hasFlash) {

            // The light is treated as on from launch, so the on icon is shown and a tap on it
            // stops everything.
            offIcon.setVisibility(View.INVISIBLE);
            onIcon.setVisibility(View.VISIBLE);

            if (isMarshmallow()) {
                try {
                    if (!torchOn) {
                        cameraManager.setTorchMode(cameraId, true);
                        torchOn = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // doInBackground does nothing, so onPostExecute runs the legacy or camera2 turn-on
                // on the UI thread a little after onCreate returns.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        try {
                            stopped = false;
                            if (isLollipop()) {
                                if (cameraDevice == null) {
                                    if (cameraOpened) {
                                        Log.d("MainActivityDebug", "WARNING! mCameraDevice == null at first launch");
                                        logCameraState("First launch mCD Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                                    }
                                    initLegacyCamera();
                                }
                                // With an asynchronous open still pending, this branch is skipped,
                                // and onConfigured switches the torch on because stopped is false.
                                if (captureRequestBuilder != null && captureSession != null) {
                                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);

                                    captureSession.capture(captureRequestBuilder.build(), null, null);
                                } else if (cameraError) {
                                    logCameraState("First launch mB&mS Android 6", cameraDevice == null, captureRequestBuilder == null, captureSession == null);
                                }
                            } else {
                                if (camera == null) {
                                    Log.d("MainActivityDebug", "WARNING! cam == null at first launch");
                                    trackStatus("cam == null first launch");
                                    initLegacyCamera();
                                }

                                if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                } else if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                } else {
                                    trackStatus("No TORCH mode while First launch");
                                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                }
                                camera.setParameters(cameraParameters);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            trackException(e, true);
                            logOffError(e, "Exception first launch", isLollipop(), camera == null, cameraParameters == null);
                        }
                    }
                }.execute();
            }
        } else {
            // Without a flash the screen becomes the light. It is lit directly only when the
            // warning was already acknowledged on an earlier launch.
            boolean warningShown = showNoLedWarning();

            if (warningShown) {
                showScreenLight();
                if (adView != null) {
                    adView.setVisibility(View.INVISIBLE);
                }
            }
        }
        setupButtons();
        try {

            boolean appLaunchedByWidget = getIntent().getBooleanExtra("launchedWidget", false);

            if (appLaunchedByWidget) {
                trackEvent("Widget click", "Widget", "Widget");
            }

        } catch (Exception e) {
            trackEvent("Error while read the intent", "Widget", "Widget");
        }

    }


    /**
     * Releases the banner and then the camera by API level: on 23 and up the torch is turned off
     * and its callback unregistered, legacy devices stop and release the camera, and 21 and 22
     * close the camera2 device.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivityDebug", "onDestroy()");

        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignored) {
        }

        if (isMarshmallow()) {
            try {
                if (torchOn) {
                    if (cameraManager != null && cameraId != null) {
                        cameraManager.setTorchMode(cameraId, false);
                        torchOn = false;
                        cameraManager.unregisterTorchCallback(torchCallback);
                        cameraManager = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (!isLollipop()) {
            try {
                if (cameraParameters != null) {
                    if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
            } catch (Exception e) {
                trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
            }
            Log.d("MainActivityDebug", "cam == null ? " + (camera == null));
            if (camera != null) {
                Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } else {
            try {
                Log.d("MainActivityDebug", "onDestroy() Close camera Android 6");
                closeCameraApi21();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On API 23 and up the menu fades from 0.9 to 1.0 alpha over 30 s and holds the final value.
     * The method also records the first-use date, restarts the ads flow if it is due, and rebinds
     * the strobe icon click listeners.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("MainActivityDebug", "onPostResume()");

        if (Build.VERSION.SDK_INT >= VERSION_CODES.M) {
            Animation animation = new AlphaAnimation(0.9f, 1.0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(30000);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationStart(Animation animation) {
                    menuLayout.setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setFillAfter(true);

            menuLayout.startAnimation(animation);
        }

        String startDate = Preferences.getString(FlashlightActivity.this, "FLASHLIGHT_ADS", "KEY_START_DATE", "null");

        // The first time, a user whose counter is already above 2 gets a fixed date. Anyone else
        // gets today's date in yyyy-MM-dd. The result is sent as custom dimension 1 on every
        // resume.
        if (startDate.equals("null")) {
            if (Preferences.getInt(FlashlightActivity.this, "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 0) > 2) {
                Preferences.putString(FlashlightActivity.this, "FLASHLIGHT_ADS", "KEY_START_DATE", "2017-01-01");
                startDate = "2017-01-01";
            } else {
                Calendar dateInput = Calendar.getInstance();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String today = dateFormat.format(dateInput.getTime());
                Preferences.putString(FlashlightActivity.this, "FLASHLIGHT_ADS", "KEY_START_DATE", today);
                startDate = today;
            }
        }

        trackCustomDimension(startDate);

        try {
            if (!adsInitialized && !adsShown) {
                initAdsFlow();
            }
        } catch (Exception e) {
            trackException(e, false);
        }

        strobeDisabledIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Strobe Mode", "Change Mode", "Mode");

                changeStrobeMode();
            }
        });
        // Both strobe icons go through changeStrobeMode, so a tap on the active icon when in mode
        // 3 returns to the steady flashlight.
        strobeActiveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (strobeMode == 3) {
                    trackScreen("Flashlight Mode");

                }
                changeStrobeMode();
            }
        });
    }

    /**
     * Clears paused, starts ads if the enabled flag is known and no banner is showing, and
     * releases a wake lock taken in onStop. It rebinds the power buttons if their listeners are
     * missing and, on API 23 and up, registers a fresh torch callback.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MainActivityDebug", "onResume()");
        paused = false;
        if (adsEnabled != null && !adsShown) {
            if (adsEnabled) {
                Log.d("MainActivityDebug", "init ad @ onResume()");
                initAds();
            }
        }


        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (!hasFlash) {
            hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }

        try {
            if (offIcon == null || onIcon == null || displayLight == null) {
                offIcon = (ImageView) findViewById(R.id.off);
                onIcon = (ImageView) findViewById(R.id.on);
                displayLight = (ImageView) findViewById(R.id.displayLight);
            }

            // Setup only on first lauch
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // hasOnClickListeners needs API 15. Below that, the listeners are set again on
                // every resume.
                if (!onIcon.hasOnClickListeners() || !offIcon.hasOnClickListeners()) {
                    setupButtons();
                }
            } else {
                setupButtons();
            }

        } catch (Exception e) {
            trackEvent("IMPORTANT EXCEPTION AT RESUME", "ERROR!!!!", "ERROR!!!!!");
        }


        if (isMarshmallow()) {
            if (cameraManager == null) {
                initCamera2Torch();
            }

            // The previous callback is unregistered before a new one is registered, so that only
            // one torch callback is attached at a time.
            if (torchCallback != null) {
                cameraManager.unregisterTorchCallback(torchCallback);
            }
            torchCallback = new CameraManager.TorchCallback() {

                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    torchOn = enabled;
                    Log.d("MainActivityDebug", "TORCH MODE SWITCH : " + enabled);
                }
            };

            // A null handler delivers torch callbacks on this thread's looper, which is the main
            // thread.
            cameraManager.registerTorchCallback(torchCallback, null);
        }

    }

    /**
     * Sets paused. When lit, it holds a partial wake lock for the remaining countdown plus 20 s,
     * or for 10 minutes: a 60 s countdown gives 80,000 ms. When off, it releases that lock and
     * frees the camera by API level.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivityDebug", "onStop()");
        paused = true;
        try {
            // The banner is destroyed and taken out of the layout only when the light is off or a
            // countdown runs. Clearing adsShown lets onResume or onPostResume build it again.
            if ((stopped || countdownRunning) && adView != null) {
                adsShown = false;
                adView.destroy();
                adsLayout.removeView(adView);
            }
        } catch (Exception ignored) {

        }

        if (!stopped) {
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyBestFlashlight");
            }
            if (countdownRunning) {
                wakeLock.acquire(countdownSeconds * 1000 + 20 * 1000);
            } else {
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes AT BACKGROUND*/);
            }
        } else {
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception ignored) {
            }
        }

        if (stopped) {

            if (isMarshmallow()) {

                try {
                    if (torchOn) {
                        cameraManager.setTorchMode(cameraId, false);
                        torchOn = false;
                    }
                    cameraManager.unregisterTorchCallback(torchCallback);
                    cameraManager = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (!isLollipop()) {
                try {
                    if (cameraParameters != null) {
                        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    trackEvent("SET OFF MODE FAIL" + supportedFlashModes, "Important!!!", "Error");
                }
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }

            } else {
                try {
                    closeCameraApi21();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Opens a mail chooser with a preset subject and empty body. If no app can handle it, the
     * intent is dropped silently, and the dialog is cancelled either way.
     */
    class DislikeButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int id) {

            // Track event
            trackEvent("DislikeIt", "CustomRate", "CustomRate");

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Flashlight flash.light.wedoonefr");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            try {
                startActivity(
                        Intent.createChooser(emailIntent, getApplicationContext()
                                .getResources()
                                .getString(R.string.rate_dislike_thanks)));
            } catch (ActivityNotFoundException ignored) {
            }
            dialog.cancel();
        }
    }


    /**
     * Opens this app's store listing, built from its own package name. If no app can handle the
     * view intent, nothing happens apart from closing the dialog.
     */
    class RateButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int id) {

            // Track event
            trackEvent("RateIt5Stars", "CustomRate", "CustomRate");

            final String appPackageName = getApplicationContext().getPackageName();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            //Try Google play
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            dialog.cancel();
        }

    }


    /**
     * Attaches the preview display to the legacy camera once, when the camera already exists at
     * the moment the surface appears.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        try {
            if (camera != null && !previewSet) {
                camera.setPreviewDisplay(surfaceHolder);
                previewSet = true;
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The preview is stopped only while the light is off. While it is lit, the preview and the
     * holder are left in place.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (stopped) {
            if (camera != null) {
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            surfaceHolder = null;
        }
    }

    /**
     * Receives the result of the camera2 open. onOpened prepares a still-capture request aimed at
     * an off-screen SurfaceTexture, sized by getOutputSize, and creates the session that
     * SessionStateCallback finishes. The failure callbacks close the device and clear the field,
     * so the next turnOnFlash reopens it.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    class DeviceStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            cameraOpened = true;
            try {
                captureRequestBuilder = cameraDevice
                        .createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                // Auto-exposure is set to ON so that the FLASH_MODE values written later by the on
                // and off paths are what control the LED.
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);

                previewTexture = new SurfaceTexture(1);
                Size previewSize = getOutputSize(cameraDevice.getId());
                previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(previewTexture);

                List<Surface> surfaces = new ArrayList<>();
                surfaces.add(previewSurface);
                captureRequestBuilder.addTarget(previewSurface);
                cameraDevice.createCaptureSession(surfaces,
                        new SessionStateCallback(),
                        null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d("MainActivityDebug", "onDisconnected");
            cameraOpened = false;
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("MainActivityDebug", "onError");
            cameraOpened = false;
            camera.close();
            cameraDevice = null;
            trackEvent("A6 Camera Device Error code=" + error, "Error", "Error");
        }
    }

    /**
     * Completes the asynchronous open. onConfigured stores the session, passes the builder and
     * session to the strobe controller, and sends a TORCH request if the light should already be
     * on. onConfigureFailed only logs, so captureSession stays null.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    class SessionStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigureFailed");
            trackStatus("A6 onConfiguredFailed");
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;

            if (strobeController != null) {
                strobeController.setCaptureRequestBuilder(captureRequestBuilder);
                strobeController.setCaptureSession(captureSession);
            }

            // This is where the LED actually lights after a launch or a press on API 21 and 22,
            // because the earlier capture attempts found no session.
            if (!stopped) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_TORCH);
                try {
                    captureSession.capture(captureRequestBuilder.build(), null, null);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }
}
