/*
 * Static helpers for the device browser: stage icons and the password change of a scanned device.
 * changePassword picks one of two protocols by matching the device's software version against
 * configured patterns, then reports the outcome only through the AsyncCallback. One protocol hands
 * a TLS channel to an authenticator. The other posts a form-encoded HTTP request over the same
 * kind of channel and maps the response status to success or failure.
 */
package hmi.apps.deviceBrowser.utils;

import hmi.apps.deviceBrowser.controller.ScanPaneController;
import hmi.brandlabeling.base.AbstractCompanyDefaults;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.trustmanager.TrustAllManager;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.sql_lite.MopsClientAuthenticator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public abstract class Utils {
    
    private Utils() {

    }
    
    /**
     * Tries the configured icon name with sizes 16, 32, 48 and 64 plus ".gif". A size whose Image
     * cannot be built is skipped, so the stage may end up with fewer icons or none.
     */
    public static void initStageIcon(Stage stage) throws ClassCastException {
        List<Image> imageList = new ArrayList<>();
        int[] availSizes = {16, 32, 48, 64};
        for (int i : availSizes) {
            try {
                imageList.add(new Image(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_APPLICATION_ICON_NAME") + i + ".gif"));
            } catch (IllegalArgumentException ex) {
                // icon size not available, skip it
            }
        }
        stage.getIcons().addAll(imageList);
    }
    
    private static boolean isHiOSorHiSecOSDevice(ScanPaneController.Device device) {
        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_PV_E3_REG_EXP"));
    }
    
    private static boolean isHiSecOS_v33_Device(ScanPaneController.Device device) {
        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_E3_V33_REG_EXP"));
    }
    
    private static boolean isPlatform4Device(ScanPaneController.Device device) {
        return device.getSoftwareVersion().getValue().matches(AbstractCompanyDefaults.getString("DEVICE_BROWSER_PIV_REG_EXP"));
    }
    
    /**
     * Opens a TLS socket to the device's port 443 with a 5000 ms connect timeout. The caller owns
     * the returned channel.
     */
    private static HttpClientChannel createChannel(ScanPaneController.Device device) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        HttpClientChannel channel = new HttpClientChannel();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new TrustAllManager()}, null);
        Socket s = sslContext.getSocketFactory().createSocket();
        s.connect(new InetSocketAddress(device.getIpAddress().get(), 443), 5000);
        channel.setSocket(s);     
        return channel;
    }

    public static void changePassword(ScanPaneController.Device device, String currentPassword, String newPassword, AsyncCallback asyncCallback) {
        // The more specific version patterns are tested first, so a version that also matches the
        // broader pattern below still takes the form-post path.
        if (isPlatform4Device(device) || isHiSecOS_v33_Device(device)) {
            changePasswordPIVAndHiSeCOSv33(device, currentPassword, newPassword, asyncCallback);
            return;
        }
        if (isHiOSorHiSecOSDevice(device)) {
            changePasswordHiOSAndHiSecOS(device, currentPassword, newPassword, asyncCallback);
            return;
        }
// other devices are not supported
        asyncCallback.onFailure(new RuntimeException("Unknown product"));
    }
    
    private static void changePasswordHiOSAndHiSecOS(ScanPaneController.Device device, String currentPassword, String newPassword, AsyncCallback asyncCallback) {
        try {
            // The admin name falls back to "admin" here when the setting is absent, while the
            // form-post path reads it without a fallback. Channel setup failures reach the
            // callback, not the caller.
            MopsClientAuthenticator clientAuthenticator = new MopsClientAuthenticator(createChannel(device), new AuthenticationScheme(AbstractCompanyDefaults.getString("GLOBAL_DEFAULT_ADMIN_NAME", "admin") ,currentPassword.getBytes()), AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
            clientAuthenticator.pwChange(newPassword, asyncCallback);
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException ex) {
            asyncCallback.onFailure(ex);
        }
    }
    
    private static void changePasswordPIVAndHiSeCOSv33(ScanPaneController.Device device, String currentPassword, String newPassword, AsyncCallback asyncCallback) {
        try {
            // Builds the form body with every value fully percent-encoded, so '&' or '=' inside a
            // password cannot break the field layout.
            String credentials = "username=" + urlReplaceReservedCharacters(AbstractCompanyDefaults.getString("GLOBAL_DEFAULT_ADMIN_NAME")) + "&oldPassword=" + urlReplaceReservedCharacters(currentPassword) + "&newPassword=" + urlReplaceReservedCharacters(newPassword);
            HttpMessage msg = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/base/hmChangePassword_snmp.html");
            msg.setRequestProperty("accept", "text/html");
            msg.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            msg.setRequestProperty("user-agent", AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_TITLE"));
            msg.setRequestProperty("host", device.getIpAddress().getValue());
            msg.setRequestProperty("connection", "Keep-Alive");
            msg.setRequestProperty("cache-control", "no-cache");
            msg.setContent(credentials.getBytes());
            byte[] completeMsg = msg.getCompleteMsg();
            HttpClientChannel channel = createChannel(device);
            // A write failure is reported and the method returns at once, so the callback is not
            // also invoked by the receive step.
            try {
                channel.write(completeMsg);
            } catch (IOException ex) {
                asyncCallback.onFailure(ex);
                return;
            }
            HttpMessage receivedMsg = channel.receive();
            // Only ST_SUCCESS_OK counts as success; any other status is reported as a failure
            // carrying the status name.
            switch (receivedMsg.getStatusCode()) {
                case ST_SUCCESS_OK:
                    asyncCallback.onSuccess(null);
                    break;
                default:
                    asyncCallback.onFailure(new RuntimeException(receivedMsg.getStatusCode().toString()));
            }
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException ex) {
            asyncCallback.onFailure(ex);
        }
    }

    /**
     * Encodes every byte of the default-charset encoding as "%xx" in lower-case hex, then turns
     * "%20" back into "+". For example, "a b" gives "%61%20%62" and then "%61+%62". An empty
     * string yields an empty result.
     */
    private static String urlReplaceReservedCharacters(String source) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.getBytes().length; i++) {
            sb.append("%").append(String.format("%02x", source.getBytes()[i] & 0xff));
        }
        return sb.toString().replace("%20", "+");
    }
}
