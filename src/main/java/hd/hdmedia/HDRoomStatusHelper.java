package hd.hdmedia;

/**
 * room状态maintain相关
 */

class HDRoomStatusHelper {
    public static HDRoomStatusHelper getInstance() {
        return null;
    }

    /**
     * The listener is passed from HDMediaModule.setRoomStatusListener.
     */
    public void setListener(HDMediaModule.HDRoomStatusListener roomStatusListener) {

    }

}
