/*
 * Runs one shared native audio codec, in which each encoder or decoder is named by a string tag.
 * The constructor loads the native libraries and calls initCodec before any other native call.
 * newCodecProcess stores a callback under the tag and sets up the codec, and pushData passes bytes
 * and a timestamp for that tag. The two DataCallback methods hand a finished buffer to whatever
 * callback is stored under its tag.
 */
package hd.hdmedia;

import java.util.HashMap;
import java.util.Map;

/**
 * 音频编解码类
 */

class HDAudioCodecNativeHelper {

    //定义编解码的类型
    public enum HDAudioCodecType {
        HD_AUDIO_CODEC_TYPE_ENCODE,
        HD_AUDIO_CODEC_TYPE_DECODE
    }

    //编解码回调函数指针
    public interface audioCodecNativeCallback {
        void audioNativeEncodeCallback(byte[] byteAudio, long timeStamp, String tag);
        void audioNativeDecodeCallback(byte[] byteAudio, long timeStamp, String tag);
    }

    //单例
    private static final HDAudioCodecNativeHelper _audioCodecHelper = new HDAudioCodecNativeHelper();

    //tag和对应的回调的指针
    private Map<String, audioCodecNativeCallback> _callbackMap;

    //构建函数
    private HDAudioCodecNativeHelper() {
        // Native methods only link after their library is loaded, so all three loads come before
        // initCodec; a missing library throws while the singleton is being created.
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
        //初始化编解码，做预处理工作
        initCodec();
        //初始化回调函数对应
        _callbackMap = new HashMap<>();
    }

    //获取函数
    public static HDAudioCodecNativeHelper getInstance() {
        return _audioCodecHelper;
    }

    /**
     * 添加新的进程
     * @param codecType     编解码类型
     * @param sampleRate    采样率
     * @param tag           标记
     * @param inRoom        是否在房间内
     * @param bitrate       码率
     * @param dataCallback  回调函数指针
     */
    public void newCodecProcess(HDAudioCodecType codecType, int sampleRate, String tag, String inRoom, int bitrate, audioCodecNativeCallback dataCallback) {
        // The callback is stored before the native set-up starts, and reusing a tag replaces its
        // earlier callback.
        _callbackMap.put(tag, dataCallback);
        switch (codecType) {
            case HD_AUDIO_CODEC_TYPE_DECODE:
                initDecode(tag, sampleRate, bitrate); break;
            case HD_AUDIO_CODEC_TYPE_ENCODE:
                initEncode(tag, inRoom, sampleRate, bitrate); break;
        }
    }

    /**
     * 删除指定的标记对应的进程和回调
     * @param tag   指定的标记
     */
    public void delCodecProcess(String tag) {
        // The native instance is deleted first, and its callback is removed only after that.
        deleteCodec(tag);
        _callbackMap.remove(tag);
    }

    /**
     * 增加音频数据
     * @param data      音频数据量
     * @param timeStamp 时间戳
     * @param tag       标记
     */
    public void pushData(byte[] data, long timeStamp, String tag) {
        // The overloads differ only in parameter order: this public one takes (data, timeStamp,
        // tag), the native one takes (tag, data, timeStamp).
        pushData(tag, data, timeStamp);
    }

    //回调函数，编码完成后回调
    public void nativeEncodeDataCallback(byte[] data, long timeStamp, String tag) {
        //判断指定的callback是否存在
        if (_callbackMap.containsKey(tag)) {
            // A buffer whose tag has no stored callback is dropped without error.
            _callbackMap.get(tag).audioNativeEncodeCallback(data, timeStamp, tag);
        }
    }

    //回调函数，解码完成后回调
    public void nativeDecodeDataCallback(byte[] data, long timeStamp, String tag) {
        //判断指定的callback是否存在
        if (_callbackMap.containsKey(tag)) {
            _callbackMap.get(tag).audioNativeDecodeCallback(data, timeStamp, tag);
        }
    }

    private native void initCodec();
    private native void pushData(String tag, byte[] data, long timeStamp);
    private native void initEncode(String tag, String inRoom, int sampleRate, int bitrate);
    private native void initDecode(String tag, int sampleRate, int bitrate);
    private native void deleteCodec(String tag);
}
