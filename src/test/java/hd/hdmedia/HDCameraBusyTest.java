/*
 * Checks that startVideoRecord returns false when the camera cannot be opened, by routing
 * Camera.open() through a Robolectric shadow that always throws.
 */
package hd.hdmedia;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertFalse;

/**
 * The shadow applies to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HDCameraBusyTest.BusyCamera.class)
public class HDCameraBusyTest {

    /** The device's camera while another app holds it: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    public void videoRecordingIsRefusedWhileTheCameraCannotBeOpened() {
        HDMediaModule module = HDMediaModule.getInstance();
        module.setAppId("app");
        // The app id and preview are set as for a normal recording, which leaves the camera open
        // as the step that fails.
        module.bindPreview(new SurfaceView(RuntimeEnvironment.getApplication()), new GLSurfaceView(RuntimeEnvironment.getApplication()));
        assertFalse(module.startVideoRecord("room", "alice"));
    }
}
