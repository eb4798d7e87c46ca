/*
 * Turns app calls into recording and playback of room media. An app id, set once, prefixes every
 * room id, and each recording or play call then connects recorders, native encoders and decoders,
 * and per-user stream entries to the shared network helper. Only one recording runs at a time,
 * tracked by _currentStatus. Played users are kept in _streamMap, which the network helper reads
 * to route incoming and decoded data. A play or auto-play call that names a different room first
 * stops and forgets the old room's streams and decoders. Views are bound beforehand: bindPreview
 * supplies the camera views that startVideoRecord uses, and bindViewToUserId attaches a renderer
 * to a user's stream entry.
 */
package hd.hdmedia;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 媒体相关
 */

@SuppressWarnings({
        "WeakerAccess",
        "EmptyMethod",
        "unused"
})


public class HDMediaModule {
    /**
     * 状态类型枚举
     */
    private enum HDMediaModuleStatus {
        HD_MEDIA_MODULE_STATUS_UNINIT,          //未初始化（无AppId）
        HD_MEDIA_MODULE_STATUS_UNDOING,         //初始化完成，但没做任何操作
        HD_MEDIA_MODULE_STATUS_AUDIORECORD,     //音频录制中
        HD_MEDIA_MODULE_STATUS_VIDEORECORD,     //视频录制中
    }

    // Events sent to the room status listener. In this code ErrorNoAppId comes from a recording
    // started before setAppId, and NewStream and LostStream come from the status helper's tracking
    // of incoming data.
    public enum HDEvent {
        HDEvent_ErrorNoAppId,
        HDEvent_NewStream,
        HDEvent_LostStream,
        HDEvent_FirstVideoFrame,
        HDEvent_PlayStatusChanged
    }

    // isAdd is true only for NewStream. isVideoRoom tells whether the user's stream was first seen
    // as video, or, for ErrorNoAppId, whether video recording was asked for. LostStream arrives on
    // the status helper's timer thread.
    public interface HDRoomStatusListener {
        void roomStatusChanged(String roomId, String address, boolean isVideoRoom, boolean isAdd, HDEvent event);
    }

    // Built eagerly, and the constructor is private, so every caller shares this one instance and
    // its state.
    private static final HDMediaModule _hdMediaModule = new HDMediaModule();

    protected String _appId;
    // Derived from _appId by setAppId and used as the prefix of every room id sent to the network
    // layer and the codecs.
    protected String _appIdAes;
    // The prefixed room id of the current recording, as passed to setSelf and the encoders.
    protected String _roomId;

    // Own user id of the current recording. The stop methods use it to find the encoders to
    // remove.
    protected String _userId;
    protected HDMediaModuleStatus _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNINIT;
    // Prefixed id of the room being listened to, or null before any play call. Comparing against
    // it decides whether a call switches rooms.
    protected String _currentListenRoom;

    // When true, the network helper starts playback for any user whose data arrives without a
    // stream entry.
    protected boolean _isAutoPlay = false;

    // Played or bound users, keyed by plain user id. The network helper reads it directly to route
    // incoming packets and decoded frames, so whether a user has an entry decides whether that
    // user's data is played.
    protected Map<String, HDStreamElement> _streamMap;

    //audio config
    protected float _audioPlayLatency;
    protected float _audioMaxLatency;
    // Bit rate in bps, handed to each audio encoder and decoder created here. A change affects
    // only codecs created later.
    protected int _audioBitRate = 26000;

    //video config
    protected float _videoPlayLatency;
    protected float _videoMaxLatency;
    protected int _videoBitRate;
    // Sample rate shared by the audio recorder, the audio codecs and the video players. The
    // recorder instance is looked up with it on every call, and nothing in this class changes it.
    protected int _sampleRate = 16000;
    // Width and height are passed to each HDVideoPlayer made in bindViewToUserId and bindPreview.
    protected int _videoWidth;
    protected int _videoHeight;


    // Camera views kept from bindPreview for startVideoRecord.
    protected SurfaceView preview;
    protected HDVideoPlayer prePlayer;



    public static HDMediaModule getInstance() {
        return _hdMediaModule;
    }


    // Sets the defaults, which the setters below may override within their ranges. The stream map
    // starts empty.
    private HDMediaModule() {
        _videoBitRate = 300000;

        _audioPlayLatency = 0.5f;
        _audioMaxLatency = 2.0f;

        _videoPlayLatency = 1.0f;
        _videoMaxLatency = 3.0f;

        _videoWidth = 480;
        _videoHeight = 360;

        _streamMap = new HashMap<>();
    }

    /**
     * app校验相关
     * @param appId
     */
    public void setAppId(String appId) {
        // A second call is ignored, even with a different id, because _appId is already set. The
        // prefix is derived before the config request, which uses it. Leaving UNINIT stops the
        // recording calls from failing with ErrorNoAppId.
        if (_appId == null) {
            _appId = appId;
            _appIdAes = HDSecret.getAesCode(appId);
            _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNDOING;
            HDMediaConfigHelper.getInstance().getConfig(_appIdAes);
            HDNetHelper.getInstance().initNativeNet();
        }
    }

    /**
     * 房间相关
     * 全部自动收看房间
     * @param roomId
     */
    public void startAutoPlayRoom(String roomId) {
        // Room ids are prefixed with the derived app id; for example, prefix K and room 7 give
        // K_7. Only a different room clears the old streams and tells the network layer to switch.
        // Asking again for the same room only sets the flag, and streams that already play keep
        // playing.
        String roomIdReal = _appIdAes + "_" + roomId;
        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomIdReal) != 0) {
            _currentListenRoom = roomIdReal;
            stopAndClearAll();
            HDNetHelper.getInstance().changeRoom(roomIdReal);
        }
        _isAutoPlay = true;
    }
    // When the room is unchanged, playing streams are left alone, and users whose data arrives
    // later are no longer started automatically. Naming another room still switches to it and
    // clears all streams.
    public void stopAutoPlayRoom(String roomId) {
        String roomIdReal = _appIdAes + "_" + roomId;
        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomIdReal) != 0) {
            _currentListenRoom = roomIdReal;
            stopAndClearAll();
            HDNetHelper.getInstance().changeRoom(roomIdReal);
        }
        _isAutoPlay = false;
    }
    // The status helper holds the listener and sends every room event, including the ErrorNoAppId
    // reports from the recording methods.
    public void setRoomStatusListener(HDRoomStatusListener roomStatusListener) {
        HDRoomStatusHelper.getInstance().setListener(roomStatusListener);
    }

    /**
     * 音频相关
     * @param roomId
     * @param userId
     */
    public boolean startAudioRecord(String roomId, String userId) {
        String roomIdReal = _appIdAes + "_" + roomId;
        // A null room or user returns false with no event and no state change.
        if (roomId == null || userId == null) return false;


        // Only one recording can run at a time. Any audio or video recording is stopped before the
        // new one starts, while _userId still names its user, so its encoder is the one removed.
        switch (_currentStatus) {
            case HD_MEDIA_MODULE_STATUS_UNINIT:
                // The error event carries the room id without the app prefix. isVideoRoom false
                // marks this as an audio recording request.
                HDRoomStatusHelper.getInstance().report(roomId, userId, false, false, HDEvent.HDEvent_ErrorNoAppId);
                return false;
            case HD_MEDIA_MODULE_STATUS_UNDOING:
                break;
            case HD_MEDIA_MODULE_STATUS_VIDEORECORD:
                stopVideoRecord();
                break;
            case HD_MEDIA_MODULE_STATUS_AUDIORECORD:
                stopAudioRecord();
                break;
        }
        if (_userId == null || _userId.compareTo(userId) != 0) {
            _userId = userId;
        }
        // _roomId keeps the prefixed form, which setSelf and the encoder both receive.
        if (_roomId == null || _roomId.compareTo(roomIdReal) != 0) {
            _roomId = roomIdReal;
        }
        // The self identity is pushed to the net layer before the new encoder is made.
        HDNetHelper.getInstance().setSelf(_userId, _roomId);
        // The encoder is tagged with the user id and reports encoded packets to the network
        // helper, which sends them out through pushAudio.
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(
                HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE,
                _sampleRate,
                _userId,
                _roomId,
                _audioBitRate,
                HDNetHelper.getInstance());
        // The recorder hands raw samples to the network helper, which copies them and feeds them
        // to the encoder tagged with _userId. The listener is added before capture starts.
        HDAudioRecorder.getInstance(_sampleRate).addListener(HDNetHelper.getInstance());
        HDAudioRecorder.getInstance(_sampleRate).startRecord();
        _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_AUDIORECORD;
        return true;
    }
    // Stops capture before removing the encoder that the captured samples feed. The encoder is
    // found by _userId, so this must run before _userId changes.
    public void stopAudioRecord() {
        HDAudioRecorder.getInstance(_sampleRate).stopRecord();
        HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
    }

    /**
     * 同时收看多个人音频
     * @param roomId
     * @param userIds
     */
    public void startAudioPlay(String roomId, ArrayList<String> userIds, String selfUserId) {
        // The parameter is replaced by its prefixed form, which the room check, the decoders and
        // changeRoom all use. Here changeRoom is sent before the old streams are cleared, the
        // reverse of the auto-play calls.
        roomId = _appIdAes + "_" + roomId;

        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomId) != 0) {
            _currentListenRoom = roomId;
            HDNetHelper.getInstance().changeRoom(roomId);
            stopAndClearAll();
        }
        // Listed users are kept. Every other known user has its audio stopped but keeps its entry
        // in the map.
        if (_streamMap.size() > 0) {
            for (Map.Entry<String, HDStreamElement> element : _streamMap.entrySet()) {
                if (!userIds.contains(element.getKey()))
                    element.getValue().stopAudioPlay();
            }
        }


        // For each listed user, an entry is created if needed. A user playing video has its video
        // stopped and both decoders removed. Any user not already playing audio then gets a new
        // audio decoder and starts audio. For example, user A playing video ends with only an
        // audio decoder, while user B already playing audio is left unchanged.
        for (int i = 0; i < userIds.size(); i++) {
            if (!_streamMap.containsKey(userIds.get(i))) {
                _streamMap.put(userIds.get(i), new HDStreamElement(userIds.get(i)));
            }
            if (_streamMap.get(userIds.get(i)).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY
                    || _streamMap.get(userIds.get(i)).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
                _streamMap.get(userIds.get(i)).stopVideoPlay();
                HDAudioCodecNativeHelper.getInstance().delCodecProcess(userIds.get(i));
                HDVideoCodecNativeHelper.getInstance().delCodecProcess(userIds.get(i));
            }
            if (_streamMap.get(userIds.get(i)).getCurrentStatus() != HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
                HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                        _sampleRate,
                        userIds.get(i),
                        roomId,
                        _audioBitRate,
                        HDNetHelper.getInstance());
                _streamMap.get(userIds.get(i)).startAudioPlay();
            }
        }

    }
    /**
     * 只收看一个人的音频
     * @param roomId
     * @param userId
     */
    public void startAudioPlay(String roomId, String userId, String selfUserId) {
        roomId = _appIdAes + "_" + roomId;

        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomId) != 0) {
            _currentListenRoom = roomId;
            HDNetHelper.getInstance().changeRoom(roomId);
            stopAndClearAll();
        }

        // A stream entry is created on demand. As in the list version, a user already playing
        // audio keeps its decoder, and a user playing video loses its video decoder.
        if (!_streamMap.containsKey(userId)) {
            _streamMap.put(userId, new HDStreamElement(userId));
        }
        if (_streamMap.get(userId).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
            return;
        }
        HDVideoCodecNativeHelper.getInstance().delCodecProcess(userId);
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                _sampleRate,
                userId,
                roomId,
                _audioBitRate,
                HDNetHelper.getInstance());
        _streamMap.get(userId).startAudioPlay();
    }
    /**
     * 停止收看某个人音频
     * @param roomId
     * @param userId
     * @param selfUserId
     */
    public void stopAudioPlay(String roomId, String userId, String selfUserId) {
        roomId = _appIdAes + "_" + roomId;

        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomId) != 0) {
            _currentListenRoom = roomId;
            HDNetHelper.getInstance().changeRoom(roomId);
            stopAndClearAll();
        }

        // An unknown user is ignored. After a room switch above, the user is still known only if a
        // view is bound to it.
        if (_streamMap.containsKey(userId)) {
            _streamMap.get(userId).stopAudioPlay();
        }
    }
    /**
     * 停止收看所有人音频
     */
    public void stopAudioPlay() {
        // Stops audio for every entry. It does not change the room or remove any entries.
        for (Map.Entry<String, HDStreamElement> element : _streamMap.entrySet()) {
            element.getValue().stopAudioPlay();
        }
    }

    /**
     * 视频相关
     * @param roomId
     * @param userId
     */
    public boolean startVideoRecord(String roomId, String userId) {
        String roomIdReal = _appIdAes + "_" + roomId;


        if (roomId == null || userId == null) return false;


        switch (_currentStatus) {
            case HD_MEDIA_MODULE_STATUS_UNINIT:
                // isVideoRoom true marks this as a video request in the ErrorNoAppId event, again
                // with the unprefixed room id.
                HDRoomStatusHelper.getInstance().report(roomId, userId, true, false, HDEvent.HDEvent_ErrorNoAppId);
                return false;
            case HD_MEDIA_MODULE_STATUS_UNDOING:
                break;
            case HD_MEDIA_MODULE_STATUS_VIDEORECORD:
                stopVideoRecord();
                break;
            case HD_MEDIA_MODULE_STATUS_AUDIORECORD:
                stopAudioRecord();
                break;
        }
        if (_userId == null || _userId.compareTo(userId) != 0) {
            _userId = userId;
        }
        if (_roomId == null || _roomId.compareTo(roomIdReal) != 0) {
            _roomId = roomIdReal;
        }
        HDNetHelper.getInstance().setSelf(_userId, _roomId);
        // The video and audio encoders are both tagged with the user id and send packets to the
        // network helper. They exist before capture starts, because the recorder callbacks feed
        // them by that tag.
        HDVideoCodecNativeHelper.getInstance().newCodecProcess(_userId, _roomId, HDVideoCodec.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE, HDNetHelper.getInstance());
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE,
                _sampleRate,
                _userId,
                _roomId,
                _audioBitRate,
                HDNetHelper.getInstance());
        // Camera frames and audio samples both go to the network helper, which forwards them to
        // the encoders under the user id that setSelf gave it above.
        HDVideoRecorder.getInstance().setDataCallback(HDNetHelper.getInstance());
        HDAudioRecorder.getInstance(_sampleRate).addListener(HDNetHelper.getInstance());
        // This uses the views given to bindPreview. If bindPreview was never called, both are null
        // here. A camera that can't be opened or set up ends the call with false, and the encoders
        // made for it are removed again.
        if (!HDVideoRecorder.getInstance().startRecord(preview, prePlayer)) {
            stopVideoRecord();
            return false;
        }
        // Audio capture starts only after the camera started, so a failed camera leaves nothing
        // recording.
        HDAudioRecorder.getInstance(_sampleRate).startRecord();
        _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_VIDEORECORD;
        return true;
    }

    // Uses the same order as stopAudioRecord: both recorders stop before the two encoders under
    // _userId are removed. It also serves as the cleanup path when the camera fails to start.
    public void stopVideoRecord() {
        HDVideoRecorder.getInstance().stopRecord();
        HDAudioRecorder.getInstance(_sampleRate).stopRecord();
        HDVideoCodecNativeHelper.getInstance().delCodecProcess(_userId);
        HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
    }

    /**
     * 同时收看多个人视频
     * @param roomId
     * @param userIds
     * @param selfUserId
     */
    public void startVideoPlay(String roomId, ArrayList<String> userIds, String selfUserId) {
        roomId = _appIdAes + "_" + roomId;

        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomId) != 0) {
            _currentListenRoom = roomId;
            HDNetHelper.getInstance().changeRoom(roomId);
            stopAndClearAll();
        }

        // Listed users are kept. Every other known user has its video stopped but keeps its entry.
        if (_streamMap.size() > 0) {
            for (Map.Entry<String, HDStreamElement> element : _streamMap.entrySet()) {
                if (!userIds.contains(element.getKey()))
                    element.getValue().stopVideoPlay();
            }
        }

        // Each listed user not already playing video, with or without a view, is handled here. If
        // it was playing audio, that audio is stopped and its audio decoder removed. New video and
        // audio decoders are then made and video starts. For example, user A playing audio moves
        // to video with fresh decoders, while user B already playing video is skipped.
        for (int i = 0; i < userIds.size(); i++) {
            if (!_streamMap.containsKey(userIds.get(i))) {
                _streamMap.put(userIds.get(i), new HDStreamElement(userIds.get(i)));
            }
            if (_streamMap.get(userIds.get(i)).getCurrentStatus() != HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY
                    && _streamMap.get(userIds.get(i)).getCurrentStatus() != HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {

                if (_streamMap.get(userIds.get(i)).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
                    _streamMap.get(userIds.get(i)).stopAudioPlay();
                    HDAudioCodecNativeHelper.getInstance().delCodecProcess(userIds.get(i));
                }
                HDVideoCodecNativeHelper.getInstance().newCodecProcess(userIds.get(i), roomId, HDVideoCodec.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE, HDNetHelper.getInstance());
                HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                        _sampleRate,
                        userIds.get(i),
                        roomId,
                        _audioBitRate,
                        HDNetHelper.getInstance());
                _streamMap.get(userIds.get(i)).startVideoPlay();
            }
        }
    }
    /**
     * 只收看一个人视频
     * @param roomId
     * @param userId
     * @param selfUserId
     */
    public void startVideoPlay(String roomId, String userId, String selfUserId) {
        roomId = _appIdAes + "_" + roomId;

        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomId) != 0) {
            _currentListenRoom = roomId;
            HDNetHelper.getInstance().changeRoom(roomId);
            stopAndClearAll();
        }

        // A stream entry is created on demand. As in the list version, a user already playing
        // video keeps its decoders; otherwise both are created for this user.
        if (!_streamMap.containsKey(userId)) {
            _streamMap.put(userId, new HDStreamElement(userId));
        }
        if (_streamMap.get(userId).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY
                || _streamMap.get(userId).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
            return;
        }
        HDVideoCodecNativeHelper.getInstance().newCodecProcess(userId, roomId, HDVideoCodec.HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE, HDNetHelper.getInstance());
        HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecNativeHelper.HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
                _sampleRate,
                userId,
                roomId,
                _audioBitRate,
                HDNetHelper.getInstance());
        _streamMap.get(userId).startVideoPlay();
    }
    /**
     * 停止收看某个人视频
     * @param roomId
     * @param userId
     */
    public void stopVideoPlay(String roomId, String userId) {
        roomId = _appIdAes + "_" + roomId;

        if (_currentListenRoom == null
                || _currentListenRoom.compareTo(roomId) != 0) {
            _currentListenRoom = roomId;
            HDNetHelper.getInstance().changeRoom(roomId);
            stopAndClearAll();
        }
        // Only this user's video is stopped, and its entry remains.
        if (_streamMap.containsKey(userId)) {
            _streamMap.get(userId).stopVideoPlay();
        }
    }
    /**
     * 停止收看所有人视频
     */
    public void stopVideoPlay() {
        for (Map.Entry<String, HDStreamElement> element : _streamMap.entrySet()) {
            element.getValue().stopVideoPlay();
        }
    }
    /**
     * 通用操作
     */

    /**
     * 切换闪光灯开关
     */
    public void changeTorchStatus() {
        // Acts on the video recorder singleton, which owns the camera used for recording.
        HDVideoRecorder.getInstance().changeTorchStatus();
    }

    /**
     * 绑定某个用户渲染的view
     * @param userId
     * @param view
     */
    public void bindViewToUserId(String userId, GLSurfaceView view) {
        // Each call makes a new player with the current latency and size settings, so a later
        // setter change needs a new bind. The last argument is false, where bindPreview passes
        // true. The entry is created if needed, so a view can be bound before the user's stream
        // starts, and it replaces any earlier player for that user.
        HDVideoPlayer tempPlayer = new HDVideoPlayer(_sampleRate, _videoPlayLatency, _videoMaxLatency, _videoWidth, _videoHeight, view, false);
        if (!_streamMap.containsKey(userId)) {
            _streamMap.put(userId, new HDStreamElement(userId));
        }
        _streamMap.get(userId).setPlayer(tempPlayer);
        // GLSurfaceView accepts setRenderer only once per view, so each view can be bound only
        // once.
        view.setRenderer(tempPlayer.getRender());
    }

    /**
     * 准备用于录制和本地预览的所需view
     * @param view1 用于预览
     * @param view2 用于编码
     */
    public void bindPreview(SurfaceView view1, GLSurfaceView view2) {
        // view1 is only stored, for startVideoRecord to hand to the camera. view2 is drawn by a
        // new preview player that is also passed to the recorder. Calling this again replaces
        // both.
        preview = view1;
        prePlayer = new HDVideoPlayer(_sampleRate, _videoPlayLatency, _videoMaxLatency, _videoWidth, _videoHeight, view2, true);
        view2.setRenderer(prePlayer.getRender());
    }


    /**
     * 设置函数
     */

    /**
     * 设置录制音频的码率(待确定)
     * @param bitRate
     */
    public void setAudioBitRate(int bitRate) {
        // The rate is in bps, as the 26000 default. Values outside the open range 0..100000 are
        // silently ignored and the previous value stays.
        if (bitRate > 0 && bitRate < 100000) {
            _audioBitRate = bitRate;
        }
    }


    /**
     * 设置录制视频的码率(待确定)
     * @param bitRate
     */
    public void setVideoBitRate(int bitRate) {
        // The rate is in bps, as the 300000 default. Values outside the open range 0..1000000 are
        // silently ignored.
        if (bitRate > 0 && bitRate < 1000000) {
            _videoBitRate = bitRate;
        }
    }

    /**
     * 预设播放音频延时
     * @param latency
     */
    public void setAudioPlayLatency(float latency) {
        // Accepted only in the open range 0..10; for example, 0 or 10 keeps the old value.
        if (latency > 0 && latency < 10) {
            _audioPlayLatency = latency;
        }
    }

    /**
     * 最大重新匹配时间
     * @param latency
     */
    public void setAudioMaxLatency(float latency) {
        // Accepted only in the open range 0..100. Any other value is ignored.
        if (latency > 0 && latency < 100) {
            _audioMaxLatency = latency;
        }
    }

    /**
     * 预设播放视频延时
     * @param latency
     */
    public void setVideoPlayLatency(float latency) {
        // Accepted only in the open range 0..20. Only players made by later bind calls read it.
        if (latency > 0 && latency < 20) {
            _videoPlayLatency = latency;
        }
    }

    /**
     * 最大重新匹配时间
     * @param latency
     */
    public void setVideoMaxLatency(float latency) {
        // Accepted only in the open range 0..200. Like the play latency, it is read only when a
        // player is made.
        if (latency > 0 && latency < 200) {
            _videoMaxLatency = latency;
        }
    }




    /**
     * 查询函数
     */

    /**
     * 获取当前音量
     * @param userId
     * @return
     */
    public float getCurrentVolumes(String userId) {
        // A user without an entry gives 0, the same value as silence.
        if (_streamMap.containsKey(userId)) {
            return _streamMap.get(userId).getCurrentVolumes();
        }
        return 0;
    }

    /**
     * 获取缓冲池当前缓冲时长
     * @param userId
     * @return
     */
    public float getBufferTime(String userId) {
        // A user without an entry gives 0.
        if (_streamMap.containsKey(userId)) {
            return _streamMap.get(userId).getBufferTime();
        }
        return 0;
    }


    // Leaving a room stops and forgets its streams and their decoders. A view bound to a user
    // whose stream has not started stays bound, so it plays once that user is started.
    private void stopAndClearAll() {
        // An explicit iterator is needed because entries are removed during the walk. Removing
        // through the map itself would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, HDStreamElement>> elements = _streamMap.entrySet().iterator();
        while (elements.hasNext()) {
            Map.Entry<String, HDStreamElement> element = elements.next();
            element.getValue().stopAudioPlay();
            element.getValue().stopVideoPlay();
            HDAudioCodecNativeHelper.getInstance().delCodecProcess(element.getKey());
            HDVideoCodecNativeHelper.getInstance().delCodecProcess(element.getKey());
            if (!element.getValue().hasPlayer()) {
                elements.remove();
            }
        }
        // Once each stream is stopped, all audio output is stopped as a whole.
        HDAudioPlayer.getInstance().stopPlayAll();
        // The status helper forgets the old room's users without sending events, and it is keyed
        // by the unprefixed id. _currentListenRoom must already hold the new room, which every
        // caller sets first.
        HDRoomStatusHelper.getInstance().changeRoom(listenRoomId());
    }
    // The listened room id as the app gave it, without the app id prefix.
    private String listenRoomId() {
        // Cuts at the first underscore; for example, K_a_b gives a_b.
        return _currentListenRoom.substring(_currentListenRoom.indexOf('_') + 1);
    }
    protected boolean isAutoPlay() { return _isAutoPlay; }
    // Called by the network helper for unseen users in auto-play. The unprefixed room id is passed
    // because startAudioPlay adds the prefix again. It matches the current room, so no room switch
    // happens.
    protected void addAutoAudio(String userId) {
        startAudioPlay(listenRoomId(), userId, _userId);
    }
    // The video counterpart: the user gets both video and audio decoders.
    protected void addAutoVideo(String userId) {
        startVideoPlay(listenRoomId(), userId, _userId);
    }
    // Every incoming packet passes through here, whether it is played or not, so the status helper
    // can track new and lost streams.
    protected void newData(String userId, boolean isVideo) {
        HDRoomStatusHelper.getInstance().newData(userId, isVideo);
    }
}
