/*
 * Tests video publish and play. Frames shot into the back camera are previewed, cut from 640x480
 * (a Y plane followed by interleaved VU pairs) into a rotated 480x360 planar YUV frame, sent as
 * alice, and drawn for a remote user together with its audio. The tests also cover the list form,
 * the torch, the cut layout, the audio-clocked HDVideoBuffer, and the HDStreamElement status when
 * play calls and players arrive in either order. tearDown stops recording and all video play.
 */
package hd.hdmedia;

import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static hd.hdmedia.MediaTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HDVideoTest {

    @ClassRule
    public static final RelayServer relay = new RelayServer();
    private final HDMediaModule module = HDMediaModule.getInstance();
    private final RendererView preview = new RendererView();

    @Before
    public void setUp() {
        addBackCamera();
        module.setAppId("app");
        setMicrophoneTone(500, 0.5);
        module.bindPreview(new SurfaceView(RuntimeEnvironment.getApplication()), preview);
    }

    @After
    public void tearDown() {
        module.stopVideoRecord();
        module.stopVideoPlay();
    }

    /**
     * Mean absolute difference of the unsigned bytes over a's length; b must be at least as long
     * as a.
     */
    private static double meanDifference(byte[] a, byte[] b) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        return sum / (double) a.length;
    }

    @Test
    public void recordedFramesArePreviewedAndDrawnForTheRemoteUserUntilStopped() throws Exception {
        PlayedAudio played = new PlayedAudio();
        EchoPeer peer = new EchoPeer("room", "remote");
        RendererView remote = new RendererView();
        module.bindViewToUserId("remote", remote);
        module.startVideoPlay("room", "remote", "alice");
        assertTrue(module.startVideoRecord("room", "alice"));
        byte[] frame = stripes(40);
        // shootFrames returns how many frames it shot, and each of them is expected to reach the
        // preview.
        int shot = shootFrames(frame, 3000);

        byte[] cut = cutFrame(frame);
        assertEquals(shot, preview.frames);
        // The preview's Y plane is the first 480 * 360 bytes of the cut frame.
        assertArrayEquals(Arrays.copyOf(cut, 480 * 360), preview.renderer._y);
        waitUntil(8000, () -> remote.frames > 10);
        assertEquals(480, remote.renderer._width);
        assertEquals(360, remote.renderer._height);
        // The received planes may differ slightly from the cut frame; a mean gap under 10 per byte
        // passes.
        assertTrue(meanDifference(Arrays.copyOf(cut, 480 * 360), remote.renderer._y) < 10);
        // U is the quarter-size plane after Y: bytes 172800 to 216000, which is 240 by 180.
        assertTrue(meanDifference(Arrays.copyOfRange(cut, 480 * 360, 480 * 360 * 5 / 4), remote.renderer._u) < 10);
        waitUntil(5000, () -> module.getCurrentVolumes("remote") > 0.2);
        // each chunk is written while the track still plays the one before
        assertTrue("underruns " + played.underruns, played.underruns < 10);

        // After play stops and 300 ms pass, another second of frames adds none to the remote view.
        module.stopVideoPlay("room", "remote");
        Thread.sleep(300);
        int frames = remote.frames;
        shootFrames(frame, 1000);
        assertEquals(frames, remote.frames);
        assertTrue(played.allReleased());
        peer.close();
    }

    @Test
    public void listFormPlaysEachNamedUserEvenBeforeItsViewAndStopAllStops() throws Exception {
        EchoPeer first = new EchoPeer("room", "remote1");
        EchoPeer second = new EchoPeer("room", "remote2");
        // Play starts before any view is bound, and views bound afterwards still receive frames.
        module.startVideoPlay("room", new ArrayList<>(Arrays.asList("remote1", "remote2")), "alice");
        RendererView view1 = new RendererView();
        RendererView view2 = new RendererView();
        module.bindViewToUserId("remote1", view1);
        module.bindViewToUserId("remote2", view2);
        module.startVideoRecord("room", "alice");
        byte[] frame = stripes(40);
        shootFramesUntil(frame, 10000, () -> view1.frames > 5 && view2.frames > 5);
        waitUntil(5000, () -> module.getCurrentVolumes("remote2") > 0.2);
        // Closing one peer brings only that user's volume down to 0.
        second.close();
        waitUntil(5000, () -> module.getCurrentVolumes("remote2") == 0);

        // With no arguments every user stops, so a further second of frames draws nothing.
        module.stopVideoPlay();
        Thread.sleep(300);
        int frames = view1.frames + view2.frames;
        shootFrames(frame, 1000);
        assertEquals(frames, view1.frames + view2.frames);
        first.close();
    }

    @Test
    public void torchGoesOnAndOff() throws Exception {
        module.startVideoRecord("room", "alice");
        Camera camera = recordingCamera();
        // Each call flips the recording camera's flash between torch and off.
        module.changeTorchStatus();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        module.changeTorchStatus();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        module.stopVideoRecord();
        // With recording stopped there is no camera, and the toggle still returns normally.
        module.changeTorchStatus();
        assertNull(recordingCamera());
    }

    @Test
    public void cutFrameRotatesAndCropsIntoPlanarYuv() throws Exception {
        byte[] raw = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < raw.length; i++) {
            // Each byte depends on its position, so a byte taken from the wrong place fails the
            // check.
            raw[i] = (byte) (i * 31 + i / 640 * 7);
        }
        byte[] cut = cutFrame(raw);
        // 480 * 360 * 3 / 2 = 259200 bytes, laid out as Y, then U, then V.
        assertEquals(480 * 360 * 3 / 2, cut.length);
        // output (x, y) is raw column y of row 479 - x; U is the odd byte of each VU pair, V the even
        for (int[] p : new int[][]{{0, 0}, {479, 0}, {0, 359}, {123, 45}}) {
            // For (123, 45), cut index 45 * 480 + 123 = 21723 comes from raw index 356 * 640 + 45
            // = 227885; output rows use only the first 360 raw columns, so 280 columns are
            // cropped.
            assertEquals(raw[(479 - p[0]) * 640 + p[1]], cut[p[1] * 480 + p[0]]);
        }
        for (int[] p : new int[][]{{0, 0}, {239, 179}, {17, 99}}) {
            // For (17, 99), the VU pair sits at 307200 + 222 * 640 + 198 = 449478, and U lands at
            // 172800 + 99 * 240 + 17 = 196577.
            int vu = 640 * 480 + (239 - p[0]) * 640 + p[1] * 2;
            assertEquals(raw[vu + 1], cut[480 * 360 + p[1] * 240 + p[0]]);
            assertEquals(raw[vu], cut[480 * 360 * 5 / 4 + p[1] * 240 + p[0]]);
        }
    }

    @Test
    public void videoBufferHoldsFramesUntilTheAudioClockPassesAndRefusesPast200() {
        // At 16000 Hz with 16-bit samples, 0.01 s is 320 bytes.
        HDVideoBuffer buffer = new HDVideoBuffer(16000, 0.01f, 1);
        buffer.pushVideo(new byte[]{1}, 100);
        buffer.pushAudio(new byte[320], 50);
        // The audio stamped 50 comes before the frame's 100, so the frame waits.
        assertNull(buffer.popVideo());
        buffer.pushAudio(new byte[320], 150);
        // Later-stamped audio merely arriving is not enough to release the frame.
        assertNull(buffer.popVideo());
        assertEquals(320, buffer.popAudio(320).length);
        // Once 320 bytes of audio have been popped, the frame stamped 100 is released.
        assertArrayEquals(new byte[]{1}, buffer.popVideo());

        // Of 205 frames stamped 0, all due at once, 201 are kept, so pushes are refused once more
        // than 200 are held.
        for (int i = 0; i < 205; i++) {
            buffer.pushVideo(new byte[]{2}, 0);
        }
        int frames = 0;
        while (buffer.popVideo() != null) {
            frames++;
        }
        assertEquals(201, frames);
    }

    @Test
    public void streamElementSwitchesBetweenAudioAndVideoAndWaitsForItsView() {
        HDStreamElement playFirst = new HDStreamElement("a");
        // Play asked before any player exists waits for its view.
        playFirst.startVideoPlay();
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW, playFirst.getCurrentStatus());
        // The player is built with the 1 s and 3 s video latencies.
        playFirst.setPlayer(new HDVideoPlayer(16000, 1, 3, 480, 360, new RendererView(), false));
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY, playFirst.getCurrentStatus());
        // Switching to audio drops the player, and asking for video again goes back to waiting for
        // a view.
        playFirst.startAudioPlay();
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY, playFirst.getCurrentStatus());
        assertFalse(playFirst.hasPlayer());
        playFirst.startVideoPlay();
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW, playFirst.getCurrentStatus());
        playFirst.stopVideoPlay();
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY, playFirst.getCurrentStatus());

        HDStreamElement bindFirst = new HDStreamElement("b");
        // Binding the player first does not start play; startVideoPlay then goes straight to
        // VIDEOPLAY.
        bindFirst.setPlayer(new HDVideoPlayer(16000, 1, 3, 480, 360, new RendererView(), false));
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY, bindFirst.getCurrentStatus());
        bindFirst.startVideoPlay();
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY, bindFirst.getCurrentStatus());
        bindFirst.stopVideoPlay();
    }
}
