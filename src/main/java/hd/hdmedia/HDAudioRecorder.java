package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频采集类
 */

class HDAudioRecorder {

    //单例
    private static final HDAudioRecorder _HDAudioRecord;
    static {
        _HDAudioRecord = new HDAudioRecorder();
    }

    //采样率
    private int _sampleRate = 16000;
    //缓冲区大小
    private int _buffSize;
    //是否正在录音
    private volatile boolean _isRecording;
    //音频底层录音机
    private AudioRecord _recorder;
    //音频录制的回调函数
    private HDAudioRecordDataCallback _callback;
    //录音线程
    private Thread _recordThread;

    private HDAudioRecorder() {
        //初始化量
        _sampleRate = 16000;
        _isRecording = false;
        _buffSize = AudioRecord.getMinBufferSize(_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        //创建录音机
        _recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, _sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _buffSize);
        //初始化回调函数
        _callback = null;
    }

    /**
     * 获取当前音频采集类
     * @param sampleRate 音频的采样率
     * @return 音频录制类
     */
    public static HDAudioRecorder getInstance(int sampleRate) {
        //如果采样率不相等，则停止录音、释放旧录音机，再按新采样率重建
        if (_HDAudioRecord._sampleRate != sampleRate) {
            _HDAudioRecord.stopRecord();
            _HDAudioRecord._recorder.release();
            _HDAudioRecord._sampleRate = sampleRate;
            _HDAudioRecord._buffSize = AudioRecord.getMinBufferSize(_HDAudioRecord._sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            _HDAudioRecord._recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, _HDAudioRecord._sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _HDAudioRecord._buffSize);
        }
        return _HDAudioRecord;
    }

    //初始录音时间戳
    private long startTime;

    /**
     * 开始录音
     */
    public void startRecord() {

        //如果正在录音，直接退出
        if (_isRecording) {
            return;
        }
        // The flag is set before the thread starts, so a second quick call starts no other thread
        // and a stop right after this start ends the thread it waits for.
        _isRecording = true;
        // Resetting to -1 makes the first callback of each session define time zero.
        startTime = -1;
        //开线程来跑录音
        _recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[_buffSize];
                    _recorder.startRecording();
                    while (_isRecording) {

                        int bufferReadResult = _recorder.read(buffer,0,buffer.length);
                        if (bufferReadResult > 0) {
                            //如果录制回调不为空，则进行回调，提供音频数据
                            if (_callback != null) {
                                long nowTime = System.currentTimeMillis();
                                // The clock is in milliseconds, so this turns it into
                                // microseconds, e.g. 1500 ms becomes 1500000.
                                nowTime *= 1000;
                                if (startTime < 0) {
                                    startTime = nowTime;
                                }
                                nowTime -= startTime;
                                // The same buffer is reused on every read, so the callback must
                                // consume or copy it before returning. Only the first dataLength
                                // bytes are valid.
                                _callback.audioRecordDataCallback(buffer, bufferReadResult, nowTime);
                            }
                        } else {
                            Log.d("wz", "result is < 0");
                        }

                    }
                    _recorder.stop();
                } catch (Exception e) {
                    //录音出错，允许再次开始录音
                    _isRecording = false;
                }
            }
        });
        _recordThread.start();
    }

    //停止录音时使用的锁
    private final ReentrantLock _recLock = new ReentrantLock();

    /**
     * 停止录音
     * Waits for the recording thread to hand on its last buffer and stop the recorder, so a new
     * recording never reads beside it and gets none of its audio.
     */
    public void stopRecord() {
        _recLock.lock();
        _isRecording = false;
        try {
            if (_recordThread != null) _recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        _recLock.unlock();
    }

    /**
     * 语音录制监听器
     */
    public interface HDAudioRecordDataCallback {
        void audioRecordDataCallback(byte[] audioData, int dataLength, long timeStamp);
    }

    /**
     * 添加监听
     */
    public void addListener(HDAudioRecordDataCallback callback) {
        // Only one listener is kept. A new one replaces the previous one, and a null one stops
        // delivery while recording continues.
        _callback = callback;
    }
}
