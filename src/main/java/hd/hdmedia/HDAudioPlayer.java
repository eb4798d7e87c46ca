package hd.hdmedia;

import java.util.HashMap;
import java.util.Map;

/**
 * 音频播放类
 */

class HDAudioPlayer {

    //单例指针
    private static final HDAudioPlayer _HDAudioPlay;

    static {
        // Eager creation makes getInstance return the same instance with no lazy setup.
        _HDAudioPlay = new HDAudioPlayer();
    }

    //tag和对应的播放器
    private Map<String, HDAudioElement> _playMap;

    //采样率
    private int _sampleRate = 16000;

    private HDAudioPlayer() {
        _playMap = new HashMap<>();
    }

    protected static HDAudioPlayer getInstance() {
        return _HDAudioPlay;
    }

    /**
     * 开始播放指定TAG的音频流
     * @param tag   标记
     */
    protected void startPlay(String tag) {
        if (!_playMap.containsKey(tag)) {
            // Every element shares the same rate and the module's audio latencies.
            HDAudioElement newElement = new HDAudioElement(_sampleRate,
                    HDMediaModule.getInstance()._audioPlayLatency, HDMediaModule.getInstance()._audioMaxLatency);
            _playMap.put(tag, newElement);
        }
        _playMap.get(tag).startPlay();
    }

    /**
     * 停止播放指定TAG的音频流
     * @param tag   标记
     */
    protected void stopPlay(String tag) {
        if (_playMap.containsKey(tag)) {
            _playMap.get(tag).stopPlay();
            // The element is dropped from the map after being told to stop. Its thread ends on its
            // next loop check.
            _playMap.remove(tag);
        }
    }

    /**
     * 停止所有标记的音频流
     */
    protected void stopPlayAll() {
        // Stopping during the loop and clearing afterwards avoids changing the map while it is
        // being iterated.
        for (String tag : _playMap.keySet()) {
            _playMap.get(tag).stopPlay();
        }
        _playMap.clear();
    }

    /**
     * 向音频播放池中推送音频
     * @param data  音频数据
     * @param tag   标记
     */
    protected void pushData(byte[] data, String tag) {
        // Data for a tag that is not playing is discarded.
        if (_playMap.containsKey(tag)) {
            _playMap.get(tag).pushData(data);
        }
    }

    /**
     * 获取当前音频流的音量
     * @param tag   指定的标记
     * @return  音频流的音量，最近播放的PCM的均方根除以32768，0到1
     */
    protected float getCurrentVolume(String tag) {
        HDAudioElement element = _playMap.get(tag);
        return element == null ? 0 : element.getCurrentVolume();
    }

    /**
     * 获取指定音频流中缓存的时长
     * @param tag   指定的标记
     * @return  缓存内的音频时长
     */
    protected float getBufferTime(String tag) {
        HDAudioElement element = _playMap.get(tag);
        return element == null ? 0 : element.getBufferTime();
    }
}
