/*
 * Wi-Fi helpers. One turns a DHCP int address into dotted text, and one checks whether the current
 * Wi-Fi gateway is one of two fixed addresses. Another opens the first available Wi-Fi settings
 * screen: openWifiSettings tries three settings actions in order and sends the first two through
 * startSettingsActivity, which adds button-bar extras.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import app.res.StringRes;

public abstract class NetworkUtil {

    public static String intToIp(int i) {
        return (i & 0xFF)+"."+((i>>8) & 0xFF)+"."+((i>>16) & 0xFF)+"."+(i>>24&0xFF);
    }

    @SuppressLint("WrongConstant")
    public static boolean isConnectedToRouter(Context context){
        WifiManager manager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns false when Wi-Fi is off. Otherwise it returns true only if the DHCP gateway,
        // converted by intToIp, equals one of the two addresses below.
        if (manager.isWifiEnabled()) {
            AppLog.warn("NetworkUtil", "isWifiEnabled:" + manager.isWifiEnabled());
            String gateway = intToIp(manager.getDhcpInfo().gateway);
            if(gateway.equals("192.168.1.254")
                    || gateway.equals("192.168.1.10")){
                return true;
            }
        }
        return false;
    }

    public static void openWifiSettings(Context context){
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first if it is off. Then the first screen that resolves is opened:
        // Wi-Fi settings (result 2), the network picker (1) or general settings (3). result stays
        // -1 when none resolves or an exception comes before it is set, and it is logged in every
        // case.
        if(!wm.isWifiEnabled())
            wm.setWifiEnabled(true);
        int result = -1;
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                // 跳转“Wifi”设置页面（第一种）
                result = 2;
                startSettingsActivity(context, intent);
            } else {
                intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    // 跳转WiFi网络选择页面（第二种）
                    result = 1;
                    startSettingsActivity(context, intent);
                } else {
                    intent = new Intent();
                    intent.setAction(Settings.ACTION_SETTINGS);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        // 跳转“系统”设置页面（第三种）
                        result = 3;
                        // The general settings screen is started without the button-bar extras.
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i("NetworkUtil", "跳转结果:" + result);
        }

    }

    /**
     * 设置启动页面
     */
    public static void startSettingsActivity(Context context, Intent intent) {
        // Adds a button bar with localized done and back labels, plus a request to move on once
        // connected, before starting the given intent.
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("extra_prefs_set_next_text", context.getString(StringRes.done));
        intent.putExtra("extra_prefs_set_back_text",context.getString(StringRes.back));
        intent.putExtra("wifi_enable_next_on_connect", true);
        context.startActivity(intent);
    }

}
