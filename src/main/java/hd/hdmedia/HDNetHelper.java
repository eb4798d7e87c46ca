/*
 * Routes media between the native network layer, the native codecs and the recorders. Received
 * packets tagged with a user id go to that user's decoder, decoded frames go to the user's stream
 * entry, captured media goes to the encoders, and encoded packets are sent out. It reads
 * HDMediaModule's stream map to decide whether data is played, and in auto-play it starts playback
 * for unseen users. The three native libraries load when the singleton is built, before any native
 * method here can run.
 */
package hd.hdmedia;

class HDNetHelper implements HDAudioCodecNativeHelper.audioCodecNativeCallback, HDVideoCodecNativeHelper.videoCodecNativeCallback, HDAudioRecorder.HDAudioRecordDataCallback, HDVideoRecorder.HDVideoRecordDataCallback {
    private static final HDNetHelper _hdNetHelper = new HDNetHelper();
    public static HDNetHelper getInstance() {
        return _hdNetHelper;
    }

    private String _userId;
    private String _roomId;

    private HDNetHelper() {
        System.loadLibrary("openh264");
        System.loadLibrary("opustool");
        System.loadLibrary("hdcodec");
    }

    /**
     * A packet for a known user is decoded. For an unknown user it is decoded only in auto-play,
     * after video playback has started, which creates the decoder. Any other packet is dropped,
     * but every packet is still reported.
     */
    protected void onNetVideo(byte[] data, long timestamp, String tag) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(tag)) {
            HDVideoCodecNativeHelper.getInstance().pushData(data, timestamp, tag);
        } else if (HDMediaModule.getInstance().isAutoPlay()) {
            HDMediaModule.getInstance().addAutoVideo(tag);
            HDVideoCodecNativeHelper.getInstance().pushData(data, timestamp, tag);
        }
        HDMediaModule.getInstance().newData(tag, true);
    }

    protected void onNetAudio(byte[] data, long timestamp, String tag, boolean isAddGate) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(tag)) {
            HDAudioCodecNativeHelper.getInstance().pushData(data, timestamp, tag);
        } else if (HDMediaModule.getInstance().isAutoPlay()) {
            if (isAddGate) {
                // isAddGate true makes an unseen user start as video, and the same flag marks the
                // stream as video in newData.
                HDMediaModule.getInstance().addAutoVideo(tag);
            } else {
                HDMediaModule.getInstance().addAutoAudio(tag);
            }
            HDAudioCodecNativeHelper.getInstance().pushData(data, timestamp, tag);
        }
        HDMediaModule.getInstance().newData(tag, isAddGate);
    }

    /**
     * Kept for the recorder callbacks, which tag captured data with this user so it reaches that
     * user's encoder.
     */
    protected void setSelf(String userId, String roomId) {
        _userId = userId;
        _roomId = roomId;
        setSelfNative(userId, roomId);
    }

    public native void initNativeNet();
    public native void setSelfNative(String userId, String roomId);
    public native void pushAudio(byte[] data);
    public native void pushVideo(byte[] data, boolean isSyncPoint);
    public native void changeRoom(String roomId);


    @Override
    public void audioNativeEncodeCallback(byte[] data, long timestamp, String tag) {
        pushAudio(data);
    }

    @Override
    public void audioNativeDecodeCallback(byte[] data, long timestamp, String tag) {
        // Decoded data for a user no longer in the map is dropped.
        if (HDMediaModule.getInstance()._streamMap.containsKey(tag))
            HDMediaModule.getInstance()._streamMap.get(tag).putAudio(data, timestamp);
    }

    @Override
    public void videoNativeDecodeCallback(byte[] data, long timestamp, String tag) {
        if (HDMediaModule.getInstance()._streamMap.containsKey(tag))
            HDMediaModule.getInstance()._streamMap.get(tag).putVideo(data, timestamp);
    }

    @Override
    public void videoNativeEncodeCallback(byte[] data, long timestamp, boolean isSyncPoint, String tag) {
        pushVideo(data, isSyncPoint);
    }

    @Override
    public void audioRecordDataCallback(byte[] data, int dataLength, long timestamp) {
        // Only the first dataLength bytes are valid, so they are copied into an array of exactly
        // that size before encoding; for example, a 4096-byte buffer with dataLength 640 yields
        // 640 bytes.
        byte[] realData = new byte[dataLength];
        System.arraycopy(data, 0 ,realData, 0, dataLength);
        HDAudioCodecNativeHelper.getInstance().pushData(realData, timestamp, _userId);
    }

    @Override
    public void videoRecordDataCallback(byte[] yuv, long timestamp) {
        HDVideoCodecNativeHelper.getInstance().pushData(yuv, timestamp, _userId);
    }
}
