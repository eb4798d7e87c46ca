package hd.hdmedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * HDMedia的音频缓冲区
 */

class HDAudioBuffer {

    //存放音频排列的list
    private List<HDMediaDataElement> dataList = new ArrayList<>();

    //当前缓冲了多长的音频
    private int _bufferTime;

    //最大缓存的长度
    private int _maxLatency;

    //最小播放时长（撑满点才开始播放）
    private int _playLtency;

    //采样率
    private int _sampleRate;

    //是否正在缓冲
    private boolean _buffering;

    //操作缓冲区的读写锁
    private ReadWriteLock _rwl;

    /**
     * 初始化函数
     *
     * @param sampleRate
     * @param playLatency
     * @param maxLatency
     */
    public HDAudioBuffer(int sampleRate, float playLatency, float maxLatency) {
        // Latencies arrive in seconds and become byte counts of 16-bit mono PCM, 2 bytes a sample,
        // e.g. 0.5 s at 16000 gives 16000.
        _maxLatency = (int)(maxLatency * sampleRate * 2);
        _playLtency = (int)(playLatency * sampleRate * 2);
        _sampleRate = sampleRate;
        _buffering = true;
        _rwl = new ReentrantReadWriteLock();
    }

    /**
     * push音频进来
     *
     * @param data
     */
    public void pushData(byte[] data) {
        _rwl.writeLock().lock();
        //首先判断将要插入的数据是否会让buffer装不下
        if (_bufferTime > _maxLatency) {
            //将要写满，清空buffer，重新开始缓冲
            dataList.clear();
            _bufferTime = 0;
            _buffering = true;
        }
        HDMediaDataElement tempElement = new HDMediaDataElement(data, 0); // TODO：timestamp暂时给0
        dataList.add(tempElement);
        // The buffered total grows by the byte count of each chunk, as the limits are byte counts.
        _bufferTime += data.length;
        _rwl.writeLock().unlock();
    }

    /**
     * 获取缓冲的音频时长
     * @return 秒数（16位单声道）
     */
    public float getBufferTime() {
        _rwl.readLock().lock();
        float bufferTime = _bufferTime / (2.0f * _sampleRate);
        _rwl.readLock().unlock();
        return bufferTime;
    }

    /**
     * 拉取音频出来，给audiotrack播放
     *
     * @param length
     * @return 要拉取的数据流
     */
    public byte[] popData(int length) {
        // The write lock is taken even for reads because popping changes the list, the element
        // copy positions and the buffered total.
        _rwl.writeLock().lock();
        //先判断是否可以开始回复缓存
        if (_buffering && _bufferTime > _playLtency) {
            _buffering = false;
        } else if (_bufferTime < length) {
            _buffering = true;
        }
        //根据缓存情况决定是否拉取数据
        if (!_buffering) {
            byte[] currentAudio = new byte[length];
            int wPos = 0;
            // If the list runs dry before length bytes are gathered, the tail of the returned
            // array stays zero, which plays as silence.
            while (wPos < length && dataList.size() > 0) {
                int remainLength = dataList.get(0).getDataLength();
                if (remainLength <= length - wPos) {
                    byte[] tempAudio = dataList.get(0).copyData(remainLength); //copy出当前音频
                    System.arraycopy(tempAudio, 0, currentAudio, wPos, remainLength);
                    wPos += remainLength;
                    _bufferTime -= remainLength;
                    dataList.remove(0); //移除第一个
                } else {
                    // A partial take leaves the head element in the list with its copy position
                    // advanced, so the next pop continues from there.
                    byte[] tempAudio = dataList.get(0).copyData(length - wPos); //copy出当前音频
                    System.arraycopy(tempAudio, 0, currentAudio, wPos, length - wPos);
                    _bufferTime -= length - wPos;
                    wPos = length;
                }
            }
            _rwl.writeLock().unlock();
            return currentAudio;
        } else {
            _rwl.writeLock().unlock();
            // Null tells the caller that the buffer is still filling, not that an error occurred.
            return null;
        }

    }
}
