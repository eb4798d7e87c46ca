/*
 * Stand-in for the vendor's Opus library (libopustool), over Debian's libopus.
 */
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>
#include "opustool.h"

#define MAX_PACKET 4000

struct opustool_codec {
    OpusEncoder *encoder;
    OpusDecoder *decoder;
    int frameBytes;              /* 20 ms of mono 16-bit PCM */
    unsigned char *pending;      /* encoder: PCM short of a whole frame; decoder: output */
    int pendingLength;
};

static opustool_codec *codec_new(int sampleRate, int pendingSize) {
    opustool_codec *codec = calloc(1, sizeof(opustool_codec));
    codec->frameBytes = sampleRate / 50 * 2;
    codec->pending = malloc(pendingSize);
    return codec;
}

opustool_codec *opustool_encoder_new(int sampleRate, int bitrate) {
    int error;
    OpusEncoder *encoder = opus_encoder_create(sampleRate, 1, OPUS_APPLICATION_VOIP, &error);
    if (error != OPUS_OK) return NULL;
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate));
    opustool_codec *codec = codec_new(sampleRate, sampleRate / 50 * 2);
    codec->encoder = encoder;
    return codec;
}

opustool_codec *opustool_decoder_new(int sampleRate) {
    int error;
    OpusDecoder *decoder = opus_decoder_create(sampleRate, 1, &error);
    if (error != OPUS_OK) return NULL;
    /* the longest Opus packet holds 120 ms */
    opustool_codec *codec = codec_new(sampleRate, sampleRate * 120 / 1000 * 2);
    codec->decoder = decoder;
    return codec;
}

static void encode_frame(opustool_codec *codec, const unsigned char *frame,
                         opustool_packet_fn out, void *context) {
    unsigned char packet[MAX_PACKET];
    int length = opus_encode(codec->encoder, (const opus_int16 *) frame, codec->frameBytes / 2,
                             packet, MAX_PACKET);
    if (length > 0) out(packet, length, context);
}

void opustool_encode(opustool_codec *codec, const unsigned char *pcm, int length,
                     opustool_packet_fn out, void *context) {
    if (codec->pendingLength > 0) {
        int take = codec->frameBytes - codec->pendingLength;
        if (take > length) take = length;
        memcpy(codec->pending + codec->pendingLength, pcm, take);
        codec->pendingLength += take;
        pcm += take;
        length -= take;
        if (codec->pendingLength < codec->frameBytes) return;
        encode_frame(codec, codec->pending, out, context);
        codec->pendingLength = 0;
    }
    while (length >= codec->frameBytes) {
        encode_frame(codec, pcm, out, context);
        pcm += codec->frameBytes;
        length -= codec->frameBytes;
    }
    memcpy(codec->pending, pcm, length);
    codec->pendingLength = length;
}

int opustool_decode(opustool_codec *codec, const unsigned char *packet, int length,
                    const unsigned char **pcm) {
    int samples = opus_decode(codec->decoder, packet, length, (opus_int16 *) codec->pending,
                              codec->frameBytes / 2 * 6, 0);
    *pcm = codec->pending;
    return samples < 0 ? samples : samples * 2;
}

void opustool_free(opustool_codec *codec) {
    if (codec == NULL) return;
    if (codec->encoder) opus_encoder_destroy(codec->encoder);
    if (codec->decoder) opus_decoder_destroy(codec->decoder);
    free(codec->pending);
    free(codec);
}
