/*
 * Checks that recording fails before any app id is set and reports HDEvent_ErrorNoAppId to the
 * room listener, then succeeds once an app id is set. It also checks that the app id code from
 * HDSecret repeats for the same id, differs between ids and is lowercase hex.
 */
package hd.hdmedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HDAppIdTest {

    @Test
    public void recordingBeforeSetAppIdIsRefusedAndReported() {
        HDMediaModule module = HDMediaModule.getInstance();
        List<String> events = new ArrayList<>();
        module.setRoomStatusListener((roomId, address, isVideoRoom, isAdd, event) ->
                events.add(event + " " + roomId + " " + address + " " + isVideoRoom));
        assertFalse(module.startAudioRecord("room", "alice"));
        assertFalse(module.startVideoRecord("room", "bob"));
        // The event carries isVideoRoom false for the audio call and true for the video call.
        assertEquals("[HDEvent_ErrorNoAppId room alice false, HDEvent_ErrorNoAppId room bob true]", events.toString());

        // With an app id set, the same audio call now succeeds.
        module.setAppId("app");
        assertTrue(module.startAudioRecord("room", "alice"));
        module.stopAudioRecord();
    }

    @Test
    public void appIdCodeIsStableHexAndDiffersBetweenApps() {
        String code = HDSecret.getAesCode("app");
        assertEquals(code, HDSecret.getAesCode("app"));
        assertNotEquals(code, HDSecret.getAesCode("app2"));
        // The 3-byte id padded under PKCS5 fills one 16-byte AES block, which prints as 32 hex
        // digits.
        assertTrue(code.matches("[0-9a-f]{32}"));
    }
}
