package com.fensavio.transceiver.transceivertool.cpp;

/**
 * JNI bridge to libtransceiver (src/main/cpp).
 */
public class NativeManager {
    private static final NativeManager instance = new NativeManager();

    static {
        System.loadLibrary("transceiver");
    }

    public static NativeManager getInstance() {
        return instance;
    }

    /**
     * Sends count ICMP echo requests carrying data to ip (IPv4 or IPv6 literal), interval ms
     * apart, each waiting timeout ms for its reply. Returns one RTT in ms a probe ("%.3f",
     * "-1.000" when lost) joined by ";", or null when ip is invalid or no ICMP socket can be had.
     */
    public native String ping(String ip, byte[] data, int count, int interval, int timeout);
}
