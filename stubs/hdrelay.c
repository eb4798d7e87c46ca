/*
 * Stand-in for the vendor's media server: a plain relay. It accepts clients, remembers the room
 * each one listens to (ROOM packets), and forwards every AUDIO or VIDEO packet to each other
 * client listening to that packet's room, never back to its sender. No accounts, no app id
 * checks, nothing stored. Usage: hdrelay PORT
 */
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include "hdpacket.h"

#define MAX_CLIENTS 64

typedef struct {
    int fd;
    char room[256];
    unsigned char *buffer;   /* bytes read but not yet a whole packet */
    int length;
} client;

static client clients[MAX_CLIENTS];

static void send_all(int fd, const unsigned char *data, int length) {
    while (length > 0) {
        ssize_t sent = send(fd, data, length, MSG_NOSIGNAL);
        if (sent <= 0) {
            if (sent < 0 && errno == EINTR) continue;
            return;
        }
        data += sent;
        length -= (int) sent;
    }
}

static void handle_packet(int from, const unsigned char *whole, int length) {
    hd_packet packet;
    if (hd_packet_parse(whole + 4, length - 4, &packet) != 0) return;
    if (packet.kind == HD_PACKET_ROOM) {
        int roomLength = packet.roomLength < 255 ? packet.roomLength : 255;
        memcpy(clients[from].room, packet.room, roomLength);
        clients[from].room[roomLength] = 0;
        return;
    }
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (i == from || clients[i].fd < 0) continue;
        if ((int) strlen(clients[i].room) == packet.roomLength
                && memcmp(clients[i].room, packet.room, packet.roomLength) == 0) {
            send_all(clients[i].fd, whole, length);
        }
    }
}

static void drop_client(int i) {
    close(clients[i].fd);
    free(clients[i].buffer);
    memset(&clients[i], 0, sizeof(client));
    clients[i].fd = -1;
}

static void read_client(int i) {
    client *c = &clients[i];
    unsigned char chunk[65536];
    ssize_t got = recv(c->fd, chunk, sizeof(chunk), 0);
    if (got <= 0) {
        drop_client(i);
        return;
    }
    c->buffer = realloc(c->buffer, c->length + got);
    memcpy(c->buffer + c->length, chunk, got);
    c->length += (int) got;
    int used = 0;
    while (c->length - used >= 4) {
        uint64_t length = hd_read_number(c->buffer + used, 4);
        if (length > HD_PACKET_MAX) {
            drop_client(i);
            return;
        }
        if (c->length - used < 4 + (int) length) break;
        handle_packet(i, c->buffer + used, 4 + (int) length);
        if (c->fd < 0) return;
        used += 4 + (int) length;
    }
    memmove(c->buffer, c->buffer + used, c->length - used);
    c->length -= used;
}

int main(int argc, char **argv) {
    int port = argc > 1 ? atoi(argv[1]) : HD_DEFAULT_PORT;
    signal(SIGPIPE, SIG_IGN);
    int server = socket(AF_INET, SOCK_STREAM, 0);
    int on = 1;
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    address.sin_port = htons(port);
    if (bind(server, (struct sockaddr *) &address, sizeof(address)) != 0 || listen(server, 16) != 0) {
        perror("hdrelay");
        return 1;
    }
    printf("hdrelay listening on port %d\n", port);
    fflush(stdout);
    for (int i = 0; i < MAX_CLIENTS; i++) clients[i].fd = -1;
    for (;;) {
        struct pollfd fds[MAX_CLIENTS + 1];
        int owner[MAX_CLIENTS + 1], count = 0;
        fds[count].fd = server;
        fds[count++].events = POLLIN;
        for (int i = 0; i < MAX_CLIENTS; i++) {
            if (clients[i].fd < 0) continue;
            owner[count] = i;
            fds[count].fd = clients[i].fd;
            fds[count++].events = POLLIN;
        }
        if (poll(fds, count, -1) < 0) continue;
        for (int k = 1; k < count; k++) {
            if (fds[k].revents) read_client(owner[k]);
        }
        if (fds[0].revents & POLLIN) {
            int fd = accept(server, NULL, NULL);
            if (fd < 0) continue;
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &on, sizeof(on));
            int i = 0;
            while (i < MAX_CLIENTS && clients[i].fd >= 0) i++;
            if (i == MAX_CLIENTS) {
                close(fd);
                continue;
            }
            clients[i].fd = fd;
        }
    }
}
