package example;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import hd.hdmedia.HDMediaModule;
import hd.hdmedia.MediaTestSupport;

/**
 * A small app for hdmedia, run under Robolectric: -Dhdmedia.role=publish records a tone and a
 * moving pattern as a user in a room; -Dhdmedia.role=play shows and plays that user and prints
 * what it gets each second. Room and user: -Dhdmedia.room, -Dhdmedia.user.
 */
@RunWith(RobolectricTestRunner.class)
public class HDMediaExample {

    private final String room = System.getProperty("hdmedia.room", "demo");
    private final String user = System.getProperty("hdmedia.user", "alice");
    private final HDMediaModule media = HDMediaModule.getInstance();

    @Test
    public void run() throws Exception {
        // The app id has to be set before any start call, or recording is refused with
        // HDEvent_ErrorNoAppId.
        media.setAppId("example-app");
        if ("publish".equals(System.getProperty("hdmedia.role"))) {
            publish(Integer.getInteger("hdmedia.seconds", 10));
        } else {
            play(Integer.getInteger("hdmedia.seconds", 30));
        }
    }

    private void publish(int seconds) throws Exception {
        // the device: a microphone that gives a 440 Hz tone and a back camera
        MediaTestSupport.setMicrophoneTone(440, 12000 / 32767.0);
        MediaTestSupport.addBackCamera();

        media.bindPreview(new SurfaceView(RuntimeEnvironment.getApplication()), new GLSurfaceView(RuntimeEnvironment.getApplication()));
        media.startVideoRecord(room, user);
        System.out.println("publishing " + user + " in room " + room + " for " + seconds + " s");
        // An NV21 frame is 640*480 luma bytes plus half as many chroma bytes, 460800 in all. Only
        // the luma plane is written here, so the chroma stays zero.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int n = 0; n < seconds * 15; n++) {
            for (int i = 0; i < 640 * 480; i++) {
                // The stripes are 40 px wide with an 80 px period and move 8 px per frame, so the
                // pattern repeats every 10 frames.
                frame[i] = (byte) ((i % 640 + n * 8) / 40 % 2 == 0 ? 220 : 30);
            }
            // A copy is handed over, so rewriting frame on the next pass cannot change the array
            // given before.
            Shadows.shadowOf(MediaTestSupport.recordingCamera()).invokePreviewCallback(frame.clone());
            // A 66 ms pause gives about 15 frames a second, which matches the seconds * 15 loop
            // count.
            Thread.sleep(66);
        }
        media.stopVideoRecord();
        System.out.println("stopped");
    }

    private void play(int seconds) throws Exception {
        // the device: a speaker that plays what the tracks are given
        MediaTestSupport.PlayedAudio speaker = new MediaTestSupport.PlayedAudio();
        // A one-element array, because the anonymous view can only change a captured variable
        // through an array.
        final int[] frames = {0};
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
                // This counts render requests in place of drawing, and the count is printed each
                // second.
                frames[0]++;
            }
        };
        media.setRoomStatusListener((roomId, address, isVideoRoom, isAdd, event) ->
                System.out.println("event " + event + " room=" + roomId + " user=" + address
                        + " video=" + isVideoRoom + " add=" + isAdd));
        media.bindViewToUserId(user, view);
        media.startVideoPlay(room, user, "viewer");
        System.out.println("playing " + user + " in room " + room + " for " + seconds + " s");
        for (int second = 1; second <= seconds; second++) {
            Thread.sleep(1000);
            float level = speaker.takeLevel();
            System.out.printf("%2d s: volume %.2f, buffer %.2f s, heard level %.2f, frames %d%n", second,
                    media.getCurrentVolumes(user), media.getBufferTime(user), level, frames[0]);
        }
        media.stopVideoPlay(room, user);
    }
}
