package app.camera.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * This phone as the camera layer sees it: its id, the Wi-Fi network it is on and that network's
 * gateway, and whether it is a tablet or a phone. The Wi-Fi values are read fresh on each call.
 */
public class DeviceIdentity {
    private static DeviceIdentity instance;

    private final Context context;

    private DeviceIdentity(Context context) {
        this.context = context;
    }

    public static synchronized DeviceIdentity getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new DeviceIdentity(app != null ? app : context);
        }
        return instance;
    }

    /**
     * The phone's Android id, or null when the system has none.
     */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The name (SSID) of the Wi-Fi network the phone is on, without quotes; null when it is on no
     * Wi-Fi network or the name is hidden.
     */
    public String getName() {
        WifiManager wifi = wifiManager();
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        String ssid = info != null ? info.getSSID() : null;
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.isEmpty()) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The address of the Wi-Fi gateway, as "192.168.1.1"; null without one. On a camera's own
     * access point this is the camera.
     */
    public String getGateway() {
        WifiManager wifi = wifiManager();
        DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        // DhcpInfo keeps the address with its first byte lowest.
        int a = dhcp.gateway;
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", a & 255, (a >> 8) & 255, (a >> 16) & 255, (a >>> 24) & 255);
    }

    /**
     * A screen of at least 600 dp on its shorter side.
     */
    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * A smaller device that can make calls.
     */
    public boolean isPhone() {
        return !isTablet() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private WifiManager wifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
