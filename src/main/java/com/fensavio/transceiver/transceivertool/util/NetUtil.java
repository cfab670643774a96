/*
 * Network probes that classify the current connection as a label, find which IP families can reach
 * the probe addresses held by TransceiverManager, resolve host names, and time UDP and TCP round
 * trips to a host. getNetworkState falls back on is5GConnected, which takes the app context from
 * TransceiverManager rather than from a caller. The UDP and TCP senders share
 * generateBytesFromString for payloads written as hex after a fixed marker. Results are strings or
 * string lists, and failures are logged or printed and turned into a default label or a "-1"
 * entry, not thrown.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.fensavio.transceiver.TransceiverManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class NetUtil {
    private static final String NETWORN_WIFI = "WIFI";
    private static final String NETWORN_ETHERNET = "ETHERNET";
    private static final String NETWORN_5G = "5G";
    private static final String NETWORN_4G = "4G";
    private static final String NETWORN_3G = "3G";
    private static final String NETWORN_2G = "2G";
    private static final String NETWORN_MOBILE = "MOBILE";
    private static final String NETWORN_NONE = "NONE";
    /**
     * Compared with the active network's subtype in getNetworkState and with the reflected network
     * type in is5GConnected.
     */
    private static final int NETWORK_TYPE_NR = 20;  //TelephonyManager.NETWORK_TYPE_NR (20)

    private static final String INETNONE = "NONE";
    private static final String INET4 = "INET4";
    private static final String INET6 = "INET6";
    private static final String INET46 = "INET46";

    /**
     * Lowercase brand names for which is5GConnected runs its reflective check; every other brand
     * gets false at once.
     */
    @SuppressWarnings("serial")
    private static HashSet<String> brandList = new HashSet<String>() {
        {
            add("huawei");
            add("honor");
        }
    };

    /**
     * Checks in a fixed order and returns the first match. No context, no manager or no usable
     * active network gives NONE; then come Wi-Fi and Ethernet, each when connected or connecting,
     * then is5GConnected, then the cellular subtype. Wi-Fi is judged on its own state, so it wins
     * even when the active network is another type. Any exception, or a mobile network that is
     * neither connected nor connecting, ends in NONE.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkState(Context context) {
        if (context == null)
            return NETWORN_NONE;

        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return NETWORN_NONE;

            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
                return NETWORN_NONE;
            }

            NetworkInfo wifiNetworkinfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkinfo != null) {
                NetworkInfo.State state = wifiNetworkinfo.getState();
                if (state != null &&
                        (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return NETWORN_WIFI;
                }
            }

            NetworkInfo ethNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ethNetworkInfo != null) {
                NetworkInfo.State state = ethNetworkInfo.getState();
                if (state != null &&
                        (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return NETWORN_ETHERNET;
                }
            }

            if (is5GConnected()) {
                return NETWORN_5G;
            }

            NetworkInfo mobileNetworkinfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkinfo != null) {
                NetworkInfo.State state = mobileNetworkinfo.getState();
                String subtypeName = mobileNetworkinfo.getSubtypeName();
                if (state != null &&
                        (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING))
                {
                    // The generation comes from the active network's subtype, while the connected
                    // check and subtypeName come from the mobile entry.
                    int networkType = activeNetInfo.getSubtype();
                    switch (networkType) {
                        case NETWORK_TYPE_NR:
                            return NETWORN_5G;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            return NETWORN_3G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return NETWORN_4G;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            return NETWORN_2G;
                        // Unlisted subtypes fall back on the name, compared ignoring case: subtype
                        // 0 with the name "wcdma" gives 3G, and with "GSM" it gives MOBILE.
                        default:
                            if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                    || subtypeName.equalsIgnoreCase("WCDMA")
                                    || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                return NETWORN_3G;
                            } else {
                                return NETWORN_MOBILE;
                            }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return NETWORN_NONE;
    }

    /**
     * True only on API 29 and above, for a brand in brandList, with a TelephonyManager and both
     * coarse location and phone state permissions, and when the ServiceState method looked up by
     * name below returns NETWORK_TYPE_NR for the current service state. Any exception, including a
     * missing method, is logged and gives false.
     */
    @SuppressLint({"MissingPermission", "SoonBlockedPrivateApi"})
    static boolean is5GConnected() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            LogUtil.i("ENQSDK", "context is null");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Lowercased to match the entries of brandList.
                final String curBrand = Build.BRAND.toLowerCase();
                if (!brandList.contains(curBrand)) {
                    return false;
                }
                LogUtil.i("ENQSDK", String.format("%s begin to special 5g check", curBrand));

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null)
                    return false;

                final int Cpermission = context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                final int Spermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (Cpermission != PackageManager.PERMISSION_GRANTED ||
                        Spermission != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }

                ServiceState mServiceState = telephonyManager.getServiceState();

                if (curBrand.contains("huawei") || curBrand.contains("honor")) {// 华为
                    Method m = ServiceState.class.getMethod("getHwNetworkType");
                    m.setAccessible(true);
                    // The reflected result is unboxed to int, so a null result would throw and end
                    // up in the catch.
                    int nrconnected = (int) m.invoke(mServiceState);
                    return nrconnected == NETWORK_TYPE_NR;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.i("ENQSDK", ex.toString());
            }
        }

        return false;
    }

    /**
     * Connects one UDP socket to the IPv4 probe address and one to the IPv6 probe address, both on
     * port 6666, and adds 1 or 10 for each success so the sum tells them apart: 1 gives INET4, 10
     * gives INET6, 11 gives INET46 and 0 gives INETNONE. Connecting a UDP socket sends no
     * datagram. Each socket is closed in its finally block whether or not connect succeeds.
     */
    public static String getNetworkProtocol() {
        DatagramSocket v4Socket = null;
        DatagramSocket v6Socket = null;
        int result = 0;

        try {
            v4Socket = new DatagramSocket();
            SocketAddress socketAddress1 = new InetSocketAddress(TransceiverManager.getInstance().probeAddr4, 6666);
            v4Socket.connect(socketAddress1);
            if (v4Socket.isConnected()) {
                result += 1;
            }
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
        } finally {
            if (v4Socket != null) {
                v4Socket.close();
            }
        }

        try {
            v6Socket = new DatagramSocket();
            SocketAddress socketAddress2 = new InetSocketAddress(TransceiverManager.getInstance().probeAddr6, 6666);
            v6Socket.connect(socketAddress2);
            if (v6Socket.isConnected()) {
                result += 10;

                // The local address as text, without brackets or port.
                String ipv6String = v6Socket.getLocalAddress().getHostAddress();

                // Stored in TransceiverManager only when the IPv6 connect succeeds; otherwise the
                // earlier value is kept.
                TransceiverManager.getInstance().localIp6 = ipv6String;
            }
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
        } finally {
            if (v6Socket != null) {
                v6Socket.close();
            }
        }

        switch (result) {
            case 1: return INET4;
            case 10: return INET6;
            case 11: return INET46;
            default: return INETNONE;
        }
    }

    /**
     * Resolves the host name through the system resolver and returns every address as text. A
     * failed lookup is logged and yields an empty list.
     */
    public static ArrayList<String> getIPByLocalDns(String dns) {
        ArrayList<String> resultList = new ArrayList<>();
        try {
            InetAddress[] dns2iplist = InetAddress.getAllByName(dns);
            for (InetAddress item: dns2iplist)
                resultList.add(item.getHostAddress());
        }
        catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
        }

        return resultList;
    }

    /**
     * Runs the timed rounds with a 1500 ms timeout and reshapes the result as a leading "0", then
     * each round as "0;" plus its value. Rounds of 12 ms and a timeout give ["0", "0;12", "0;-1"].
     */
    public static ArrayList<String> sendUDPClient(String ip, int port, int count, String content) {
        ArrayList<String> resultList = new ArrayList<>();
        resultList.add("0");

        ArrayList<String> tempList = sendUDPClient(ip, port, count, content, 1500);
        for (String item: tempList)
            resultList.add(String.format("0;%s", item));

        return resultList;
    }

    /**
     * Sends the same datagram count times and times each until a reply arrives. A count of zero or
     * less returns an empty list.
     */
    public static ArrayList<String> sendUDPClient(String ip, int port, int count, String content, int timeout) {
        ArrayList<String> resultList = new ArrayList<>();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        byte[] sendBytes = content.getBytes();
        // When the content is longer than the "*#9527#" marker alone, the rest is parsed as hex
        // pairs by generateBytesFromString. Any other content is sent as its bytes in the platform
        // default charset.
        if (content.startsWith("*#9527#") && content.length() > "*#9527#".length()) {
            sendBytes = generateBytesFromString(content.substring(7));
        }
        // An empty payload is only logged; the rounds still run and send a zero-length datagram.
        if (sendBytes.length == 0) {
            LogUtil.e("ENQSDK", "contentBytes generate error");
        }

        DatagramPacket sendUdpData = new DatagramPacket(sendBytes, sendBytes.length);
        // One 1024-byte receive buffer serves every round, and a longer reply is cut to the buffer
        // size.
        byte[] receiveBytes = new byte[1024];
        DatagramPacket receiveUdpData = new DatagramPacket(receiveBytes, receiveBytes.length);

        // A new socket per round, closed on every path. Each entry is the round trip in ms, or
        // "-1" on timeout or I/O error; other exceptions add nothing, so the list can be shorter
        // than count.
        for (int i = 0; i < count; i++) {
            try (DatagramSocket clientSocket = new DatagramSocket()) {
                //超时时间不在(10, 3000)毫秒范围内时，默认使用1500毫秒
                if (timeout > 10 && timeout < 3000)
                    clientSocket.setSoTimeout(timeout);
                else
                    clientSocket.setSoTimeout(1500);
                if (!clientSocket.isConnected())
                    clientSocket.connect(socketAddress);

                clientSocket.send(sendUdpData);
                // The clock starts after send returns, so each entry covers only the wait for the
                // reply.
                long startTime = System.currentTimeMillis();
                clientSocket.receive(receiveUdpData);
                long endTime = System.currentTimeMillis();

                resultList.add(String.valueOf(endTime - startTime));
                clientSocket.close();
            } catch (SocketTimeoutException ex) {
                resultList.add("-1");
                LogUtil.e("ENQSDK", "send/receive ERROR:" + ex.toString());
            } catch (IOException ex) {
                resultList.add("-1");
                LogUtil.e("ENQSDK", "send/receive ERROR:" + ex.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return resultList;
    }

    /**
     * Opens one TCP connection with a 1500 ms connect timeout and reuses it for all rounds. The
     * first entry is the connect time in ms, and if connecting fails the list is just ["-1"]. Each
     * round then adds "send;receive" in ms, or "0;-1" on any error, so a 20 ms connect and two
     * rounds could give ["20", "1;15", "0;-1"].
     */
    public static ArrayList<String> sendTCPClient(String ip, int port, int count, String content) {
        ArrayList<String> resultList = new ArrayList<>();

        InputStream in = null;
        OutputStream out = null;

        Socket clientSocket;
        try {
            long startTime = System.currentTimeMillis();
            clientSocket = new Socket();
            // This read timeout of 1500 ms bounds each round's wait for a reply.
            clientSocket.setSoTimeout(1500);
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            if (!clientSocket.isConnected())
                clientSocket.connect(socketAddress, 1500);
            long endTime = System.currentTimeMillis();

            resultList.add(String.valueOf(endTime - startTime));
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", "connect ERROR:" + ex.toString());
            resultList.add("-1");
            return resultList;
        }

        byte[] sendBytes = content.getBytes();
        if (content.startsWith("*#9527#") && content.length() > "*#9527#".length()) {
            sendBytes = generateBytesFromString(content.substring(7));
        }
        if (sendBytes.length == 0) {
            LogUtil.e("ENQSDK", "contentBytes generate error");
        }

        for (int i = 0; i < count; i++) {
            try {
                long startTime = System.currentTimeMillis();
                out = clientSocket.getOutputStream();
                out.write(sendBytes);
                long sendTime = System.currentTimeMillis();

                byte[] receiveBytes = new byte[1024];
                in = clientSocket.getInputStream();
                // A single read of up to 1024 bytes: any data ends the wait, and a closed peer
                // makes read return -1 at once, which is still recorded as a timed round.
                in.read(receiveBytes);
                long receiveTime = System.currentTimeMillis();

                resultList.add(String.format(Locale.getDefault(), "%d;%d", sendTime - startTime, receiveTime - sendTime));
            } catch (Exception ex) {
                resultList.add("0;-1");
                LogUtil.e("ENQSDK", "send/receive ERROR:" + ex.toString());
            }
        }

        // Closing either stream also closes the socket, so the last close has nothing left to do.
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            clientSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resultList;
    }

    /**
     * Turns a string of hex digit pairs into bytes, one byte per pair: "0aff" gives {10, -1}, as
     * 0xff narrows to -1. An odd length, a length under 2, or a pair that Integer.parseInt cannot
     * read in base 16 gives an empty array.
     */
    public static byte[] generateBytesFromString(String str) {
        byte[] sendBytes;

        if (str.length() < 2 || str.length() % 2 == 1) {
            sendBytes = new byte[0];
            return sendBytes;
        }

        try {
            ByteBuffer bbf = ByteBuffer.allocate(str.length() / 2);
            for (int i = 0; i < str.length(); i++) {
                String subString = "" + str.charAt(i);
                // The pre-increment takes the second digit of the pair, so together with the
                // loop's own increment, i moves two places per pass.
                subString += str.charAt(++i);

                Integer tmpInt = Integer.parseInt(subString, 16);
                byte tmpByte = tmpInt.byteValue();
                bbf.put(tmpByte);
            }
            sendBytes = bbf.array();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            sendBytes = new byte[0];
        }

        return sendBytes;
    }
}
