/*
 * Replacement of the maker's network library (hmi.network): the MOPS password change. It posts the
 * current credentials and the new password as a form (username, oldPassword, newPassword) to
 * /mops/pwChange and calls back with the device's answer before pwChange returns.
 */
package hmi.network.sql_lite;

import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MopsClientAuthenticator {

    private final HttpClientChannel channel;
    private final AuthenticationScheme authentication;
    private final String userAgent;

    public MopsClientAuthenticator(HttpClientChannel channel, AuthenticationScheme authentication, String userAgent) {
        this.channel = channel;
        this.authentication = authentication;
        this.userAgent = userAgent;
    }

    public void pwChange(String newPassword, AsyncCallback callback) {
        HttpMessage request = HttpMessage.buildRequestMessage(HttpMessage.Method.POST, "/mops/pwChange");
        request.setRequestProperty("user-agent", userAgent);
        request.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        request.setContent(("username=" + encode(authentication.getUser())
                + "&oldPassword=" + encode(new String(authentication.getPassword(), StandardCharsets.UTF_8))
                + "&newPassword=" + encode(newPassword)).getBytes(StandardCharsets.US_ASCII));
        try {
            channel.write(request.getCompleteMsg());
            HttpMessage answer = channel.receive();
            if (answer.getStatusCode() == HttpMessage.StatusCode.ST_SUCCESS_OK) {
                callback.onSuccess(null);
            } else {
                callback.onFailure(new IOException(answer.getStatusCode().toString()));
            }
        } catch (IOException ex) {
            callback.onFailure(ex);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
