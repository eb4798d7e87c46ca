/*
 * Stand-in for the vendor's Opus library (libopustool): the Opus encode/decode part that
 * libhdcodec uses, over Debian's libopus. Mono 16-bit PCM, 20 ms frames.
 */
#ifndef OPUSTOOL_H
#define OPUSTOOL_H

typedef struct opustool_codec opustool_codec;
typedef void (*opustool_packet_fn)(const unsigned char *packet, int length, void *context);

opustool_codec *opustool_encoder_new(int sampleRate, int bitrate);
opustool_codec *opustool_decoder_new(int sampleRate);
/* Takes PCM of any length, gives each whole 20 ms frame's packet to out, keeps the remainder. */
void opustool_encode(opustool_codec *codec, const unsigned char *pcm, int length,
                     opustool_packet_fn out, void *context);
/* Decodes one packet; returns the PCM's length in bytes (in *pcm), or a negative Opus error. */
int opustool_decode(opustool_codec *codec, const unsigned char *packet, int length,
                    const unsigned char **pcm);
void opustool_free(opustool_codec *codec);

#endif
