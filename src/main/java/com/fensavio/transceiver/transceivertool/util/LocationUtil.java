/*
 * Asks the platform location service for a fresh coarse fix and reads the last known position as
 * text, both only on API 23 and above and only with location permission. refreshLocation is gated
 * by a switch in TransceiverManager's control config and throttled through the static
 * lastLbsRefreshTime, which all callers share; getLocation has neither gate. Failures are logged
 * through LogUtil under the ENQSDK tag and never thrown.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationUtil {
    /**
     * Time in ms of the last successful refresh, where 0 lets the first call through. Only a
     * successful refresh sets it, so calls that stop at the permission check or throw do not start
     * the wait.
     */
    private static long lastLbsRefreshTime = 0;

    public static void refreshLocation(Context context) {
        if (context == null)
            return;

        // Checked before the throttle, so calls made while the switch is off never touch
        // lastLbsRefreshTime.
        if (!TransceiverManager.getInstance().getControlConfig().getLocationAvailable()) {
            LogUtil.e("ENQSDK", "主动位置请求采集关闭");
            return;
        }

        try {
            //防止短时间多次调用刷新
            long now = System.currentTimeMillis();
            // The window is 1000*60*3 = 180000 ms: after a refresh at t, a call at t+100000
            // returns here and a call at t+180000 goes on.
            if (now - lastLbsRefreshTime < 1000 * 60 * 3) {
                LogUtil.i("ENQSDK", "位置信息刷新过于频繁");
                return;
            }

            // Below API 23 nothing is requested and the timestamp is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null)
                        return;

                int Fpermission = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
                int Cpermission = context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                // Both fine and coarse permission must be granted here, unlike getLocation, where
                // either one is enough.
                if (Fpermission != PackageManager.PERMISSION_GRANTED ||
                        Cpermission != PackageManager.PERMISSION_GRANTED) {
                    //未授权位置权限，直接退出
                    return;
                }

                Criteria criteria = new Criteria();
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                // The update request is tied to a one-shot PendingIntent for an empty service
                // Intent and is removed right after it is made, so no request stays registered
                // once this method returns.
                PendingIntent mPendingIntent = PendingIntent.getService(context, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
                //主动刷新位置信息
                locationManager.requestLocationUpdates(0, 0, criteria, mPendingIntent);
                locationManager.removeUpdates(mPendingIntent);

                lastLbsRefreshTime = System.currentTimeMillis();
                LogUtil.i("ENQSDK", "位置信息刷新成功");
            }
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
        }
    }

    /**
     * Returns a list with at most one entry: providers are tried in the order getAllProviders
     * gives, and the first with a non-null last known location ends the loop. Below API 23,
     * without a location service, without at least one location permission, or when no provider
     * has a cached fix, the list is empty.
     */
    public static List<String> getLocation(Context context) {
        List<String> resultList = new ArrayList<String>();
        if (context == null)
            return resultList;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null)
                    return resultList;

                List<String> providers = locationManager.getAllProviders();
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                    return resultList;
                }


                for (int i = 0; i < providers.size(); i++) {
                    Location location = locationManager.getLastKnownLocation(providers.get(i));
                    if (location == null) {
                        continue;
                    }

                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    double altitude = location.getAltitude();
                    // Example: "network:1.500000,2.250000,0.000000". Each value has six decimals,
                    // with a '.' as the decimal separator whatever the device locale.
                    String lbsOfProvider = String.format(Locale.US, "%s:%f,%f,%f",
                            providers.get(i), longitude, latitude, altitude);
                    resultList.add(lbsOfProvider);

                    break; //已有结果，直接退出
                }
            }
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
        }

        return resultList;
    }
}
