/*
 * ICMP echo for NativeManager.ping: an ICMP datagram socket when the kernel allows it
 * (net.ipv4.ping_group_range), else a raw socket.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define ECHO_REQUEST4 8
#define ECHO_REPLY4 0
#define ECHO_REQUEST6 128
#define ECHO_REPLY6 129

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1000000.0;
}

static unsigned short checksum(const unsigned char *buf, int len) {
    unsigned long sum = 0;
    for (int i = 0; i + 1 < len; i += 2)
        sum += (buf[i] << 8) | buf[i + 1];
    if (len & 1)
        sum += buf[len - 1] << 8;
    while (sum >> 16)
        sum = (sum & 0xffff) + (sum >> 16);
    return htons((unsigned short) ~sum);
}

/* Waits for the echo reply with this id (raw sockets only) and seq; its RTT or -1. */
static double wait_reply(int fd, int v6, int raw, unsigned short id, unsigned short seq,
                         double sent, int timeout) {
    unsigned char buf[65536];
    for (;;) {
        int left = (int) (sent + timeout - now_ms());
        struct pollfd pfd = {fd, POLLIN, 0};
        if (left <= 0 || poll(&pfd, 1, left) <= 0)
            return -1;
        ssize_t n = recv(fd, buf, sizeof(buf), 0);
        if (n <= 0)
            continue;
        unsigned char *icmp = buf;
        if (raw && !v6) {
            int ihl = (buf[0] & 0x0f) * 4;
            if (n < ihl + 8)
                continue;
            icmp += ihl;
        } else if (n < 8) {
            continue;
        }
        unsigned short rid = (icmp[4] << 8) | icmp[5];
        unsigned short rseq = (icmp[6] << 8) | icmp[7];
        if (icmp[0] == (v6 ? ECHO_REPLY6 : ECHO_REPLY4) && rseq == seq && (!raw || rid == id))
            return now_ms() - sent;
    }
}

JNIEXPORT jstring JNICALL
Java_com_fensavio_transceiver_transceivertool_cpp_NativeManager_ping(JNIEnv *env, jobject thiz,
        jstring jip, jbyteArray jdata, jint count, jint interval, jint timeout) {
    if (jip == NULL || jdata == NULL || count < 1)
        return NULL;
    struct sockaddr_storage addr;
    memset(&addr, 0, sizeof(addr));
    socklen_t addrlen;
    int v6 = 0;
    const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
    struct sockaddr_in *a4 = (struct sockaddr_in *) &addr;
    struct sockaddr_in6 *a6 = (struct sockaddr_in6 *) &addr;
    if (inet_pton(AF_INET, ip, &a4->sin_addr) == 1) {
        a4->sin_family = AF_INET;
        addrlen = sizeof(*a4);
    } else if (inet_pton(AF_INET6, ip, &a6->sin6_addr) == 1) {
        a6->sin6_family = AF_INET6;
        addrlen = sizeof(*a6);
        v6 = 1;
    } else {
        (*env)->ReleaseStringUTFChars(env, jip, ip);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, jip, ip);

    int family = v6 ? AF_INET6 : AF_INET;
    int proto = v6 ? IPPROTO_ICMPV6 : IPPROTO_ICMP;
    int raw = 0;
    int fd = socket(family, SOCK_DGRAM, proto);
    if (fd < 0) {
        fd = socket(family, SOCK_RAW, proto);
        raw = 1;
    }
    if (fd < 0)
        return NULL;

    jsize len = (*env)->GetArrayLength(env, jdata);
    unsigned char *packet = calloc(1, 8 + len);
    char *out = malloc((size_t) count * 16 + 1);
    if (packet == NULL || out == NULL) {
        free(packet);
        free(out);
        close(fd);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, jdata, 0, len, (jbyte *) (packet + 8));
    out[0] = '\0';
    unsigned short id = (unsigned short) getpid();
    static unsigned short nextSeq = 0;

    for (int i = 0; i < count; i++) {
        if (i > 0 && interval > 0)
            usleep((useconds_t) interval * 1000);
        unsigned short seq = __sync_fetch_and_add(&nextSeq, 1);
        packet[0] = v6 ? ECHO_REQUEST6 : ECHO_REQUEST4;
        packet[1] = 0;
        packet[2] = packet[3] = 0;
        packet[4] = id >> 8;
        packet[5] = id & 0xff;
        packet[6] = seq >> 8;
        packet[7] = seq & 0xff;
        if (!v6) {
            unsigned short sum = checksum(packet, 8 + len);
            memcpy(packet + 2, &sum, 2);
        }
        double sent = now_ms();
        double rtt = -1;
        if (sendto(fd, packet, 8 + len, 0, (struct sockaddr *) &addr, addrlen) >= 0)
            rtt = wait_reply(fd, v6, raw, id, seq, sent, timeout);
        /* "%.3f" by hand: the JVM may have set a locale with a decimal comma. */
        long micros = rtt < 0 ? -1000 : (long) (rtt * 1000 + 0.5);
        sprintf(out + strlen(out), "%s%s%ld.%03ld", i > 0 ? ";" : "", micros < 0 ? "-" : "",
                labs(micros) / 1000, labs(micros) % 1000);
    }
    close(fd);
    free(packet);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
