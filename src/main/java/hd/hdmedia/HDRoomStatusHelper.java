package hd.hdmedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * room状态maintain相关
 */

class HDRoomStatusHelper {

    //单例
    private static final HDRoomStatusHelper _roomStatusHelper = new HDRoomStatusHelper();

    //用户超过这个时长(ms)没有数据，则认为流已丢失
    private static final long LOST_STREAM_TIME = 3000;

    private HDMediaModule.HDRoomStatusListener _listener;

    //当前收听的房间（不带AppId前缀）
    private String _roomId;

    //每个用户最后一次收到数据的时间，以及是否是视频流
    private final Map<String, Long> _lastDataTime = new HashMap<>();
    private final Map<String, Boolean> _isVideoStream = new HashMap<>();

    private HDRoomStatusHelper() {
        new Timer("HDRoomStatus", true).schedule(new TimerTask() {
            @Override
            public void run() {
                checkLostStreams();
            }
        }, LOST_STREAM_TIME / 3, LOST_STREAM_TIME / 3);
    }

    public static HDRoomStatusHelper getInstance() {
        return _roomStatusHelper;
    }

    /**
     * The listener is passed from HDMediaModule.setRoomStatusListener.
     */
    public void setListener(HDMediaModule.HDRoomStatusListener roomStatusListener) {
        _listener = roomStatusListener;
    }

    /**
     * 换房间：忘掉旧房间的用户，不发事件
     */
    protected synchronized void changeRoom(String roomId) {
        _roomId = roomId;
        _lastDataTime.clear();
        _isVideoStream.clear();
    }

    /**
     * 收到某个用户的数据；第一次收到时报告新流
     */
    protected void newData(String userId, boolean isVideo) {
        boolean isNew;
        synchronized (this) {
            isNew = !_lastDataTime.containsKey(userId);
            _lastDataTime.put(userId, System.currentTimeMillis());
            if (isNew) {
                _isVideoStream.put(userId, isVideo);
            }
        }
        if (isNew) {
            reportStream(userId, isVideo, true, HDMediaModule.HDEvent.HDEvent_NewStream);
        }
    }

    private void checkLostStreams() {
        List<String> lost = new ArrayList<>();
        List<Boolean> lostIsVideo = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> entry : new ArrayList<>(_lastDataTime.entrySet())) {
                if (now - entry.getValue() > LOST_STREAM_TIME) {
                    lost.add(entry.getKey());
                    lostIsVideo.add(_isVideoStream.remove(entry.getKey()));
                    _lastDataTime.remove(entry.getKey());
                }
            }
        }
        for (int i = 0; i < lost.size(); i++) {
            reportStream(lost.get(i), lostIsVideo.get(i), false, HDMediaModule.HDEvent.HDEvent_LostStream);
        }
    }

    /**
     * 报告当前房间内某个用户的事件
     */
    protected void reportStream(String userId, boolean isVideoRoom, boolean isAdd, HDMediaModule.HDEvent event) {
        report(_roomId, userId, isVideoRoom, isAdd, event);
    }

    protected void report(String roomId, String address, boolean isVideoRoom, boolean isAdd, HDMediaModule.HDEvent event) {
        HDMediaModule.HDRoomStatusListener listener = _listener;
        if (listener != null) {
            listener.roomStatusChanged(roomId, address, isVideoRoom, isAdd, event);
        }
    }
}
