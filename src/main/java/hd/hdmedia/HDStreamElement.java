/*
 * Tracks how one user's stream is played locally and routes that user's incoming audio and video
 * to the matching sink: the shared HDAudioPlayer for audio-only play, or the user's own
 * HDVideoPlayer for video. The start and stop methods move between four states and shut down the
 * old sink before the new one starts. setPlayer finishes a video start that was asked for before
 * any player existed. Every state change is reported through HDRoomStatusHelper, and putVideo also
 * reports the first frame after each move into VIDEOPLAY. In the two states without an active
 * sink, incoming data is dropped and volume and buffer time read as zero.
 */
package hd.hdmedia;

/**
 * 某一个用户的音视频播放状态管理，分为几种情况
 * 1.纯音频播放，这种状态使用全局单例HDAudioPlayer，播放列表中包含此用户id即可
 * 2.视频播放，这种状态使用本用户的视频播放器
 * 3.从纯音频切换到视频播放-或者-直接开始视频播放
 * 4.从视频切换到纯音频
 * 5.全部取消播放状态
 * 第2种情况再说详细些，视频播放又分为两种情况
 * （1）视频播放分两种，一种是带有本地view的，一种是无本地的view
 * （2）无本地的view，在设置播放器之后才开始播放
 */
class HDStreamElement {

    private String _userId;  // 用户对应id
    private HDStreamStatus _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;

    protected HDStreamElement(String userId) {

        _userId = userId;
    }

    protected HDStreamStatus getCurrentStatus() {
        return _currentStatus;
    }

    protected boolean hasPlayer() {
        return _myPlayer != null;
    }

    /**
     * Each change of play state is reported to the room status listener; starting the player
     * waits for the first video frame again.
     */
    private void setStatus(HDStreamStatus status) {

        // The flag is armed before the change check. putVideo clears it after reporting the first
        // frame it passes on.
        if (status == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
            _waitFirstVideoFrame = true;
        }
        if (status != _currentStatus) {
            _currentStatus = status;
            // Both video states count as video, so a start still waiting for a player is reported
            // as video that is playing.
            boolean isVideo = status == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY
                    || status == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW;
            HDRoomStatusHelper.getInstance().reportStream(_userId, isVideo,
                    status != HDStreamStatus.HD_STREAM_STATUS_NOTPLAY, HDMediaModule.HDEvent.HDEvent_PlayStatusChanged);
        }
    }

    protected void startAudioPlay() {

        // Calling it again while audio is already playing does nothing, so the shared player is
        // not asked to start this user twice.
        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {

            return;
        }
        else if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {

            // The per-user player is stopped and dropped. A later startVideoPlay therefore goes to
            // the pending state and needs setPlayer before frames are shown.
            _myPlayer.stopPlay();
            _myPlayer = null;
        }

        setStatus(HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY);
        HDAudioPlayer.getInstance().startPlay(_userId);
    }

    protected void stopAudioPlay() {

        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {

            HDAudioPlayer.getInstance().stopPlay(_userId);
            setStatus(HDStreamStatus.HD_STREAM_STATUS_NOTPLAY);
        }
    }

    protected void startVideoPlay() {

        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {

            return;
        }
        else if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {

            // The user is taken off the shared audio player before the video path takes over this
            // user's audio.
            HDAudioPlayer.getInstance().stopPlay(_userId);
        }

        // With no player yet, video is only marked as pending; setPlayer starts it once a player
        // arrives.
        if (_myPlayer == null) {

            setStatus(HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW);
        }
        else {

            _myPlayer.startPlay();
            setStatus(HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY);
        }

    }

    protected void stopVideoPlay() {

        // Only the two video states are handled here. In AUDIOPLAY or NOTPLAY this call changes
        // nothing.
        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {

            _myPlayer.stopPlay();
            _myPlayer = null;
            setStatus(HDStreamStatus.HD_STREAM_STATUS_NOTPLAY);
        }
        else if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {

            setStatus(HDStreamStatus.HD_STREAM_STATUS_NOTPLAY);
        }

    }

    // 设置播放器的时候会检测之前的状态，如果之前是没有播放器的状态，那么直接开始播放
    protected void setPlayer(HDVideoPlayer player) {

        // The player is stored in any state, but it is started only when a video start is pending.
        _myPlayer = player;

        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {

            _myPlayer.startPlay();
            setStatus(HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY);
        }
    }

    protected void putAudio(byte[] data,long timeStamp) {

        // In NOTPLAY and the pending state there is no sink, so the audio is discarded.
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                HDAudioPlayer.getInstance().pushData(data,_userId);
                break;
            case HD_STREAM_STATUS_VIDEOPLAY:
                _myPlayer.pushAudio(data,timeStamp);
                break;
            default:
                break;
        }
    }

    protected void putVideo(byte[] data ,long timeStamp) {

        if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {

            _myPlayer.pushVideo(data,timeStamp);
            // Reported once per move into VIDEOPLAY, after the first frame has been pushed to the
            // player.
            if (_waitFirstVideoFrame) {
                _waitFirstVideoFrame = false;
                HDRoomStatusHelper.getInstance().reportStream(_userId, true, true, HDMediaModule.HDEvent.HDEvent_FirstVideoFrame);
            }
        }
    }

    protected float getCurrentVolumes() {

        // Reads from whichever sink the current state uses. Both the idle state and the pending
        // state give 0.
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                return HDAudioPlayer.getInstance().getCurrentVolume(_userId);
            case HD_STREAM_STATUS_VIDEOPLAY:
                return _myPlayer.getCurrentVolume();
            default:
                return 0.0f;
        }

    }

    protected float getBufferTime() {
        switch (_currentStatus) {
            case HD_STREAM_STATUS_AUDIOPLAY:
                return HDAudioPlayer.getInstance().getBufferTime(_userId);
            case HD_STREAM_STATUS_VIDEOPLAY:
                return _myPlayer.getBufferTime();
            default:
                return 0.0f;
        }
    }


    /**
     * Set only through setPlayer, and cleared when video stops or switches to audio.
     */
    private HDVideoPlayer _myPlayer;
    /**
     * Armed by setStatus on each move into VIDEOPLAY.
     */
    private boolean _waitFirstVideoFrame;

    // -----------------------  内部类 和 enum ----------------
    protected enum HDStreamStatus {

        HD_STREAM_STATUS_NOTPLAY,                 // 本地不播放该用户的数据
        HD_STREAM_STATUS_AUDIOPLAY,               // 只播放声音
        HD_STREAM_STATUS_VIDEOPLAY,               // 播放视频 和 声音
        HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW     // 等待播放器，设置播放器后开始播放
    }

}
