/*
 * Captures camera preview frames and turns each one into a smaller, rotated, planar YUV frame for
 * a preview player and a data callback. One shared instance is used throughout. startRecord opens
 * and configures the camera on a surface and registers itself for preview frames. onPreviewFrame
 * crops each NV21 frame through cutFrame and stamps it in microseconds since the first frame, and
 * stopRecord or surfaceDestroyed releases the camera. The camera, holder, timing fields and fps
 * counters are shared state across these calls.
 */
package hd.hdmedia;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

class HDVideoRecorder implements
        android.view.SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The private constructor and this static instance mean every caller shares one camera, holder
     * and set of counters.
     */
    private static final HDVideoRecorder _hdvideoRecorder = new HDVideoRecorder();
    private HDVideoRecordDataCallback _callback;

    private Camera _camera;
    private long startTime = -1;
    private HDVideoPlayer _previewPlay;
    /**
     * Requested preview size; cutFrame indexes the raw NV21 buffer with these values, so they must
     * match the size set on the camera.
     */
    private int videoRawWidth = 640;
    private int videoRawHeight = 480;

    /**
     * Crop offsets into the raw frame: xPos skips source rows counted from the bottom, and yPos
     * skips source columns.
     */
    private int xPos = 0;// w
    private int yPos = 0;// h
    /**
     * Output size after the quarter turn in cutFrame; xPos + outWidth must not exceed
     * videoRawHeight and yPos + outHeight must not exceed videoRawWidth, so 480 and 360 fit a
     * 640x480 frame.
     */
    private int outWidth = 480;
    private int outHeight = 360;

    private HDVideoRecorder() {
    }

    public static HDVideoRecorder getInstance() {
        return _hdvideoRecorder;
    }

    /**
     * @return false when the camera could not be opened or set up; it is then released.
     */
    public boolean startRecord(SurfaceView surfaceView, HDVideoPlayer previewPlay) {
        // Resetting startTime makes the next frame's timestamp 0 again.
        this.startTime = -1;
        this.holder = surfaceView.getHolder();

        // Opens and configures the camera at once on this holder; on failure _camera is left null,
        // which is what the return value reports.
        this.surfaceCreated(this.holder);

        _previewPlay = previewPlay;
        return _camera != null;
    }

    public void stopRecord() {
        // Only a holder stored by startRecord or setSurface leads to a release, and clearing it
        // makes a second call do nothing.
        if (this.holder != null) {
            this.surfaceDestroyed(holder);
            this.holder = null;
        }
    }

    public void setDataCallback(
            HDVideoRecordDataCallback videoCallback) {
        _callback = videoCallback;
    }

    /**
     * Switches the recording camera's flash between torch and off; with no camera open it does
     * nothing.
     */
    public void changeTorchStatus() {
        if (_camera == null) {
            return;
        }
        Camera.Parameters parameters = _camera.getParameters();
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        _camera.setParameters(parameters);
    }

    // ===============================================
    // SurfaceHolder
    // ===============================================
    private SurfaceHolder holder = null;

    public void setSurface(SurfaceView surfaceView) {
        // Only stores the holder; no camera is opened until surfaceCreated runs.
        this.holder = surfaceView.getHolder();
    }

    public void surfaceCreated(SurfaceHolder holder) {

        try {
            // A failure to open is only printed, and the method returns without configuring
            // anything.
            _camera = Camera.open();
            Log.i("Camera", "surface open");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // =============== set config==============
            _camera.setPreviewDisplay(holder);

            Camera.Parameters parameters = _camera.getParameters();

            List<Integer> suppf = parameters
                    .getSupportedPreviewFormats();
            // NV21 is the layout cutFrame reads: a full Y plane followed by half-resolution rows
            // of interleaved V and U bytes.
            parameters.setPreviewFormat(ImageFormat.NV21);

            List<int[]> suppFps = parameters
                    .getSupportedPreviewFpsRange();
            List<Camera.Size> supSize = parameters
                    .getSupportedPreviewSizes();
            parameters.getSupportedPictureSizes();

            parameters.getSupportedVideoSizes();

            // The supported lists are only logged; the chosen format and size are not checked
            // against them, and a rejected setting throws into the catch below.
            Log.i("wz-videoRecord", "sup preview formates:" + suppf.toString());
            Log.i("wz-videoRecord", "sup preview fps : " + suppFps.toString());
            Log.i("wz-videoRecord", "sup preview size : " + supSize.toString());

            parameters.setPreviewSize(videoRawWidth, videoRawHeight);

            _camera.setParameters(parameters);

            // From here on, each preview frame is delivered to onPreviewFrame.
            _camera.setPreviewCallback(this);

            int cameraID = 0;

            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // This picks the first back-facing camera. If there is none, camera 0 is used for the
            // orientation.
            for (int i = 0; i < numberOfCameras; ++i) {
                Camera.getCameraInfo(i, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraID = i;
                    break;
                }

            }
            Camera.getCameraInfo(cameraID, cameraInfo);

            // display rotation is taken as 0 degrees
            int rotate = 0;

            // A front-facing preview is mirrored, so the sensor angle is turned back the other
            // way. For example, an orientation of 270 gives a rotation of 90.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotate = (cameraInfo.orientation + rotate) % 360;
                rotate = (360 - rotate) % 360; // compensate the mirror
            } else {
                // back-facing
                rotate = (cameraInfo.orientation - rotate + 360) % 360;
            }
            _camera.setDisplayOrientation(rotate);

            _camera.startPreview();

        } catch (Exception e) {
            e.printStackTrace();
            // A camera that could not be set up sends no frames, so it is released.
            surfaceDestroyed(holder);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        try {
            // Opens a camera on this holder with a YV12 preview format and registers for frames;
            // any failure is only printed.
            _camera = Camera.open();

            _camera.setPreviewDisplay(holder);

            Camera.Parameters params = _camera.getParameters();

            params.setPreviewFormat(ImageFormat.YV12);

            _camera.setParameters(params);

            _camera.startPreview();

            _camera.setPreviewCallback(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing and nulling _camera lets changeTorchStatus and the return value of startRecord
        // see that no camera is open.
        if (_camera != null)
            _camera.release();
        _camera = null;
    }

    // ===============================================
    // PreviewCallback
    // ===============================================

    private long frameCount;
    /**
     * Previous frame's timestamp, in microseconds since the first frame.
     */
    private long lastTime;
    /**
     * Frames counted in the last completed second; fpsC counts the frames of the current one.
     */
    private int fps;
    private int fpsC;

    /**
     * Whole second, counted from the first frame, at which fps was last updated.
     */
    private long lastTimeS;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Wall-clock milliseconds times 1000 give microseconds, so timestamps keep only
        // millisecond precision.
        long nowTime = System.currentTimeMillis();
        nowTime *= 1000; // to us

        // The first frame after startRecord fixes startTime, so its timestamp is 0 and a frame 40
        // ms later gets 40000.
        if (this.startTime < 0) {
            this.startTime = nowTime;
        }
        nowTime -= startTime;

        byte[] dataCuted = cutFrame(data);
        // The preview player gets the cropped frame with timestamp 0, while the callback gets the
        // relative microsecond time.
        if (_previewPlay != null)
            _previewPlay.pushVideo(dataCuted, 0);
        if (_callback != null) {
            _callback.videoRecordDataCallback(dataCuted, nowTime);
        }

        String msg;

        long nowTimeS = nowTime / 1000000;

        fpsC++;

        msg = "--vedio data come  :" + frameCount + "\n" + "--nowTime is     :"
                + nowTime + "\n" + "--lastTime is    :" + lastTime + "\n"
                + "--time passed is :" + (nowTime - lastTime) + "\n"
                + "--frame per s    :" + fps;

        // When the whole-second value advances, fps takes the frames counted so far, including
        // this one, and the counter restarts.
        if ((nowTimeS - lastTimeS) >= 1) {
            fps = fpsC;
            fpsC = 0;

            lastTimeS = nowTimeS;
        }

        lastTime = nowTime;

        ++frameCount;
    }

    /**
     * Builds a planar Y, U, V frame of outWidth x outHeight from an NV21 frame of videoRawWidth x
     * videoRawHeight, turning it a quarter turn. Output column x reads source row videoRawHeight -
     * xPos - x - 1, and output row y reads source column yPos + y. The result is width*height*1.5
     * bytes, 259200 for 480x360.
     */
    private byte[] cutFrame(byte[] rawData) {
        int y2w = outHeight * outWidth;

        byte[] cutedFrame = new byte[(int) (outHeight * outWidth * 1.5)];

        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {

                // With zero offsets, output (0,0) reads source row 479, column 0, which is byte
                // 306560, and output (479,359) reads row 0, column 359.
                int dstPos = y * outWidth + x;
                int srcPos = (videoRawHeight - xPos - x - 1) * videoRawWidth
                        + (yPos + y);

                cutedFrame[dstPos] = rawData[srcPos];
            }
        }

        // Chroma is half size in both directions, and each source chroma row holds videoRawWidth
        // interleaved bytes. The odd byte of each pair is the U sample, written to the plane right
        // after Y, at offset 172800 for 480x360.
        for (int y = 0; y < outHeight / 2; ++y) { // height
            for (int x = 0; x < outWidth / 2; ++x) { // width
                int dstPos = y2w + y * outWidth / 2 + x;
                int srcPos = videoRawWidth * videoRawHeight
                        + (videoRawHeight / 2 - xPos / 2 - x - 1)
                        * videoRawWidth + y * 2 + 1 + yPos;
                cutedFrame[dstPos] = rawData[srcPos];
            }
        }

        // The even byte of each pair is V, written to the last quarter-size plane starting at
        // y2w*5/4, which is 216000 for 480x360.
        for (int y = 0; y < outHeight / 2; ++y) {
            for (int x = 0; x < outWidth / 2; ++x) {
                int dstPos = y2w * 5 / 4 + y * outWidth / 2 + x;
                int srcPos = videoRawWidth * videoRawHeight
                        + (videoRawHeight / 2 - xPos / 2 - x - 1)
                        * videoRawWidth + y * 2 + yPos;
                cutedFrame[dstPos] = rawData[srcPos];
            }
        }

        return cutedFrame;
    }

    // ===============================================
    // Notification
    // ===============================================
    public interface HDVideoRecordDataCallback {
        /**
         * Receives each cropped frame with its timestamp in microseconds since the first frame of
         * the recording.
         */
        void videoRecordDataCallback(byte[] data, long timestamp);
    }

}
