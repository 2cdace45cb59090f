package flash.light.wedoonefr;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

/**
 * Flashes the chosen light on its own thread: on for onDuration, off for offDuration, both read
 * afresh each cycle, until stopped. The LED is switched the way FlashlightActivity switches it on
 * this API level. The screen light that the activity showed stays up; the off phase covers it with
 * displayLightBlack. Only the thread started last switches, so a thread left over from an earlier
 * start ends at its next step.
 */
public class StrobeController implements Runnable {

    public volatile int onDuration;
    public volatile int offDuration;
    public volatile boolean stopped;

    private final boolean lollipop;
    private final ImageView displayLightBlack;
    private final Activity activity;
    private volatile Camera camera;
    private volatile CameraCaptureSession captureSession;
    private volatile CaptureRequest.Builder captureRequestBuilder;
    private volatile LightSource lightSource;
    private volatile boolean torchOn;
    private volatile boolean coverShown;
    private String cameraId;
    private Thread thread;

    private StrobeController(Camera camera, boolean lollipop, LightSource lightSource, ImageView displayLightBlack, Activity activity) {
        this.camera = camera;
        this.lollipop = lollipop;
        this.lightSource = lightSource;
        this.displayLightBlack = displayLightBlack;
        this.activity = activity;
    }

    /**
     * displayLight is the activity's own screen light, which stays as the activity set it.
     */
    public static StrobeController create(Camera camera, boolean lollipop, LightSource lightSource, ImageView displayLight, ImageView displayLightBlack, Activity activity) {
        return new StrobeController(camera, lollipop, lightSource, displayLightBlack, activity);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setCaptureSession(CameraCaptureSession captureSession) {
        this.captureSession = captureSession;
    }

    public void setCaptureRequestBuilder(CaptureRequest.Builder captureRequestBuilder) {
        this.captureRequestBuilder = captureRequestBuilder;
    }

    public synchronized void setLightSource(LightSource lightSource) {
        this.lightSource = lightSource;
    }

    public void setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
    }

    @Override
    public void run() {
        synchronized (this) {
            thread = Thread.currentThread();
        }
        try {
            while (switchLight(true)) {
                Thread.sleep(onDuration);
                if (!switchLight(false)) {
                    break;
                }
                Thread.sleep(offDuration);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * With flashlightAfterStrobe the current source is left steadily on; otherwise the flash is
     * left off. The cover ends hidden either way.
     */
    public synchronized void stop(boolean flashlightAfterStrobe, boolean torchOn) {
        stopped = true;
        this.torchOn = torchOn;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (lightSource != LightSource.SCREEN) {
            setFlash(flashlightAfterStrobe);
        }
        showCover(false);
    }

    private synchronized boolean switchLight(boolean on) {
        if (stopped || thread != Thread.currentThread()) {
            return false;
        }
        if (lightSource != LightSource.SCREEN) {
            setFlash(on);
        }
        showCover(!on && lightSource != LightSource.LED);
        return true;
    }

    private void showCover(boolean shown) {
        coverShown = shown;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the field, so a late post cannot undo a newer state.
                displayLightBlack.setVisibility(coverShown ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setFlash(boolean on) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                if (cameraId == null) {
                    cameraId = findTorchCameraId(cameraManager);
                }
                cameraManager.setTorchMode(cameraId, on);
            } else if (lollipop) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE,
                        on ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                captureSession.capture(captureRequestBuilder.build(), null, null);
            } else {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
            torchOn = on;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same choice as FlashlightActivity.initCamera2Torch: the first camera with a flash whose
     * lens facing is known and not front.
     */
    private static String findTorchCameraId(CameraManager cameraManager) throws Exception {
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                    && facing != null && facing != CameraMetadata.LENS_FACING_FRONT) {
                return id;
            }
        }
        return null;
    }
}
