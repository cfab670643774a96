package com.fensavio.transceiver;

/**
 * Receives the outcome of a local task as JSON: {"localTaskApi":{"code","msg","param","data","cmd"}}.
 */
public interface VmpCallback {
    void notifySystemInfo(String info);
}
