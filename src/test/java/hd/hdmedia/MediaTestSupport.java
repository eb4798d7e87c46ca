package hd.hdmedia;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertTrue;

/**
 * Test support: the relay program, a second relay client that sends each packet it gets back
 * into the room (so the module hears what it publishes as a remote user), a paced tone for the
 * microphone, what AudioTrack plays, the camera and the views. The example uses its microphone
 * and camera too.
 */
public class MediaTestSupport {

    /**
     * Timings below take 2 bytes per sample, so 32000 bytes make one second.
     */
    static final int SAMPLE_RATE = 16000;

    /** The relay program, run for a test class on the port that HDMEDIA_SERVER names. */
    static class RelayServer extends ExternalResource {
        private Process _relay;

        @Override
        protected void before() throws Exception {
            String server = System.getenv("HDMEDIA_SERVER");
            // HDMEDIA_SERVER must be set. Its port is the text after the last ':'.
            String port = server.substring(server.lastIndexOf(':') + 1);
            // HDMEDIA_RELAY names the relay program, which is given the port as its argument.
            _relay = new ProcessBuilder(System.getenv("HDMEDIA_RELAY"), port).inheritIO().start();
            // Ready once it accepts a connection on localhost, within 5 s.
            waitUntil(5000, () -> {
                try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
        }

        @Override
        protected void after() {
            _relay.destroy();
        }
    }

    /**
     * Polls every 20 ms. It fails only after a false check past the deadline, and exceptions from
     * the condition pass through.
     */
    static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A second relay client in the module's room: it sends every packet it receives back into the
     * room as the given user, so the module plays what it publishes as that remote user. Packets
     * from other echo peers are not sent back, so two peers never pass packets to and fro.
     */
    static class EchoPeer extends Thread {
        /**
         * Names of every echo peer made in this JVM. Entries are never removed.
         */
        private static final Set<String> PEERS = ConcurrentHashMap.newKeySet();
        private final Socket _socket;
        private final byte[] _user;
        volatile int packets;

        EchoPeer(String appRoomId, String asUser) throws Exception {
            String server = System.getenv("HDMEDIA_SERVER");
            _socket = new Socket("127.0.0.1", Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
            _user = asUser.getBytes(StandardCharsets.UTF_8);
            PEERS.add(asUser);
            // The room name carries the module's app id code, so a peer must be made after
            // setAppId.
            byte[] room = (HDMediaModule.getInstance()._appIdAes + "_" + appRoomId).getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(_socket.getOutputStream());
            // The length prefix counts 12 header bytes, a 2-byte room length and the room itself.
            out.writeInt(14 + room.length);
            out.write(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            out.writeShort(room.length);
            out.write(room);
            // A daemon thread, so a peer left open does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(_socket.getInputStream());
                DataOutputStream out = new DataOutputStream(_socket.getOutputStream());
                while (true) {
                    byte[] packet = new byte[in.readInt()];
                    in.readFully(packet);
                    // The user length is big-endian in bytes 10 and 11, and the user name starts
                    // at byte 12.
                    int userLength = ((packet[10] & 0xff) << 8) | (packet[11] & 0xff);
                    if (PEERS.contains(new String(packet, 12, userLength, StandardCharsets.UTF_8))) {
                        continue;
                    }
                    // The length swaps the old user for the new one. A 30-byte packet from "alice"
                    // (5) resent as "remote" (6) is 31 bytes.
                    out.writeInt(packet.length - userLength + _user.length);
                    // Bytes 0 to 9 are kept as they are, and everything after the old user name is
                    // copied unchanged.
                    out.write(packet, 0, 10);
                    out.writeShort(_user.length);
                    out.write(_user);
                    out.write(packet, 12 + userLength, packet.length - 12 - userLength);
                    packets++;
                }
            } catch (Exception e) {
                // closed
            }
        }

        void close() throws Exception {
            _socket.close();
        }
    }

    /** The microphone: a sine tone of the given level, delivered as fast as a real one. */
    public static void setMicrophoneTone(double frequency, double level) {
        // Kept across reads, so the tone stays in phase from one buffer to the next.
        final long[] sample = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Sleeps as long as the bytes would last at 32000 a second, so 640 bytes take
                    // 20 ms.
                    Thread.sleep(size * 1000L / (2 * SAMPLE_RATE));
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes.
                    return 0;
                }
                // Little-endian 16-bit samples. A trailing odd byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2, sample[0]++) {
                    short value = (short) (level * 32767 * Math.sin(2 * Math.PI * frequency * sample[0] / SAMPLE_RATE));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    /**
     * The speaker: collects the PCM written to every AudioTrack. As on a device, whose track holds
     * one chunk, a write waits until the track has played what it was given before; a write that
     * comes after the track has run dry is counted as an underrun.
     */
    public static class PlayedAudio implements ShadowAudioTrack.OnAudioDataWrittenListener {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final Map<AudioTrack, Long> playedUntil = new HashMap<>();
        volatile int underruns;

        public PlayedAudio() {
            ShadowAudioTrack.addAudioDataListener(this);
        }

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            long now = System.nanoTime(), previous;
            synchronized (this) {
                pcm.write(data, 0, data.length);
                // A track's first write counts as starting now, so it is never an underrun.
                previous = playedUntil.getOrDefault(track, now);
                // The track had run dry before this write arrived.
                if (previous < now) underruns++;
                playedUntil.put(track, Math.max(previous, now) + data.length * 1_000_000_000L / (2 * SAMPLE_RATE));
            }
            // Blocks the writer until the track's previous chunk has played. parkNanos returns at
            // once for values that are not positive.
            LockSupport.parkNanos(previous - now);
        }

        /** The level of what was played since the last take, as HDAudioElement measures volume. */
        public float takeLevel() {
            // Consumes the collected PCM, as take does.
            return HDAudioElement.getVolume(take());
        }

        /** Whether every track that played has been released. */
        synchronized boolean allReleased() {
            for (AudioTrack track : playedUntil.keySet()) {
                // A released AudioTrack reports STATE_UNINITIALIZED.
                if (track.getState() != AudioTrack.STATE_UNINITIALIZED) return false;
            }
            return true;
        }

        public synchronized byte[] take() {
            byte[] data = pcm.toByteArray();
            pcm.reset();
            return data;
        }
    }

    /** The frequency of a tone in 16-bit PCM, from its rising zero crossings; 0 for silence. */
    static double frequency(byte[] pcm) {
        int crossings = 0, samples = pcm.length / 2, previous = 0, counted = 0;
        for (int i = 0; i < samples; i++) {
            // Little-endian. Shifting the signed high byte keeps the sample's sign.
            int value = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            // Samples below 200 in size are skipped, so silence and noise near zero add no
            // crossings.
            if (Math.abs(value) < 200) continue;
            counted++;
            if (previous < 0 && value > 0) crossings++;
            previous = value;
        }
        // Crossings per counted sample times the rate: 500 crossings in 16000 loud samples gives
        // 500 Hz.
        return counted == 0 ? 0 : crossings * (double) SAMPLE_RATE / counted;
    }


    /** A view that counts the frames its renderer is given and hands out that renderer. */
    static class RendererView extends GLSurfaceView {
        volatile GLFrameRenderer renderer;
        volatile int frames;

        RendererView() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void setRenderer(Renderer renderer) {
            // Only a GLFrameRenderer is accepted, since its planes are read back by the tests.
            this.renderer = (GLFrameRenderer) renderer;
            super.setRenderer(renderer);
        }

        @Override
        public void requestRender() {
            // Counts render requests in place of drawing.
            frames++;
        }
    }

    public static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The camera that HDVideoRecorder opened, as the device's part. */
    public static Camera recordingCamera() throws Exception {
        // Read by reflection from HDVideoRecorder. It is null when not recording.
        Field camera = HDVideoRecorder.class.getDeclaredField("_camera");
        camera.setAccessible(true);
        return (Camera) camera.get(HDVideoRecorder.getInstance());
    }

    /** Gives the recording camera frames of a pattern for the given time, 15 a second. */
    static int shootFrames(byte[] nv21, long millis) throws Exception {
        int frames = 0;
        // A 66 ms pause gives about 15 frames a second.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; frames++) {
            Shadows.shadowOf(recordingCamera()).invokePreviewCallback(nv21);
            Thread.sleep(66);
        }
        return frames;
    }

    /** Shoots frames until the condition holds; fails after millis. */
    static void shootFramesUntil(byte[] nv21, long millis, Callable<Boolean> condition) throws Exception {
        waitUntil(millis, () -> {
            // Shoots in 200 ms batches between checks of the condition.
            shootFrames(nv21, 200);
            return condition.call();
        });
    }

    /** An NV21 640x480 frame of vertical stripes, with a flat colour. */
    static byte[] stripes(int width) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            nv21[i] = (byte) ((i % 640) / width % 2 == 0 ? 200 : 40);
        }
        for (int i = 640 * 480; i < nv21.length; i += 2) {
            // NV21 stores V first, then U.
            nv21[i] = (byte) 150;
            nv21[i + 1] = (byte) 90;
        }
        return nv21;
    }

    static byte[] cutFrame(byte[] nv21) throws Exception {
        // Reflection, because cutFrame is private.
        Method cut = HDVideoRecorder.class.getDeclaredMethod("cutFrame", byte[].class);
        cut.setAccessible(true);
        return (byte[]) cut.invoke(HDVideoRecorder.getInstance(), (Object) nv21);
    }
}
