/*
 * Covers room-level behaviour of HDMediaModule: status events sent to the room listener, auto-play
 * of users nobody named, switching rooms, and which incoming net data creates entries in
 * _streamMap. setUp adds a back camera, sets the app id and a 500 Hz tone, binds a preview, and
 * logs each event as the string "event room user isVideoRoom isAdd". tearDown stops recording and
 * calls stopAutoPlayRoom.
 */
package hd.hdmedia;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static hd.hdmedia.MediaTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HDRoomTest {

    @ClassRule
    public static final RelayServer relay = new RelayServer();
    private final HDMediaModule module = HDMediaModule.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        addBackCamera();
        module.setAppId("app");
        setMicrophoneTone(500, 0.5);
        module.bindPreview(new SurfaceView(RuntimeEnvironment.getApplication()), new RendererView());
        module.setRoomStatusListener((roomId, address, isVideoRoom, isAdd, event) ->
                events.add(event + " " + roomId + " " + address + " " + isVideoRoom + " " + isAdd));
    }

    @After
    public void tearDown() {
        module.stopVideoRecord();
        module.stopAutoPlayRoom("none");
    }

    @Test
    public void listenerHearsNewStreamFirstVideoFrameAndLostStream() throws Exception {
        EchoPeer peer = new EchoPeer("room", "remote");
        module.bindViewToUserId("remote", new RendererView());
        module.startVideoPlay("room", "remote", "alice");
        module.startVideoRecord("room", "alice");
        // Two seconds of striped frames are shot, and then recording stops so the remote stream
        // goes away.
        shootFrames(stripes(40), 2000);
        module.stopVideoRecord();
        // The lost-stream event comes with isAdd false; the status, new-stream and first-frame
        // events before it carry true.
        waitUntil(6000, () -> events.contains("HDEvent_LostStream room remote true false"));
        assertTrue(events.toString(), events.contains("HDEvent_PlayStatusChanged room remote true true"));
        assertTrue(events.toString(), events.contains("HDEvent_NewStream room remote true true"));
        assertTrue(events.toString(), events.contains("HDEvent_FirstVideoFrame room remote true true"));
        peer.close();
    }

    @Test
    public void autoPlayPlaysAUserNobodyNamedInTheViewBoundOnNewStream() throws Exception {
        RendererView view = new RendererView();
        // This listener replaces the logging one set up in setUp.
        module.setRoomStatusListener((roomId, address, isVideoRoom, isAdd, event) -> {
            if (event == HDMediaModule.HDEvent.HDEvent_NewStream) {
                // The view is bound only once the new stream has been reported.
                module.bindViewToUserId(address, view);
            }
        });
        module.startAutoPlayRoom("auto");
        EchoPeer peer = new EchoPeer("auto", "stranger");
        module.startVideoRecord("auto", "alice");
        // Frames keep coming until the stranger, who was never named in a play call, both shows
        // frames and is heard.
        shootFramesUntil(stripes(40), 10000, () -> view.frames > 5 && module.getCurrentVolumes("stranger") > 0.2);
        peer.close();
    }

    @Test
    public void changingRoomStopsTheOldRoomsStreamsAndKeepsAnUnstartedView() throws Exception {
        PlayedAudio played = new PlayedAudio();
        EchoPeer peer = new EchoPeer("room1", "remote");
        module.startAudioPlay("room1", "remote", "alice");
        module.bindViewToUserId("later", new RendererView());
        module.startAudioRecord("room1", "alice");
        waitUntil(5000, () -> module.getCurrentVolumes("remote") > 0.2);

        // Playing in room2 removes the room1 stream from _streamMap, while "later", which only had
        // a view bound, keeps its entry and player.
        module.startAudioPlay("room2", "other", "alice");
        assertFalse(module._streamMap.containsKey("remote"));
        assertTrue(module._streamMap.get("later").hasPlayer());
        // Drain and discard the queued audio, then expect a second with no tone from the old room.
        Thread.sleep(300);
        played.take();
        Thread.sleep(1000);
        assertEquals(0, frequency(played.take()), 0);
        module.stopAudioRecord();
        peer.close();
    }

    @Test
    public void netDataRegistersStreamsOnlyWithAutoPlayAndListFormsKeepStoppedUsers() {
        HDNetHelper net = HDNetHelper.getInstance();
        // With auto-play stopped, audio and video from an unknown user create no entry.
        module.stopAutoPlayRoom("rules");
        net.onNetAudio(new byte[]{1}, 0, "unknown", false);
        net.onNetVideo(new byte[]{1}, 0, "unknown");
        assertFalse(module._streamMap.containsKey("unknown"));

        module.startAutoPlayRoom("rules");
        // A true fourth argument registers the user for video, waiting for a view; false registers
        // the user for audio only.
        net.onNetAudio(new byte[]{1}, 0, "gated", true);
        net.onNetAudio(new byte[]{1}, 0, "plain", false);
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW, module._streamMap.get("gated").getCurrentStatus());
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY, module._streamMap.get("plain").getCurrentStatus());

        // The list names which users to play, so "plain", which is not named, drops to NOTPLAY but
        // keeps its entry.
        module.startAudioPlay("rules", new ArrayList<>(Arrays.asList("gated")), "alice");
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY, module._streamMap.get("plain").getCurrentStatus());
        module.startVideoPlay("rules", new ArrayList<>(Arrays.asList("plain")), "alice");
        // A later list replaces the earlier one, so "plain" is stopped again.
        module.startVideoPlay("rules", new ArrayList<>(Arrays.asList("gated")), "alice");
        assertEquals(HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY, module._streamMap.get("plain").getCurrentStatus());
    }
}
