package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * A task the game starts itself through TransceiverManager.localTaskApi. Both methods return an
 * ErrorCode key; the outcome reaches the callback and the report.
 */
public interface ILocalTask {
    int exceuteLocalTask(LocalTaskParam localTaskParam, String taskUuid, VmpCallback customPipeCallback);

    int checkParam(HashMap<String, String> extraData);
}
