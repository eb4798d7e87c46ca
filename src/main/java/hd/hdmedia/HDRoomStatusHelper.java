/*
 * Tracks, for each user in the listened room, when data last arrived, and turns that into stream
 * events. The first data from a user reports NewStream, and a user silent for more than 3000 ms is
 * removed and reported as LostStream. A daemon timer runs the loss check while newData runs on the
 * callers' threads, so both maps are touched only under the object's lock, and listener calls
 * happen after the lock is released. A room change clears the users without sending events.
 */
package hd.hdmedia;

import java.util.HashMap;
import java.util.Iterator;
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
        // The timer thread is a daemon, so it does not keep the process alive, and both the first
        // run and the period are 1000 ms. A user last heard at time t is reported lost at the
        // first check after t+3000, which is within about 4000 ms of its last data.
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
            // Only the first data since the last room change or loss counts as new, and only then
            // is the stream kind recorded. Later calls with a different isVideo don't change it.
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
        Map<String, Boolean> lost = new HashMap<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<String, Long>> entries = _lastDataTime.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Long> entry = entries.next();
                if (now - entry.getValue() > LOST_STREAM_TIME) {
                    // Both maps are filled together, so the removed kind is the one stored at
                    // first data. Removing through the iterator keeps the walk valid.
                    lost.put(entry.getKey(), _isVideoStream.remove(entry.getKey()));
                    entries.remove();
                }
            }
        }
        // Events go out on the timer thread after the lock is released.
        for (Map.Entry<String, Boolean> user : lost.entrySet()) {
            reportStream(user.getKey(), user.getValue(), false, HDMediaModule.HDEvent.HDEvent_LostStream);
        }
    }

    /**
     * 报告当前房间内某个用户的事件
     */
    protected void reportStream(String userId, boolean isVideoRoom, boolean isAdd, HDMediaModule.HDEvent event) {
        report(_roomId, userId, isVideoRoom, isAdd, event);
    }

    protected void report(String roomId, String address, boolean isVideoRoom, boolean isAdd, HDMediaModule.HDEvent event) {
        // Read once into a local, so the null check and the call see the same listener.
        HDMediaModule.HDRoomStatusListener listener = _listener;
        if (listener != null) {
            listener.roomStatusChanged(roomId, address, isVideoRoom, isAdd, event);
        }
    }
}
