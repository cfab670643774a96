/*
 * Error codes of the probe tasks. Each constant carries the int key that tasks store in errorCode
 * and report, grouped by leading digit: parameters, data, HTTP, system, network stack and unknown.
 */
package com.fensavio.transceiver.transceivertool.constant;

public enum ErrorCode {
    SUCCESS(0),
    ERROR_PARAM_TASK_INVALID(1001),
    ERROR_PARAM_REQ_INVALID(1002),
    ERROR_DATA_INIT_INVALID(2001),
    ERROR_DATA_DNS_PARSE(2002),
    ERROR_HTTP_RESP_NULL(3001),
    ERROR_HTTP_RESP_INVALID(3002),
    ERROR_AUTH_COS(3003),
    ERROR_SYSTEM_NO_FILE(4001),
    ERROR_SYSTEM_IO(4002),
    ERROR_PRIVATE_FILE(4003),
    ERROR_PROCESS_EXECUTE_READ(4004),
    ERROR_NETSTACK_UNSUPPORT(5001),
    ERROR_TASK_FAIL_UNKNOWN(9999);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
