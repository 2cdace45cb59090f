/*
 * Sets up the shadow device with one back-facing camera that has a flash, and reports the flash
 * system feature as present.
 */
package flash.light.wedoonefr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The host's part: the device the app runs on. */
class Device {

    /**
     * The id under which the camera is added, and under which AppRun reads the torch state.
     */
    static final String BACK_CAMERA = "0";

    /** A back camera with a flash, as FEATURE_CAMERA_FLASH and the camera service report it. */
    static CameraManager withFlash() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the package manager feature too, so a hasSystemFeature check agrees with the camera
        // service.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // StrobeController's camera search takes a camera only if its flash is available and its
        // lens facing is known and not front; these two keys meet both rules.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(cameraManager).addCamera(BACK_CAMERA, characteristics);
        return cameraManager;
    }
}
