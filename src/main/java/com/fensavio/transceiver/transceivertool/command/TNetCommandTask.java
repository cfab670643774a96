package com.fensavio.transceiver.transceivertool.command;

import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;

import java.util.HashMap;

/**
 * A probe queued with TransceiverManager.addTaskList. The runner calls checkParamValid, then
 * executeTask, and reports result under the task's name.
 */
public abstract class TNetCommandTask {
    public String name;
    public String taskScene;
    public long taskID;
    public String type;
    public HashMap<String, String> data;
    public HashMap<String, String> result;
    public int status = TaskStatus.WAITING.getKey();
    public int errorCode = ErrorCode.SUCCESS.getKey();

    public abstract void executeTask();

    public abstract boolean checkParamValid();
}
