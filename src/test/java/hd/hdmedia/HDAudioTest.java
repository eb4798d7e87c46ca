/*
 * Exercises audio publish and play through HDMediaModule.getInstance() against one RelayServer. A
 * 500 Hz tone at half amplitude is recorded as alice and is expected to play back for a remote
 * user. The tests check volume, buffering, stopping, the list form, the latency and bit-rate
 * setters, and the HDAudioBuffer start, partial-pop and overrun rules. setUp sets the app id and
 * tone before each test, and tearDown stops both directions and restores the latencies.
 */
package hd.hdmedia;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static hd.hdmedia.MediaTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HDAudioTest {

    /**
     * One relay serves every test in the class.
     */
    @ClassRule
    public static final RelayServer relay = new RelayServer();
    private final HDMediaModule module = HDMediaModule.getInstance();
    private PlayedAudio played;

    @Before
    public void setUp() {
        module.setAppId("app");
        setMicrophoneTone(500, 0.5);
        played = new PlayedAudio();
    }

    @After
    public void tearDown() {
        module.stopAudioRecord();
        module.stopAudioPlay();
        // The latencies go back to 0.5 s and 2 s, so a test that changes them leaves the next one
        // unaffected.
        module.setAudioPlayLatency(0.5f);
        module.setAudioMaxLatency(2);
    }

    @Test
    public void recordedToneIsPlayedForTheRemoteUserUntilStopped() throws Exception {
        EchoPeer peer = new EchoPeer("room", "remote");
        module.startAudioPlay("room", "remote", "alice");
        assertTrue(module.startAudioRecord("room", "alice"));
        waitUntil(5000, () -> module.getBufferTime("remote") > 0);
        Thread.sleep(2000);
        assertEquals(500, frequency(played.take()), 25);
        // A sine of amplitude 0.5 has an RMS of 0.5 / √2 ≈ 0.354, which is the level expected for
        // the remote user; a user never played reads exactly 0.
        assertEquals(0.5 / Math.sqrt(2), module.getCurrentVolumes("remote"), 0.1);
        assertEquals(0, module.getCurrentVolumes("nobody"), 0);
        // each chunk is written while the track still plays the one before
        assertTrue("underruns " + played.underruns, played.underruns < 10);

        module.stopAudioPlay("room", "remote", "alice");
        // Wait out any chunks already queued and discard them, then expect 500 ms with nothing
        // played and every track released.
        Thread.sleep(300);
        played.take();
        Thread.sleep(500);
        assertEquals(0, played.take().length);
        assertEquals(0, module.getCurrentVolumes("remote"), 0);
        assertTrue(played.allReleased());
        peer.close();
    }

    @Test
    public void recordingAgainWhileRecordingKeepsOneCapture() throws Exception {
        EchoPeer peer = new EchoPeer("room", "remote");
        module.startAudioPlay("room", "remote", "alice");
        module.startAudioRecord("room", "alice");
        waitUntil(5000, () -> module.getBufferTime("remote") > 0);
        // This is a second start while alice is already recording.
        module.startAudioRecord("room", "alice");
        // one capture sends the tone once: the buffer stays near its 0.5 s play latency
        float most = 0;
        // Keeps the highest buffer time seen over 2.5 s, sampling every 20 ms.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            most = Math.max(most, module.getBufferTime("remote"));
        }
        assertTrue("buffered " + most, most < 1.5);
        peer.close();
    }

    @Test
    public void listFormPlaysEveryNamedUserAndStopAllStopsThem() throws Exception {
        EchoPeer first = new EchoPeer("room", "remote1");
        EchoPeer second = new EchoPeer("room", "remote2");
        module.startAudioPlay("room", new ArrayList<>(Arrays.asList("remote1", "remote2")), "alice");
        module.startAudioRecord("room", "alice");
        waitUntil(5000, () -> module.getCurrentVolumes("remote1") > 0.2 && module.getCurrentVolumes("remote2") > 0.2);

        // With no arguments, every listed user stops and both volumes read 0 at once.
        module.stopAudioPlay();
        assertEquals(0, module.getCurrentVolumes("remote1"), 0);
        assertEquals(0, module.getCurrentVolumes("remote2"), 0);
        Thread.sleep(300);
        played.take();
        Thread.sleep(500);
        assertEquals(0, played.take().length);
        first.close();
        second.close();
    }

    @Test
    public void playLatencySetOnTheModuleHoldsBackPlayback() throws Exception {
        module.setAudioPlayLatency(4);
        // The max latency is raised to 9 as well, so it lies above the 4 s play latency.
        module.setAudioMaxLatency(9);
        EchoPeer peer = new EchoPeer("room", "latent");
        module.startAudioPlay("room", "latent", "alice");
        module.startAudioRecord("room", "alice");
        // 4 s at 16000 is 128000 bytes of PCM: nothing is heard before that has arrived
        waitUntil(5000, () -> module.getBufferTime("latent") > 2.5);
        // At 2.5 s buffered, still under 4 s, no tone has reached the speaker yet.
        assertEquals(0, frequency(played.take()), 0);
        peer.close();
    }

    @Test
    public void settersIgnoreValuesOutsideTheirRanges() {
        module.setAudioPlayLatency(0);
        module.setAudioPlayLatency(10);
        module.setAudioMaxLatency(100);
        module.setVideoPlayLatency(20);
        module.setVideoMaxLatency(-1);
        module.setAudioBitRate(100000);
        module.setVideoBitRate(1000000);
        // Each out-of-range value was ignored, leaving the defaults: 0 and 10 for audio play
        // latency, 100 for audio max, 20 for video play, -1 for video max, and both bit rates.
        assertEquals(0.5f, module._audioPlayLatency, 0);
        assertEquals(2.0f, module._audioMaxLatency, 0);
        assertEquals(1.0f, module._videoPlayLatency, 0);
        assertEquals(3.0f, module._videoMaxLatency, 0);
        assertEquals(26000, module._audioBitRate);
        assertEquals(300000, module._videoBitRate);
        // 9.9 is accepted, while 10 was not.
        module.setAudioPlayLatency(9.9f);
        assertEquals(9.9f, module._audioPlayLatency, 0);
        // rates are in bps
        module.setAudioBitRate(64000);
        assertEquals(64000, module._audioBitRate);
        // Put the default of 26000 bps back.
        module.setAudioBitRate(26000);
    }

    @Test
    public void recordingNeedsARoomAndAUser() {
        assertFalse(module.startAudioRecord(null, "alice"));
        assertFalse(module.startAudioRecord("room", null));
    }

    @Test
    public void audioBufferStartsAboveItsLatencyPopsPartlyAndResetsOnOverrun() {
        // play latency 0.01 s and max latency 0.1 s at 16000: 320 and 3200 bytes of 16-bit PCM
        HDAudioBuffer buffer = new HDAudioBuffer(16000, 0.01f, 0.1f);
        // 300 bytes is under the 320-byte start threshold, so nothing can be popped yet.
        buffer.pushData(new byte[300]);
        assertNull(buffer.popData(100));
        byte[] chunk = new byte[200];
        chunk[0] = 7;
        chunk[150] = 9;
        buffer.pushData(chunk);
        assertEquals(500 / 32000f, buffer.getBufferTime(), 1e-6);
        // At 500 bytes, playback starts and 440 bytes come out, with chunk[0] landing at index 300
        // after the first 300 bytes.
        byte[] first = buffer.popData(440);
        assertEquals(7, first[300]);
        // Only 60 bytes remain, which is below 320, yet 50 come out because the threshold gates
        // only the start; chunk[150] is overall byte 450, index 10 here, and 10 bytes stay.
        byte[] second = buffer.popData(50);
        assertEquals(9, second[10]);
        assertEquals(10 / 32000f, buffer.getBufferTime(), 1e-6);

        for (int i = 0; i < 16; i++) {
            buffer.pushData(new byte[200]);
        }
        // 3210 bytes is above the 3200-byte max but is kept; the overrun is caught on the next
        // push.
        assertEquals(3210 / 32000f, buffer.getBufferTime(), 1e-6);
        buffer.pushData(new byte[100]);
        // That push finds the buffer over its max, keeps only its own 100 bytes, and so playback
        // must again wait for 320 bytes.
        assertEquals(100 / 32000f, buffer.getBufferTime(), 1e-6);
        assertNull(buffer.popData(50));
    }
}
