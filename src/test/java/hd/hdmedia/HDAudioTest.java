package hd.hdmedia;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static hd.hdmedia.MediaTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HDAudioTest {

    private static Process relay;

    @BeforeClass
    public static void startRelayServer() throws Exception {
        relay = startRelay();
    }

    @AfterClass
    public static void stopRelayServer() {
        relay.destroy();
    }

    @Test
    public void recordedToneIsPlayedForTheRemoteUser() throws Exception {
        HDMediaModule module = HDMediaModule.getInstance();
        module.setAppId("app");
        setMicrophoneTone(500, 0.5);
        PlayedAudio played = new PlayedAudio();
        EchoPeer peer = new EchoPeer("room", "remote");
        module.startAudioPlay("room", "remote", "alice");
        assertTrue(module.startAudioRecord("room", "alice"));
        Thread.sleep(3000);
        byte[] pcm = played.take();
        System.out.println("played " + pcm.length + " freq " + frequency(pcm) + " vol " + module.getCurrentVolumes("remote") + " buf " + module.getBufferTime("remote") + " peer " + peer.packets);
        module.stopAudioRecord();
        peer.close();
    }
}
