/*
 * Stand-in for the vendor's native library libhdcodec: the JNI side of
 * HDAudioCodecNativeHelper (Opus, through the stand-in libopustool), HDVideoCodecNativeHelper
 * (H.264, through Debian's OpenH264) and HDNetHelper (a client of the stand-in relay hdrelay,
 * found through the environment variable HDMEDIA_SERVER, host:port).
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include <wels/codec_api.h>
#include "hdpacket.h"
#include "opustool.h"

#define VIDEO_WIDTH 480
#define VIDEO_HEIGHT 360
#define VIDEO_BITRATE 300000
#define VIDEO_FRAME_RATE 15

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- per-tag codec tables */

typedef struct codec_entry {
    char *tag;
    int encode;
    void *codec;
    struct codec_entry *next;
} codec_entry;

typedef struct {
    pthread_mutex_t lock;
    codec_entry *entries;
    jobject helper;
    jmethodID encodeCallback, decodeCallback;
    void (*free_codec)(codec_entry *);
} codec_table;

static void table_init(JNIEnv *env, jobject helper, codec_table *table, const char *encodeSignature,
                       void (*free_codec)(codec_entry *)) {
    pthread_mutexattr_t attributes;
    pthread_mutexattr_init(&attributes);
    pthread_mutexattr_settype(&attributes, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&table->lock, &attributes);
    table->helper = (*env)->NewGlobalRef(env, helper);
    jclass type = (*env)->GetObjectClass(env, helper);
    table->encodeCallback = (*env)->GetMethodID(env, type, "nativeEncodeDataCallback", encodeSignature);
    table->decodeCallback = (*env)->GetMethodID(env, type, "nativeDecodeDataCallback", "([BJLjava/lang/String;)V");
    table->free_codec = free_codec;
}

static codec_entry *table_find(codec_table *table, const char *tag) {
    for (codec_entry *entry = table->entries; entry; entry = entry->next)
        if (strcmp(entry->tag, tag) == 0) return entry;
    return NULL;
}

static void table_delete(JNIEnv *env, codec_table *table, jstring jtag) {
    if (jtag == NULL) return;   /* no user yet, so no codec */
    const char *tag = (*env)->GetStringUTFChars(env, jtag, NULL);
    pthread_mutex_lock(&table->lock);
    for (codec_entry **link = &table->entries; *link; link = &(*link)->next) {
        codec_entry *entry = *link;
        if (strcmp(entry->tag, tag) == 0) {
            *link = entry->next;
            table->free_codec(entry);
            free(entry->tag);
            free(entry);
            break;
        }
    }
    pthread_mutex_unlock(&table->lock);
    (*env)->ReleaseStringUTFChars(env, jtag, tag);
}

/* Replaces the tag's codec, if it has one, with codec. */
static void table_put(JNIEnv *env, codec_table *table, jstring jtag, int encode, void *codec) {
    if (codec == NULL) {
        fprintf(stderr, "hdcodec: codec not created\n");
        return;
    }
    table_delete(env, table, jtag);
    codec_entry *entry = calloc(1, sizeof(codec_entry));
    const char *tag = (*env)->GetStringUTFChars(env, jtag, NULL);
    entry->tag = strdup(tag);
    (*env)->ReleaseStringUTFChars(env, jtag, tag);
    entry->encode = encode;
    entry->codec = codec;
    pthread_mutex_lock(&table->lock);
    entry->next = table->entries;
    table->entries = entry;
    pthread_mutex_unlock(&table->lock);
}

static jbyteArray new_bytes(JNIEnv *env, const void *data, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

static void check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Gives data to one of the helper's callbacks that take (byte[], long, String). */
static void call_back(JNIEnv *env, codec_table *table, jmethodID method, const void *data, int length,
                      jlong timeStamp, jstring tag) {
    jbyteArray array = new_bytes(env, data, length);
    (*env)->CallVoidMethod(env, table->helper, method, array, timeStamp, tag);
    check_exception(env);
    (*env)->DeleteLocalRef(env, array);
}

typedef void (*codec_push)(JNIEnv *env, void *codec, unsigned char *data, int length, jlong timeStamp, jstring tag);

/* Hands data to the tag's encoder or decoder; a tag with no codec is ignored. */
static void table_push(JNIEnv *env, codec_table *table, jstring jtag, jbyteArray data, jlong timeStamp,
                       codec_push encode, codec_push decode) {
    const char *tag = (*env)->GetStringUTFChars(env, jtag, NULL);
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&table->lock);
    codec_entry *entry = table_find(table, tag);
    if (entry) (entry->encode ? encode : decode)(env, entry->codec, (unsigned char *) bytes, length, timeStamp, jtag);
    pthread_mutex_unlock(&table->lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, jtag, tag);
}

/* ---------------------------------------------------------------- audio (Opus) */

static codec_table audio;

static void free_audio(codec_entry *entry) {
    opustool_free(entry->codec);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initCodec(JNIEnv *env, jobject self) {
    table_init(env, self, &audio, "([BJLjava/lang/String;)V", free_audio);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initEncode(
        JNIEnv *env, jobject self, jstring tag, jstring inRoom, jint sampleRate, jint bitrate) {
    table_put(env, &audio, tag, 1, opustool_encoder_new(sampleRate, bitrate));
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initDecode(
        JNIEnv *env, jobject self, jstring tag, jint sampleRate, jint bitrate) {
    table_put(env, &audio, tag, 0, opustool_decoder_new(sampleRate));
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_deleteCodec(JNIEnv *env, jobject self, jstring tag) {
    table_delete(env, &audio, tag);
}

typedef struct {
    JNIEnv *env;
    jlong timeStamp;
    jstring tag;
} callback_context;

static void audio_encoded(const unsigned char *packet, int length, void *data) {
    callback_context *context = data;
    call_back(context->env, &audio, audio.encodeCallback, packet, length, context->timeStamp, context->tag);
}

static void audio_encode(JNIEnv *env, void *codec, unsigned char *pcm, int length, jlong timeStamp, jstring tag) {
    callback_context context = {env, timeStamp, tag};
    opustool_encode(codec, pcm, length, audio_encoded, &context);
}

static void audio_decode(JNIEnv *env, void *codec, unsigned char *packet, int length, jlong timeStamp, jstring tag) {
    const unsigned char *pcm;
    int pcmLength = opustool_decode(codec, packet, length, &pcm);
    if (pcmLength > 0) call_back(env, &audio, audio.decodeCallback, pcm, pcmLength, timeStamp, tag);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_pushData(
        JNIEnv *env, jobject self, jstring tag, jbyteArray data, jlong timeStamp) {
    table_push(env, &audio, tag, data, timeStamp, audio_encode, audio_decode);
}

/* ---------------------------------------------------------------- video (H.264) */

static codec_table video;

static void free_video(codec_entry *entry) {
    if (entry->encode) {
        ISVCEncoder *encoder = entry->codec;
        (*encoder)->Uninitialize(encoder);
        WelsDestroySVCEncoder(encoder);
    } else {
        ISVCDecoder *decoder = entry->codec;
        (*decoder)->Uninitialize(decoder);
        WelsDestroyDecoder(decoder);
    }
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initVideoCodec(JNIEnv *env, jobject self) {
    table_init(env, self, &video, "([BJZLjava/lang/String;)V", free_video);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initEncode(
        JNIEnv *env, jobject self, jstring tag, jstring inRoom) {
    ISVCEncoder *encoder = NULL;
    if (WelsCreateSVCEncoder(&encoder) != 0) encoder = NULL;
    if (encoder) {
        SEncParamExt param;
        (*encoder)->GetDefaultParams(encoder, &param);
        param.iUsageType = CAMERA_VIDEO_REAL_TIME;
        param.iPicWidth = VIDEO_WIDTH;
        param.iPicHeight = VIDEO_HEIGHT;
        param.iTargetBitrate = VIDEO_BITRATE;
        param.iRCMode = RC_BITRATE_MODE;
        param.fMaxFrameRate = VIDEO_FRAME_RATE;
        param.uiIntraPeriod = VIDEO_FRAME_RATE;   /* a key frame each second, for late viewers */
        param.iSpatialLayerNum = 1;
        param.sSpatialLayers[0].iVideoWidth = VIDEO_WIDTH;
        param.sSpatialLayers[0].iVideoHeight = VIDEO_HEIGHT;
        param.sSpatialLayers[0].fFrameRate = VIDEO_FRAME_RATE;
        param.sSpatialLayers[0].iSpatialBitrate = VIDEO_BITRATE;
        if ((*encoder)->InitializeExt(encoder, &param) != 0) {
            WelsDestroySVCEncoder(encoder);
            encoder = NULL;
        }
    }
    table_put(env, &video, tag, 1, encoder);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initDecode(JNIEnv *env, jobject self, jstring tag) {
    ISVCDecoder *decoder = NULL;
    if (WelsCreateDecoder(&decoder) != 0) decoder = NULL;
    if (decoder) {
        SDecodingParam param;
        memset(&param, 0, sizeof(param));
        param.eEcActiveIdc = ERROR_CON_DISABLE;
        param.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_AVC;
        if ((*decoder)->Initialize(decoder, &param) != 0) {
            WelsDestroyDecoder(decoder);
            decoder = NULL;
        }
    }
    table_put(env, &video, tag, 0, decoder);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_deleteCodec(JNIEnv *env, jobject self, jstring tag) {
    table_delete(env, &video, tag);
}

static void video_encode(JNIEnv *env, void *codec, unsigned char *frame, int length, jlong timeStamp, jstring tag) {
    ISVCEncoder *encoder = codec;
    if (length < VIDEO_WIDTH * VIDEO_HEIGHT * 3 / 2) return;
    SSourcePicture picture;
    memset(&picture, 0, sizeof(picture));
    picture.iColorFormat = videoFormatI420;
    picture.iPicWidth = VIDEO_WIDTH;
    picture.iPicHeight = VIDEO_HEIGHT;
    picture.iStride[0] = VIDEO_WIDTH;
    picture.iStride[1] = picture.iStride[2] = VIDEO_WIDTH / 2;
    picture.pData[0] = frame;
    picture.pData[1] = frame + VIDEO_WIDTH * VIDEO_HEIGHT;
    picture.pData[2] = picture.pData[1] + VIDEO_WIDTH * VIDEO_HEIGHT / 4;
    picture.uiTimeStamp = timeStamp / 1000;
    SFrameBSInfo info;
    memset(&info, 0, sizeof(info));
    if ((*encoder)->EncodeFrame(encoder, &picture, &info) != cmResultSuccess
            || info.eFrameType == videoFrameTypeSkip || info.eFrameType == videoFrameTypeInvalid) return;
    int total = 0;
    for (int i = 0; i < info.iLayerNum; i++)
        for (int j = 0; j < info.sLayerInfo[i].iNalCount; j++) total += info.sLayerInfo[i].pNalLengthInByte[j];
    jbyteArray array = (*env)->NewByteArray(env, total);
    int at = 0;
    for (int i = 0; i < info.iLayerNum; i++) {
        int layerLength = 0;
        for (int j = 0; j < info.sLayerInfo[i].iNalCount; j++) layerLength += info.sLayerInfo[i].pNalLengthInByte[j];
        (*env)->SetByteArrayRegion(env, array, at, layerLength, (const jbyte *) info.sLayerInfo[i].pBsBuf);
        at += layerLength;
    }
    (*env)->CallVoidMethod(env, video.helper, video.encodeCallback, array, timeStamp,
                           (jboolean) (info.eFrameType == videoFrameTypeIDR), tag);
    check_exception(env);
    (*env)->DeleteLocalRef(env, array);
}

static void video_decode(JNIEnv *env, void *codec, unsigned char *bitstream, int length, jlong timeStamp, jstring tag) {
    ISVCDecoder *decoder = codec;
    unsigned char *planes[3] = {NULL, NULL, NULL};
    SBufferInfo info;
    memset(&info, 0, sizeof(info));
    if ((*decoder)->DecodeFrameNoDelay(decoder, bitstream, length, planes, &info) != dsErrorFree
            || info.iBufferStatus != 1) return;
    int width = info.UsrData.sSystemBuffer.iWidth, height = info.UsrData.sSystemBuffer.iHeight;
    unsigned char *frame = malloc(width * height * 3 / 2), *out = frame;
    for (int plane = 0; plane < 3; plane++) {
        int w = plane ? width / 2 : width, h = plane ? height / 2 : height;
        int stride = info.UsrData.sSystemBuffer.iStride[plane ? 1 : 0];
        for (int row = 0; row < h; row++, out += w) memcpy(out, planes[plane] + row * stride, w);
    }
    call_back(env, &video, video.decodeCallback, frame, width * height * 3 / 2, timeStamp, tag);
    free(frame);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_pushVideoData(
        JNIEnv *env, jobject self, jstring tag, jbyteArray data, jlong timeStamp) {
    table_push(env, &video, tag, data, timeStamp, video_encode, video_decode);
}

/* ---------------------------------------------------------------- network (relay client) */

static pthread_mutex_t netLock = PTHREAD_MUTEX_INITIALIZER;
static int netFd = -1;
static char selfUser[256], selfRoom[256];
static int pushedVideo;
static jobject netHelper;
static jmethodID onNetAudio, onNetVideo;

static uint64_t now_microseconds(void) {
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    return (uint64_t) now.tv_sec * 1000000 + now.tv_nsec / 1000;
}

/* Called with netLock held. */
static void net_send(int kind, int flag, const char *user, const char *room, const unsigned char *payload,
                     int payloadLength) {
    if (netFd >= 0) {
        unsigned char *packet = malloc(18 + strlen(user) + strlen(room) + payloadLength);
        int length = hd_packet_write(packet, kind, flag, now_microseconds(), user, room, payload, payloadLength);
        for (int sent = 0; sent < length;) {
            ssize_t n = send(netFd, packet + sent, length - sent, MSG_NOSIGNAL);
            if (n <= 0) break;
            sent += (int) n;
        }
        free(packet);
    }
}

static int read_fully(int fd, unsigned char *buffer, int length) {
    for (int got = 0; got < length;) {
        ssize_t n = recv(fd, buffer + got, length - got, 0);
        if (n <= 0) return -1;
        got += (int) n;
    }
    return 0;
}

static jstring new_string(JNIEnv *env, const char *text, int length) {
    char *copy = strndup(text, length);
    jstring string = (*env)->NewStringUTF(env, copy);
    free(copy);
    return string;
}

static void *receive_loop(void *argument) {
    int fd = (int) (intptr_t) argument;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    unsigned char header[4];
    while (read_fully(fd, header, 4) == 0) {
        int length = (int) hd_read_number(header, 4);
        if (length > HD_PACKET_MAX) break;
        unsigned char *body = malloc(length);
        hd_packet packet;
        if (read_fully(fd, body, length) != 0) {
            free(body);
            break;
        }
        if (hd_packet_parse(body, length, &packet) == 0 && packet.kind != HD_PACKET_ROOM) {
            jbyteArray data = new_bytes(env, packet.payload, packet.payloadLength);
            jstring user = new_string(env, packet.user, packet.userLength);
            if (packet.kind == HD_PACKET_AUDIO)
                (*env)->CallVoidMethod(env, netHelper, onNetAudio, data, (jlong) packet.timestamp, user,
                                       (jboolean) (packet.flag != 0));
            else
                (*env)->CallVoidMethod(env, netHelper, onNetVideo, data, (jlong) packet.timestamp, user);
            check_exception(env);
            (*env)->DeleteLocalRef(env, data);
            (*env)->DeleteLocalRef(env, user);
        }
        free(body);
    }
    fprintf(stderr, "hdcodec: connection to the relay closed\n");
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_initNativeNet(JNIEnv *env, jobject self) {
    netHelper = (*env)->NewGlobalRef(env, self);
    jclass type = (*env)->GetObjectClass(env, self);
    onNetAudio = (*env)->GetMethodID(env, type, "onNetAudio", "([BJLjava/lang/String;Z)V");
    onNetVideo = (*env)->GetMethodID(env, type, "onNetVideo", "([BJLjava/lang/String;)V");

    const char *server = getenv("HDMEDIA_SERVER");
    char host[256] = "127.0.0.1", port[16];
    snprintf(port, sizeof(port), "%d", HD_DEFAULT_PORT);
    if (server && *server) {
        const char *colon = strrchr(server, ':');
        size_t hostLength = colon ? (size_t) (colon - server) : strlen(server);
        if (hostLength > 0 && hostLength < sizeof(host)) {
            memcpy(host, server, hostLength);
            host[hostLength] = 0;
        }
        if (colon) snprintf(port, sizeof(port), "%s", colon + 1);
    }
    struct addrinfo hints = {0}, *addresses = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(host, port, &hints, &addresses) == 0) {
        for (struct addrinfo *a = addresses; a && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(addresses);
    }
    if (fd < 0) {
        fprintf(stderr, "hdcodec: the relay at %s:%s can't be reached; pushes are dropped\n", host, port);
        return;
    }
    int on = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof(on));
    pthread_mutex_lock(&netLock);
    netFd = fd;
    pthread_mutex_unlock(&netLock);
    pthread_t thread;
    pthread_create(&thread, NULL, receive_loop, (void *) (intptr_t) fd);
    pthread_detach(thread);
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *text = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", text);
    (*env)->ReleaseStringUTFChars(env, from, text);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_setSelfNative(JNIEnv *env, jobject self, jstring user, jstring room) {
    pthread_mutex_lock(&netLock);
    copy_string(env, user, selfUser, sizeof(selfUser));
    copy_string(env, room, selfRoom, sizeof(selfRoom));
    pushedVideo = 0;
    pthread_mutex_unlock(&netLock);
}

static void push(JNIEnv *env, int kind, int flag, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&netLock);
    if (kind == HD_PACKET_VIDEO) pushedVideo = 1;
    else flag = pushedVideo;
    net_send(kind, flag, selfUser, selfRoom, (const unsigned char *) bytes, length);
    pthread_mutex_unlock(&netLock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_pushAudio(JNIEnv *env, jobject self, jbyteArray data) {
    push(env, HD_PACKET_AUDIO, 0, data);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_pushVideo(JNIEnv *env, jobject self, jbyteArray data, jboolean isSyncPoint) {
    push(env, HD_PACKET_VIDEO, isSyncPoint, data);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_changeRoom(JNIEnv *env, jobject self, jstring jroom) {
    char room[256];
    copy_string(env, jroom, room, sizeof(room));
    pthread_mutex_lock(&netLock);
    net_send(HD_PACKET_ROOM, 0, "", room, NULL, 0);
    pthread_mutex_unlock(&netLock);
}
