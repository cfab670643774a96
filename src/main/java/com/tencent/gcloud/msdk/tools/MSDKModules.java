package com.tencent.gcloud.msdk.tools;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Creates the channel plugins by class name, one instance a class.
 */
public class MSDKModules {

    private static final MSDKModules sInstance = new MSDKModules();
    private final HashMap<String, Object> mInstances = new HashMap<String, Object>();

    public static MSDKModules getInstance() {
        return sInstance;
    }

    /**
     * The plugin of that class, or null when the class is missing or is not a type. It is made
     * with its (String seqID) constructor when it has one, else with the no-argument one; the kept
     * instance, when it is a type, is handed back unless isNew asks for a fresh one.
     */
    public synchronized Object getChannelInstance(Class type, String className, String seqID, boolean isNew) {
        Object instance = mInstances.get(className);
        if (instance != null && !isNew && type.isInstance(instance)) {
            return instance;
        }
        try {
            Class<?> clazz = Class.forName(className);
            if (!type.isAssignableFrom(clazz)) {
                MSDKLog.e("[ " + seqID + " ] " + className + " is not a " + type.getName());
                return null;
            }
            Constructor<?> constructor;
            try {
                constructor = clazz.getConstructor(String.class);
                instance = constructor.newInstance(seqID);
            } catch (NoSuchMethodException e) {
                instance = clazz.getConstructor().newInstance();
            }
            mInstances.put(className, instance);
            return instance;
        } catch (ClassNotFoundException e) {
            MSDKLog.e("[ " + seqID + " ] " + className + " not found");
        } catch (Exception e) {
            MSDKLog.e("[ " + seqID + " ] create " + className + " failed : " + e);
        }
        return null;
    }
}
