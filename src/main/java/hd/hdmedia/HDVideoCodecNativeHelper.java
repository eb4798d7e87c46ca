/*
 * A process-wide singleton that connects Java to native H.264 codecs, with each codec instance
 * keyed by a string tag. The constructor loads three native libraries and calls initVideoCodec
 * once. newCodecProcess registers a callback for the tag and creates a native encoder or decoder.
 * pushData passes frames to the native side by tag. The two native*DataCallback methods send
 * results to the callback registered for that tag and drop output for tags with no callback.
 * delCodecProcess deletes the native codec and then removes the callback.
 */
package hd.hdmedia;

import java.util.HashMap;
import java.util.Map;

/**
 * native编解码的管理类，按tag分发编码和解码的数据回调
 */
class HDVideoCodecNativeHelper  {


    private static final HDVideoCodecNativeHelper _videoCodecHelper = new HDVideoCodecNativeHelper();

    private Map<String,videoCodecNativeCallback> _callbackMap;

    public static HDVideoCodecNativeHelper getInstance() {

        return _videoCodecHelper;
    }

    private HDVideoCodecNativeHelper() {

        // The libraries load in the constructor, so they are in place before initVideoCodec and
        // before any other native method of this class runs.
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");

        initVideoCodec();
        _callbackMap = new HashMap<>();
    }

    public void newCodecProcess(String tag,String inRoom,HDVideoCodec.HDVideoCodecType codecType,videoCodecNativeCallback callback) {

        // Registering a tag that is already present replaces its earlier callback.
        _callbackMap.put(tag,callback);

        switch (codecType) {

            case HD_VIDEO_CODEC_TYPE_ENCODE:
                // Only the encoder is given the inRoom string; the decoder is created from the tag
                // alone.
                initEncode(tag,inRoom);
                break;

            case HD_VIDEO_CODEC_TYPE_DECODE:
                initDecode(tag);
                break;

            default:
                break;
        }
    }

    public void delCodecProcess(String tag) {
        deleteCodec(tag);
        // After removal, any later output for this tag is dropped by the containsKey checks below.
        _callbackMap.remove(tag);
    }


    public void pushData(byte[] data,long timeStamp,String tag) {

        // The tag must match one passed to newCodecProcess for results to reach a callback.
        pushVideoData(tag,data,timeStamp);
    }


    public void nativeDecodeDataCallback(byte[] data,long timeStamp, String tag) {

        if (_callbackMap.containsKey(tag)) {

            // Results for an unregistered or deleted tag are silently ignored.
            _callbackMap.get(tag).videoNativeDecodeCallback(data,timeStamp,tag);
        }

    }

    public void nativeEncodeDataCallback(byte[] data,long timeStamp,boolean iskey,String tag) {

        if (_callbackMap.containsKey(tag)) {

            _callbackMap.get(tag).videoNativeEncodeCallback(data,timeStamp,iskey,tag);
        }
    }


    /**
     * 接收编解码后的视频数据和时间戳
     */
    public interface videoCodecNativeCallback {
        void videoNativeDecodeCallback(byte[] data,long timestamp,String tag);
        // tag 用以表明这个是对应的哪一个视频进行的处理
        void videoNativeEncodeCallback(byte[] data,long timestamp,boolean isKeyFrame,String tag);
    }

    public videoCodecNativeCallback _dataCallback;

    /**
     * 设置数据回调
     */
    public void setDataCallback(videoCodecNativeCallback callback) {

        _dataCallback = callback;
    }

    // ---------------------------------------- 这里调用的是jni部分  -----------------
    private native void initVideoCodec();

    private native void pushVideoData(String tag,byte[] data,long timeStamp);
    private native void initEncode(String tag,String inRoom);
    private native void initDecode(String tag);
    private native void deleteCodec(String tag);
}
