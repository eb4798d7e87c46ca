/*
 * Plays one incoming mono 16-bit PCM stream. pushData fills an HDAudioBuffer, while startPlay runs
 * a thread that creates an AudioTrack and loops, popping one minBufferSize chunk at a time and
 * writing it out. The volatile isPlaying flag is shared by the caller and that thread, and
 * stopPlay ends the loop by clearing it. Each pass also stores the chunk's loudness for
 * getCurrentVolume.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * 单个用户对应的播放器
 */

class HDAudioElement {

    //单独的缓冲区
    private HDAudioBuffer audioBuffer;

    //android播放器
    private AudioTrack audioTrack;

    //是否正在播放
    private volatile boolean isPlaying;

    //最小缓存长度
    private int minBufferSize;

    //采样率
    private int _sampleRate;

    //最近写入audiotrack的音量
    private float _volume;

    public HDAudioElement(int sampleRate, float playLatency, float maxLatency) {
        audioBuffer = new HDAudioBuffer(sampleRate, playLatency, maxLatency);
        // The value is a byte count, and it serves both as the AudioTrack's buffer size and as the
        // chunk size popped on each pass.
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        _sampleRate = sampleRate;
        isPlaying = false;
    }

    /**
     * 开始播放音频
     */
    public void startPlay() {

        // isPlaying only becomes true inside the thread, after the track has been created.
        if (isPlaying) {
            return;
        }

        //开一条播放线程
        Thread audioPlayThread = new Thread(new Runnable() {

            @Override
            public void run() {
                //释放播放器
                if (audioTrack != null) {
                    // Frees a track left by an earlier run before a new one is created.
                    audioTrack.release();
                    audioTrack = null;
                }
                //初始化audiotrack播放器
                try {
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            _sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                            AudioTrack.MODE_STREAM);
                    Log.d("wz", "after new_+_+_+_+_+_+_+_+_+_+_+_+");
                } catch (Exception e) {
                    Log.d("wz", e.getMessage());
                    return;
                }
                isPlaying = true;
                try {
                    byte[] buffer = null;
                    // All-zero bytes are silence in 16-bit PCM. They are written while the buffer
                    // is still filling, so the track keeps being fed.
                    byte[] zeroBuffer = new byte[minBufferSize];
                    audioTrack.play();
                    while (isPlaying) {
                        buffer = audioBuffer.popData(minBufferSize);
                        if (buffer != null) {
                            _volume = getVolume(buffer);
                            int writeReturn = audioTrack.write(buffer, 0, buffer.length);
                            if (writeReturn != buffer.length) {
                                Log.d("wz- write err", "err code is " + writeReturn);
                            }
                        } else {
                            //缓冲中，写入静音数据
                            _volume = 0;
                            audioTrack.write(zeroBuffer,0, minBufferSize);
                        }
                        // The sleep is in milliseconds and covers half a chunk's length. For
                        // example, 1280 bytes at 16000 Hz gives 1280*250/16000 = 20 ms, while the
                        // chunk holds 640 samples, which is 40 ms.
                        Thread.sleep(minBufferSize * 250 / _sampleRate, 0);
                    }
                    audioTrack.stop();
                    audioTrack.release();
                } catch (Exception e) {
                    // A failed loop is not playing any more, so a later startPlay can start again.
                    isPlaying = false;
                }
            }
        });
        audioPlayThread.start();
    }

    /**
     * 停止播放音频
     */
    public void stopPlay() {
        // This only clears the flag. The thread finishes its current pass and then stops and
        // releases the track by itself.
        isPlaying = false;
    }

    /**
     * 向缓冲池中推送音频
     * @param data
     */
    public void pushData(byte[] data) {
        audioBuffer.pushData(data);
    }

    public float getCurrentVolume() {
        return _volume;
    }

    public float getBufferTime() {
        return audioBuffer.getBufferTime();
    }

    /**
     * 16位PCM的音量：均方根除以32768，0为静音，1为满幅
     */
    static float getVolume(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Samples are little-endian. The low byte is masked to stay unsigned, and the high
            // byte keeps its sign, so 0x00,0x80 gives -32768.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        // An odd trailing byte is skipped, and fewer than 2 bytes gives 0, not a division by zero.
        // If every sample is 16384, the result is 16384/32768 = 0.5.
        return pcm.length < 2 ? 0 : (float) (Math.sqrt(sum / (pcm.length / 2)) / 32768);
    }
}
