/*
 * Holds one chunk of bytes with a timestamp and a read cursor, so that a reader can take the chunk
 * out in pieces. getDataLength reports the bytes left, and copyData moves past what it copies.
 */
package hd.hdmedia;

import android.util.Log;

/**
 * appdata的基本单位
 */

class HDMediaDataElement {

    //存放的针对appdata的buffer
    private byte[] _data;

    //时间戳
    private long _timeStamp;

    //已经拷贝的数据量值
    private int _copyPos;

    /**
     * 初始化函数
     * @param data  传入数据流
     * @param timeStamp 传入时间戳
     */
    public HDMediaDataElement(byte[] data, long timeStamp) {
        // Only the reference is kept, so later changes to the caller's array show through.
        _data = data;
        _timeStamp = timeStamp;
        _copyPos = 0;
    }

    /**
     * 获取时间戳
     * @return  返回时间戳
     */
    public long getTimeStamp() {
        return _timeStamp;
    }

    /**
     * 获取剩下的音频总长度
     * @return  还剩的音频时长
     */
    public int getDataLength() {
        return _data.length - _copyPos;
    }

    /**
     * copy出指定长度的音频拷贝
     * @param length
     * @return 拷贝后的数据，超出剩余长度时为null
     */
    public byte[] copyData(int length) {
        //如果长度为0，则将自己全部给出去
        if (length == 0) {
            // This hands out the backing array itself, ignoring the cursor and leaving it where it
            // is.
            return _data;
        }
        // For a 100-byte chunk, copying 60 and then 40 succeeds. Asking for 60 a second time after
        // the first 60 exceeds the length, so it returns null and the cursor does not move.
        if (_copyPos + length <= _data.length) {
            byte[] ans = new byte[length];
            System.arraycopy(_data, _copyPos, ans, 0, length);
            _copyPos += length;
            return ans;
        } else {
            Log.d("wz", "wtf**&************************************************");
            return null;
        }
    }
}
