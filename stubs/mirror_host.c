/* mirror_host.c - stand-in for the desktop host program, used by the tests and
 * the README's start command (the real host is not rebuilt here). Linux only.
 *
 * Protocol over TCP, integers little-endian. Packet: u32 payload length,
 * u16 type, payload. Types:
 *   1 HELLO        client->host: "MIRR", u16 version, u8 quality, u8 allow_error_reports,
 *                  orientation (UTF-8, rest). host->client: "MIRR", u16 version, u8 accepted.
 *   2 VIDEO_FORMAT host->client: u32 width, u32 height.
 *   3 VIDEO        host->client: one H.264 unit (here fake bytes: 00 00 00 01 + counter pattern).
 *   4 AUDIO        host->client: one Opus packet (10 ms, 48 kHz, stereo).
 *   5 NEW_CLIENT   host->client, empty: replaced by a newer client; the host then closes.
 * Listens on 127.0.0.1 (--port N, default 1444), prints "listening on N".
 * Modes: default (serve format, video for --frames N packets, 440 Hz audio),
 * --refuse, --version N, --garbage, --silent, --close. A newer accepted client replaces
 * the current one. --announce NAME: once a second, send "MIRD", u16 1, u16 port, NAME
 * over a new TCP connection to 127.0.0.1:1454. */
#include <arpa/inet.h>
#include <math.h>
#include <netinet/in.h>
#include <opus/opus.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define TAU 6.283185307179586

enum { M_DEFAULT, M_REFUSE, M_VERSION, M_GARBAGE, M_SILENT, M_CLOSE };
static int mode = M_DEFAULT, port = 1444, frames = 30, version = 1;
static const char *announce;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned gen;

static void line(const char *fmt, ...) {
    va_list ap; va_start(ap, fmt);
    pthread_mutex_lock(&lock); vprintf(fmt, ap); putchar('\n'); fflush(stdout); pthread_mutex_unlock(&lock);
    va_end(ap);
}

static int send_all(int fd, const void *p, size_t n) {
    const char *c = p;
    while (n) { ssize_t w = send(fd, c, n, MSG_NOSIGNAL); if (w <= 0) return -1; c += w; n -= (size_t)w; }
    return 0;
}
static int recv_all(int fd, void *p, size_t n) {
    char *c = p;
    while (n) { ssize_t r = recv(fd, c, n, 0); if (r <= 0) return -1; c += r; n -= (size_t)r; }
    return 0;
}
static void put16(unsigned char *b, unsigned v) { b[0] = v; b[1] = v >> 8; }
static void put32(unsigned char *b, unsigned v) { put16(b, v & 0xffff); put16(b + 2, v >> 16); }

/* One packet in one buffer; only the client's own thread writes its socket. */
static int send_packet(int fd, int type, const void *payload, unsigned len) {
    unsigned char buf[6 + 1500];
    if (len > 1500) return -1;
    put32(buf, len); put16(buf + 4, type);
    if (len) memcpy(buf + 6, payload, len);
    return send_all(fd, buf, 6 + len);
}

static int current(unsigned my) { pthread_mutex_lock(&lock); int c = gen == my; pthread_mutex_unlock(&lock); return c; }

/* 1 if the client closed (or errored), 0 if nothing happened within ms. */
static int client_gone(int fd, int ms) {
    struct pollfd p = { fd, POLLIN, 0 };
    char b[512];
    if (poll(&p, 1, ms) <= 0) return 0;
    return recv(fd, b, sizeof b, 0) <= 0;
}

/* Keep the connection open until the client closes it, or it is replaced (my != 0). */
static void wait_open(int fd, unsigned my) {
    while (!client_gone(fd, 100))
        if (my && !current(my)) { send_packet(fd, 5, NULL, 0); return; }
}

static int send_hello(int fd, int ver, int accepted) {
    unsigned char p[7] = { 'M', 'I', 'R', 'R' };
    put16(p + 4, ver); p[6] = accepted;
    return send_packet(fd, 1, p, 7);
}
static int send_format(int fd) {
    unsigned char p[8]; put32(p, 640); put32(p + 4, 360);
    return send_packet(fd, 2, p, 8);
}
static int send_video(int fd, int n) {
    unsigned char p[104] = { 0, 0, 0, 1 };
    for (int i = 4; i < 104; i++) p[i] = (unsigned char)(n + i);
    return send_packet(fd, 3, p, sizeof p);
}

static void serve(int fd, unsigned my) {
    int err; OpusEncoder *enc = opus_encoder_create(48000, 2, OPUS_APPLICATION_AUDIO, &err);
    if (err != OPUS_OK) return;
    opus_int16 pcm[480 * 2]; unsigned char pkt[1500];
    double phase = 0; int sent = 0;
    struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
    if (send_hello(fd, 1, 1) || send_format(fd)) goto out;
    for (long it = 0;; it++) {
        if (!current(my)) { send_packet(fd, 5, NULL, 0); break; }
        if (client_gone(fd, 0)) break;
        for (int i = 0; i < 480; i++) {
            pcm[2 * i] = pcm[2 * i + 1] = (opus_int16)(10000 * sin(phase));
            phase += TAU * 440 / 48000;
        }
        phase = fmod(phase, TAU);
        int n = opus_encode(enc, pcm, 480, pkt, sizeof pkt);
        if (n < 0 || send_packet(fd, 4, pkt, n)) break;
        if (it % 3 == 0 && sent < frames && send_video(fd, sent++)) break;
        t.tv_nsec += 10000000;
        if (t.tv_nsec >= 1000000000) { t.tv_sec++; t.tv_nsec -= 1000000000; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &t, NULL);
    }
out:
    opus_encoder_destroy(enc);
}

static void *client(void *arg) {
    int fd = (int)(long)arg;
    unsigned char h[6], p[4096];
    if (recv_all(fd, h, 6)) goto done;
    unsigned len = h[0] | h[1] << 8 | h[2] << 16 | (unsigned)h[3] << 24, type = h[4] | h[5] << 8;
    if (type != 1 || len < 8 || len > sizeof p || recv_all(fd, p, len) || memcmp(p, "MIRR", 4)) goto done;
    line("hello quality=%d orientation=%.*s allow_error_reports=%d version=%d",
         p[6], (int)len - 8, (char *)p + 8, p[7], p[4] | p[5] << 8);
    unsigned my = 0;
    if (mode == M_DEFAULT || mode == M_VERSION || mode == M_CLOSE) {
        pthread_mutex_lock(&lock); my = ++gen; pthread_mutex_unlock(&lock);
    }
    switch (mode) {
    case M_DEFAULT: serve(fd, my); break;
    case M_REFUSE: if (!send_hello(fd, 1, 0)) wait_open(fd, 0); break;
    case M_VERSION: if (!send_hello(fd, version, 1)) wait_open(fd, my); break;
    case M_GARBAGE: if (!send_all(fd, "SSH-2.0-OpenSSH_9.2\r\n", 21)) wait_open(fd, 0); break;
    case M_SILENT: wait_open(fd, 0); break;
    case M_CLOSE:
        if (!send_hello(fd, 1, 1) && !send_format(fd))
            for (int i = 0; i < 3 && !send_video(fd, i); i++) ;
        break;
    }
done:
    close(fd);
    return NULL;
}

static void *announcer(void *arg) {
    unsigned char b[8 + 1024] = { 'M', 'I', 'R', 'D' };
    size_t n = strlen(announce); if (n > 1024) n = 1024;
    put16(b + 4, 1); put16(b + 6, port); memcpy(b + 8, announce, n);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(1454) };
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    for (;; sleep(1)) {
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        if (fd < 0) continue;
        if (!connect(fd, (struct sockaddr *)&a, sizeof a)) send_all(fd, b, 8 + n);
        close(fd);
    }
    return arg;
}

static void on_term(int sig) { (void)sig; _exit(0); }

int main(int argc, char **argv) {
    for (int i = 1; i < argc; i++) {
        const char *o = argv[i], *v = i + 1 < argc ? argv[i + 1] : NULL;
        if (!strcmp(o, "--port") && v) port = atoi(argv[++i]);
        else if (!strcmp(o, "--frames") && v) frames = atoi(argv[++i]);
        else if (!strcmp(o, "--version") && v) { mode = M_VERSION; version = atoi(argv[++i]); }
        else if (!strcmp(o, "--announce") && v) announce = argv[++i];
        else if (!strcmp(o, "--refuse")) mode = M_REFUSE;
        else if (!strcmp(o, "--garbage")) mode = M_GARBAGE;
        else if (!strcmp(o, "--silent")) mode = M_SILENT;
        else if (!strcmp(o, "--close")) mode = M_CLOSE;
        else { fprintf(stderr, "unknown option %s\n", o); return 2; }
    }
    signal(SIGPIPE, SIG_IGN);
    signal(SIGTERM, on_term);
    signal(SIGINT, on_term);
    int s = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t al = sizeof a;
    if (bind(s, (struct sockaddr *)&a, sizeof a) || listen(s, 16)) { perror("listen"); return 1; }
    getsockname(s, (struct sockaddr *)&a, &al);
    port = ntohs(a.sin_port);
    line("listening on %d", port);
    pthread_t t;
    if (announce) { pthread_create(&t, NULL, announcer, NULL); pthread_detach(t); }
    for (;;) {
        int c = accept(s, NULL, NULL);
        if (c < 0) continue;
        if (pthread_create(&t, NULL, client, (void *)(long)c)) close(c);
        else pthread_detach(t);
    }
}
