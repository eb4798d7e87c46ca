/*
 * The packets that the stand-in client (libhdcodec) and the stand-in relay (hdrelay) exchange
 * over TCP, in place of the vendor's media server protocol. Each packet is:
 *   u32 length of the rest, u8 kind, u8 flag, u64 timestamp in microseconds,
 *   u16 user id length, user id, u16 room id length, room id, payload
 * all numbers big-endian. A ROOM packet names the room its sender now listens to; AUDIO and
 * VIDEO packets carry their sender's user id and room. The flag is the key-frame flag of video,
 * and for audio it tells that the sender publishes video too.
 */
#ifndef HDPACKET_H
#define HDPACKET_H

#include <stdint.h>
#include <string.h>

enum { HD_PACKET_ROOM = 1, HD_PACKET_AUDIO = 2, HD_PACKET_VIDEO = 3 };
#define HD_PACKET_MAX (4 * 1024 * 1024)
#define HD_DEFAULT_PORT 47110

typedef struct {
    int kind, flag;
    uint64_t timestamp;
    const char *user, *room;
    int userLength, roomLength;
    const unsigned char *payload;
    int payloadLength;
} hd_packet;

static inline uint64_t hd_read_number(const unsigned char *p, int bytes) {
    uint64_t value = 0;
    for (int i = 0; i < bytes; i++) value = (value << 8) | p[i];
    return value;
}

static inline void hd_write_number(unsigned char *p, uint64_t value, int bytes) {
    for (int i = bytes - 1; i >= 0; i--, value >>= 8) p[i] = (unsigned char) value;
}

/* Parses the part after the length; returns 0, or -1 when it is malformed. */
static inline int hd_packet_parse(const unsigned char *body, int length, hd_packet *packet) {
    if (length < 12) return -1;
    packet->kind = body[0];
    packet->flag = body[1];
    packet->timestamp = hd_read_number(body + 2, 8);
    packet->userLength = (int) hd_read_number(body + 10, 2);
    if (12 + packet->userLength + 2 > length) return -1;
    packet->user = (const char *) body + 12;
    packet->roomLength = (int) hd_read_number(body + 12 + packet->userLength, 2);
    int payloadAt = 14 + packet->userLength + packet->roomLength;
    if (payloadAt > length) return -1;
    packet->room = (const char *) body + 14 + packet->userLength;
    packet->payload = body + payloadAt;
    packet->payloadLength = length - payloadAt;
    return 0;
}

/* Writes a whole packet, length first, into out (large enough); returns its size. */
static inline int hd_packet_write(unsigned char *out, int kind, int flag, uint64_t timestamp,
                                  const char *user, const char *room,
                                  const unsigned char *payload, int payloadLength) {
    int userLength = (int) strlen(user), roomLength = (int) strlen(room);
    int length = 14 + userLength + roomLength + payloadLength;
    hd_write_number(out, length, 4);
    out[4] = (unsigned char) kind;
    out[5] = (unsigned char) flag;
    hd_write_number(out + 6, timestamp, 8);
    hd_write_number(out + 14, userLength, 2);
    memcpy(out + 16, user, userLength);
    hd_write_number(out + 16 + userLength, roomLength, 2);
    memcpy(out + 18 + userLength, room, roomLength);
    memcpy(out + 18 + userLength + roomLength, payload, payloadLength);
    return 4 + length;
}

#endif
