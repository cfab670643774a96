package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;

import com.fensavio.transceiver.TransceiverManager;

import java.util.HashMap;
import java.util.List;

/**
 * Personal data a task may ask for in its "sensitiveInfo" list. The one item the device gives is
 * "location" (provider:longitude,latitude,altitude), and only while the control config allows it.
 */
public class SensitiveInfoMaganer {

    public static HashMap<String, String> getGdprInfo(String[] items) {
        HashMap<String, String> info = new HashMap<>();
        Context context = TransceiverManager.getInstance().getAppContext();
        for (String item : items) {
            if (item.trim().equals("location") && TransceiverManager.getInstance().getControlConfig().getLocationAvailable()) {
                LocationUtil.refreshLocation(context);
                List<String> location = LocationUtil.getLocation(context);
                if (!location.isEmpty())
                    info.put("location", location.get(0));
            }
        }
        return info;
    }
}
