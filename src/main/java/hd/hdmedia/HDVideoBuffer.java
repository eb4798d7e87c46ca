/*
 * Keeps one player's PCM audio and video frames in two FIFO lists. Every push and pop takes the
 * write lock, and getBufferTime takes the read lock. popAudio fills a fixed-size chunk from the
 * front of the audio queue. popVideo hands out the oldest frame only when its timestamp is earlier
 * than the oldest queued audio. Both pops first call checkPopStatus, which holds audio back until
 * the start threshold is crossed and then lets it drain until the queue is empty.
 */
package hd.hdmedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 音视频缓冲容器
 * 音频缓存长度超过 采样率*播放延迟 后才可开始取出数据播放
 * 视频帧在其时间戳早于当前音频时间戳时才可取出
 * 视频渲染线程和音频播放线程都会访问，因此存取时都加写锁
 * 音频都是pcm音频
 */
class HDVideoBuffer {

    private List<HDMediaDataElement> _audioList;
    private List<HDMediaDataElement> _videoList;
    /**
     * Counts bytes of 16-bit mono PCM, and is used for the start threshold in checkPopStatus.
     */
    private long _totalLength;                   // 已经缓存的音频总长度

    /**
     * Recomputed by checkPopStatus on every pop. Once set, it stays set until the audio byte count
     * drops to zero.
     */
    private boolean _canPopAudio;
    /**
     * Cleared at the start of each checkPopStatus, so video is only ever allowed for the pop that
     * just checked.
     */
    private boolean _canPopVideo;

    private int _sampleRate;        // 音频的采样率
    private float _playLatency;     // 音频的播放延迟
    private float _maxLatency;

    // 读写锁
    private ReadWriteLock _rwl;

    public HDVideoBuffer(int sampleRate,float playLatency,float maxLatency) {

        _sampleRate = sampleRate;
        _playLatency = playLatency;
        _maxLatency = maxLatency;
        _audioList = new ArrayList<>();
        _videoList = new ArrayList<>();
        _totalLength = 0;

        _rwl = new ReentrantReadWriteLock();
    }

    public void pushVideo(byte[] videoFrame,long timeStamp) {

        _rwl.writeLock().lock();

        // Once more than 200 frames are waiting, new frames are dropped. The lock is released
        // before the early return.
        if (_videoList.size() > 200) {

            _rwl.writeLock().unlock();
            return;
        }

        HDMediaDataElement tempElement = new HDMediaDataElement(videoFrame,timeStamp);

        _videoList.add(tempElement);

        _rwl.writeLock().unlock();
    }

    public byte[] popVideo() {

        _rwl.writeLock().lock();

        byte[] currentVideo;
        checkPopStatus();
        if (_canPopVideo && _videoList.size() > 0) {

            currentVideo = _videoList.get(0).copyData(0);

            _videoList.remove(0);
            _rwl.writeLock().unlock();
            return currentVideo;
        }

        _rwl.writeLock().unlock();

        return null;
    }

    public void pushAudio(byte[] audioData,long timeStamp) {

        _rwl.writeLock().lock();
        HDMediaDataElement tempElement = new HDMediaDataElement(audioData,timeStamp);

        _audioList.add(tempElement);
        // Counted in bytes, which is the unit getBufferTime and the start threshold assume.
        _totalLength = _totalLength + audioData.length;

        _rwl.writeLock().unlock();
    }

    public byte[] popAudio(int length) {

        _rwl.writeLock().lock();

        checkPopStatus();

        if (!_canPopAudio) {

            _rwl.writeLock().unlock();
            return null;
        }

        // The chunk is always length bytes. If the queue runs out first, the tail keeps Java's
        // zero fill, which is silence for PCM.
        byte[] currentAudio = new byte[length];
        int wPos = 0;                           // 当前填充的位置

        while(wPos < length && _audioList.size() > 0) {

            int remainLength = _audioList.get(0).getDataLength();

            // Example with length 1024 and queued elements of 600 and 800 bytes: the first fits
            // and is removed, leaving wPos at 600. The second is larger than 424, so 424 bytes are
            // copied, the total drops by 424, and that element stays at the head.
            if (remainLength <=(length - wPos)) {

                byte[] tempAudio = _audioList.get(0).copyData(remainLength);
                System.arraycopy(tempAudio,0,currentAudio,wPos,remainLength);
                wPos =wPos + remainLength;
                _totalLength = _totalLength - remainLength;

                _audioList.remove(0);

            } else {

                byte[] tempAudio = _audioList.get(0).copyData(length-wPos);
                System.arraycopy(tempAudio,0,currentAudio,wPos,length-wPos);
                _totalLength = _totalLength - (length - wPos);
                wPos = length;
            }
        }

        _rwl.writeLock().unlock();
        return currentAudio;
    }

    /**
     * The seconds of PCM waiting (16-bit mono).
     */
    public float getBufferTime() {

        _rwl.readLock().lock();
        // Two bytes per sample, so 32000 bytes at 16000 Hz give 1.0 seconds.
        float bufferTime = _totalLength / (2.0f * _sampleRate);
        _rwl.readLock().unlock();
        return bufferTime;
    }

    /**
     * Audio can be popped once more than playLatency seconds of 16-bit PCM, sampleRate*playLatency*2
     * bytes, are queued, and stops only when the queue is empty. For example, 16000 and 0.2 need
     * more than 6400 bytes.
     */
    private void checkPopStatus() {

        // Video starts out blocked on every check and is opened only by the timestamp test below.
        _canPopVideo = false;

        if (!_canPopAudio) {

            if (_totalLength > (_sampleRate * _playLatency * 2)) {
                _canPopAudio = true;
            }
        } else {

            if (_totalLength <= 0) {
                _canPopAudio = false;
            }
        }

        // Video can only flow while audio does, and only while audio is queued to compare against.
        if (_canPopAudio && _videoList.size() > 0 && _audioList.size() > 0) {

            if (_videoList.get(0).getTimeStamp() < _audioList.get(0).getTimeStamp()) {
                _canPopVideo = true;
            }
        }
    }

}
