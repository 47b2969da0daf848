package welderex.hub;

import android.net.Uri;

import com.welderex.framework.api.WelderexAppEnvApi;

/**
 * Addresses of the dictionary pages opened outside the app.
 */
public class DictApiUrls {

    /**
     * The url with the device's facts added as query parameters (model, system version, device id,
     * app version and channel), so the page can offer the download that fits the device.
     */
    public static String appendDeviceParams(String url) {
        DeviceInfo device = DeviceInfo.getInstance();
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("mod", device.getModel())
                .appendQueryParameter("os", device.getOsVersion())
                .appendQueryParameter("did", device.getMachineId())
                .appendQueryParameter("ver", WelderexAppEnvApi.Companion.getVersion())
                .appendQueryParameter("chn", WelderexAppEnvApi.Companion.getChannel())
                .build().toString();
    }
}
