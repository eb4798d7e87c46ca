/*
 * Wraps an Android MediaCodec for H.264 (AVC) video, used either as an encoder with semi-planar
 * YUV 4:2:0 input or as a decoder with planar YUV 4:2:0 format. It is set up once through
 * setCodecToEncode or setCodecToDecode. pushData queues one input buffer and then drains, in the
 * same call, every output buffer that is ready. Each output goes to the HDVideoCodecCallback with
 * its presentation time. On API levels above KITKAT_WATCH it uses the per-index buffer getters. On
 * older levels it uses the buffer arrays and stamps input with wall-clock microseconds instead of
 * the caller's timestamp. A setup failure leaves _codec null, and pushData then does nothing.
 */
package hd.hdmedia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

class HDVideoCodec {

    private MediaCodec _codec = null;
    private MediaFormat _format;
    private HDVideoCodecCallback _callback;
    /**
     * Only used to label the log line when the output format changes.
     */
    private String typeCodec;


    public enum HDVideoCodecType {
        HD_VIDEO_CODEC_TYPE_ENCODE,
        HD_VIDEO_CODEC_TYPE_DECODE,
    }

    /**
     * The callback may be null; pushData checks it before each delivery.
     */
    public HDVideoCodec(HDVideoCodecCallback datacallback) {

        _callback = datacallback;
    }

    /**
     * If configuration fails, the exception is logged and the codec released, so _codec is null
     * and pushData then does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public void setCodecToEncode(int width, int height, int framerate, int bitrate) {

        typeCodec = "encode";
        try {
            _codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            _format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

            _format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

            _format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            // The encoder expects input frames in semi-planar YUV 4:2:0.
            _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // An interval of 1 asks for a key frame every second.
            _format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            // The encode flag makes this codec an encoder. The decoder path passes 0 instead.
            _codec.configure(_format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            _codec.start();

        } catch (Exception e) {
            Log.d("wz-mediacodec", e.toString());
            releaseCodec();
        }

    }

    /**
     * Uses the same settings as the encoder, but with planar YUV 4:2:0 and without the encode
     * flag. No output Surface is given, so decoded frames come back as byte buffers through the
     * same onEncodeFrame callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public void setCodecToDecode(int width, int heigth, int framerate, int bitrate) {

        typeCodec = "decode";
        try {
            _codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            _format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, heigth);
            _format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            _format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            _format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            _codec.configure(_format, null, null, 0);
            _codec.start();
        } catch (Exception e) {
            Log.d("wz-mediacodec", e.toString());
            releaseCodec();
        }
    }

    /**
     * Reached only from the setup failure paths. Nulling _codec makes pushData return at once
     * afterwards.
     */
    private void releaseCodec() {
        if (_codec != null) {
            _codec.release();
            _codec = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public void pushData(byte[] buf, long timeStamp) {

        if (_codec == null) {
            return;
        }

        // API levels above KITKAT_WATCH, starting with LOLLIPOP, provide getInputBuffer and
        // getOutputBuffer by index. Older levels only provide the buffer arrays used in the else
        // branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

            // Waits up to 100 microseconds for an input slot; if none is free, this frame is
            // dropped, but ready output is still drained below so that slots free up again.
            int inputIndex = _codec.dequeueInputBuffer(100);
            if (inputIndex < 0) {

                Log.d("mediaCodec", "dequeueInputBuffer err");
            } else {

                ByteBuffer inputBuffer = _codec.getInputBuffer(inputIndex);
                inputBuffer.put(buf);
                // The caller's timestamp is passed as presentationTimeUs and comes back on the
                // matching output in bufferInfo.
                _codec.queueInputBuffer(inputIndex, 0, buf.length, timeStamp, 0);
            }

            // ---------------------------------------  process the output
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // The first output wait is up to 1000 microseconds. Later dequeues in the loop use a
            // zero timeout, so draining stops as soon as nothing more is ready.
            int outputIndex = _codec.dequeueOutputBuffer(bufferInfo, 1000);

            while (outputIndex >= 0) {
                ByteBuffer outputBuffer = _codec.getOutputBuffer(outputIndex);

                // The bytes are copied out because the buffer goes back to the codec on the
                // release call below.
                byte[] dataBuf = new byte[outputBuffer.remaining()];
                outputBuffer.get(dataBuf, 0, dataBuf.length);

                        if (_callback != null) {
                            _callback.onEncodeFrame(dataBuf,bufferInfo.presentationTimeUs);
                        }
                        // Passing false returns the buffer without rendering, which fits here
                        // since no Surface was configured.
                        _codec.releaseOutputBuffer(outputIndex, false);
                        outputIndex = _codec.dequeueOutputBuffer(bufferInfo, 0);
            }

            /**
             * 处理编码器输出变化
             */
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A negative index ends the loop. Only a format change is logged here; any other
                // negative result simply ends the call.
                Log.d("mediacodec", "outputindex " + typeCodec);
                MediaFormat tempFormat = _codec.getOutputFormat();
                Log.i("wz-codec", "outputformat is " + tempFormat.toString());
            }

        } else {

            ByteBuffer[] inputBuffers = _codec.getInputBuffers();
            // The arrays are fetched again on every call, so a buffers-changed result from the
            // previous call is handled the next time through.
            ByteBuffer[] outputBuffers = _codec.getOutputBuffers();

            int inputBufferIndex = _codec.dequeueInputBuffer(100);
            if (inputBufferIndex >= 0) {

                ByteBuffer tempBuffer = inputBuffers[inputBufferIndex];
                tempBuffer.clear();
                tempBuffer.put(buf);
                // Milliseconds times 1000 gives microseconds. This path ignores the caller's
                // timeStamp, so outputs carry wall-clock times instead.
                long nowTime = System.currentTimeMillis() * 1000;
                _codec.queueInputBuffer(inputBufferIndex, 0, buf.length, nowTime, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Drained the same way as the newer path: one 1000-microsecond wait, then zero-timeout
            // polls.
            int outputBufferIndex = _codec.dequeueOutputBuffer(bufferInfo, 1000);
            while (outputBufferIndex >= 0) {

                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] dataBuf = new byte[outputBuffer.remaining()];
                outputBuffer.get(dataBuf, 0, dataBuf.length);
                if (_callback != null) {
                    _callback.onEncodeFrame(dataBuf, bufferInfo.presentationTimeUs);
                }
                _codec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = _codec.dequeueOutputBuffer(bufferInfo, 0);
            }

            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                Log.d("mediacodec", "outputindex " + typeCodec);
                MediaFormat tempFormat = _codec.getOutputFormat();
                Log.i("wz-codec", "outputformat is " + tempFormat.toString());
            }
        }
    }

    /**
     * Receives output from both the encoder and the decoder.
     */
    public interface HDVideoCodecCallback {

        void onEncodeFrame(byte[] data,long timeStamp);
    }
}
