/*
 * Task states as the int keys kept in TNetCommandTask.status.
 */
package com.fensavio.transceiver.transceivertool.constant;

public enum TaskStatus {
    WAITING(0),
    DONE(1),
    FAILED(2);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
