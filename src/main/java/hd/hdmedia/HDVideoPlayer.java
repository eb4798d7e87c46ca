/*
 * Plays one stream. In normal mode, pushed audio and video go into an HDVideoBuffer. startPlay
 * then starts a render thread that pulls planar YUV 4:2:0 frames into a GLFrameRenderer every 20
 * ms, and an audio thread that writes fixed-size chunks of mono 16-bit PCM to an AudioTrack. Video
 * frames are released only when their timestamps precede the oldest queued audio. In video-only
 * mode audio is ignored, and each frame is split and rendered at once on the caller's thread. The
 * volatile isPlaying flag, shared by the caller and both threads, is the stop signal.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.util.Log;

class HDVideoPlayer {

    private HDVideoBuffer videoBuffer;
    private AudioTrack audioTrack;
    /**
     * Volatile so both loop threads see the change made by stopPlay on another thread.
     */
    private volatile boolean isPlaying;
    private GLFrameRenderer _renderer;

    private int _videoHight;
    private int _videoWidth;
    /**
     * A frame is laid out as Y, then U, then V, with each chroma plane a quarter of Y. For 640x480
     * that is 307200 + 76800 + 76800 = 460800 bytes.
     */
    private int _yLength;
    private int _uLength;
    private int _vLenght;
    private boolean _isSemi;
    private boolean _videoOnly;

    /**
     * The AudioTrack's buffer is created with this same size, so each write fills one buffer's
     * worth.
     */
    private int _minBufferSize;           // 每次从缓冲取出并写入AudioTrack的音频长度
    private int _sampleRate;
    private float _volume;                // 最近写入AudioTrack的音量
    private Thread _videoPlayThread;      // 上一次播放的视频线程
    private Thread _audioPlayThread;      // 上一次播放的音频线程

    public GLFrameRenderer getRender() {

        return _renderer;
    }

    public HDVideoPlayer(int sampleRate,float playLatency,float maxLatency,int videoWidth,int videoHight,final GLSurfaceView surfaceView,boolean videoOnly) {

        _renderer = new GLFrameRenderer(surfaceView,surfaceView.getResources().getDisplayMetrics());
        // Mono 16-bit, matching the two bytes per sample assumed by HDVideoBuffer.
        _minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
        _sampleRate = sampleRate;
        videoBuffer = new HDVideoBuffer(sampleRate,playLatency,maxLatency);
        _videoHight = videoHight;
        _videoWidth = videoWidth;
        _yLength = _videoHight * _videoWidth;
        _uLength = _yLength/4;
        _vLenght = _uLength;
        _videoOnly = videoOnly;
        _isSemi = false;
    }

    public void pushVideo(byte[] videoFrame,long timeStamp) {

        if (!_videoOnly) {
            videoBuffer.pushVideo(videoFrame,timeStamp);

        } else {

            // Frames must hold at least the three plane lengths; a shorter array makes arraycopy
            // throw on the caller's thread.
            _renderer.update(_videoWidth,_videoHight);
            byte[] y = new byte[_yLength];
            byte[] u = new byte[_uLength];
            byte[] v = new byte[_vLenght];
            System.arraycopy(videoFrame,0,y,0,_yLength);
            System.arraycopy(videoFrame,_yLength,u,0,_uLength);
            System.arraycopy(videoFrame,_yLength + _uLength,v,0 , _vLenght);
            if (_renderer != null) {
                _renderer.update(y,u,v);
            }
        }

    }

    public void pushAudio(byte[] audioData,long timeStamp) {

        if (_videoOnly) {

            return;
        }
        videoBuffer.pushAudio(audioData,timeStamp);
    }

    /**
     * The isPlaying flag stops a second call from starting two more threads. Both loops exit once
     * stopPlay clears it. A start right after a stop first waits for the last run's threads to
     * end, so they never run beside the new ones and their track is no longer in use when the new
     * audio thread releases it. In video-only mode no threads start.
     */
    public void startPlay() {

        if (isPlaying) {

            return;
        }

        try {
            if (_videoPlayThread != null) _videoPlayThread.join();
            if (_audioPlayThread != null) _audioPlayThread.join();
        } catch (InterruptedException e) {
            return;
        }

        isPlaying = true;

        if (!_videoOnly) {
            _videoPlayThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Log.d("wwewwww","thread run");

                    _renderer.update(_videoWidth,_videoHight);

                    // The planes are allocated once per run and refilled for each frame.
                    byte[] y = new byte[_yLength];
                    byte[] u = new byte[_uLength];
                    byte[] v = new byte[_vLenght];

                    while (isPlaying) {

                        byte[] yuvBuf = videoBuffer.popVideo();
                        if (yuvBuf != null) {

                            System.arraycopy(yuvBuf,0,y,0,_yLength);
                            System.arraycopy(yuvBuf,_yLength,u,0,_uLength);
                            System.arraycopy(yuvBuf,_yLength + _uLength,v,0 , _vLenght);

                            if (_renderer != null) {
                                _renderer.update(y,u,v);
                            }
                        }

                        try {
                            // Polls every 20 ms, so at most about 50 frames per second are shown,
                            // whatever rate frames arrive at.
                            Thread.sleep(20,0);
                        } catch (Exception e) {
                        }
                    }

                    Log.d("wz-videoplayer","draw loop over~");
                }
            });

            _videoPlayThread.start();

            _audioPlayThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    if (audioTrack != null) {
                        audioTrack.release();
                        audioTrack = null;
                    }

                    try {

                        // Created on the audio thread, so the track is built and played on the
                        // same thread that writes to it.
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, _minBufferSize, AudioTrack.MODE_STREAM);
                        Log.d("wz", "after new_+_+_+_+_+_+_+_+_+_+_+_+");
                    } catch (Exception e) {
                        Log.d("wz", e.getMessage());
                        return;
                    }
                    try {
                        audioTrack.play();

                        while (isPlaying) {

                            // Returns null until the buffer's start threshold is crossed; volume
                            // then reads 0.
                            byte[] pcmData = videoBuffer.popAudio(_minBufferSize);

                            if (pcmData != null) {
                                _volume = HDAudioElement.getVolume(pcmData);
                                audioTrack.write(pcmData, 0, _minBufferSize);
                            } else {
                                _volume = 0;
                            }

                            // Sleeps for half the chunk's playing time, since bytes*250/rate ms
                            // equals half of bytes/(2*rate) seconds. For example, at 16000 Hz a
                            // 1280-byte chunk holds 40 ms and the sleep is 20 ms.
                            Thread.sleep((_minBufferSize * 250) / _sampleRate, 0);
                        }

                        audioTrack.stop();
                        audioTrack.release();
                        Log.d("wz-audio", "play loop over");
                    } catch (Exception e) {

                        // Any failure in play or write ends the audio loop after a log line. The
                        // video thread keeps running until stopPlay.
                        Log.d("wz-videoPlayer", "audioPlayThread err");
                    }
                }
            });

            _audioPlayThread.start();
        }

    }

    /**
     * This only clears the flag; the threads finish their current cycle and the AudioTrack is
     * stopped and released.
     */
    public void stopPlay() {

        isPlaying = false;
    }

    protected float getCurrentVolume() {

        // The level of the last chunk written, or 0 when the last pop had no data.
        return _volume;
    }

    protected float getBufferTime() {
        return videoBuffer.getBufferTime();
    }
}
