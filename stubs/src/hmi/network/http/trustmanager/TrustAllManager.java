/*
 * Replacement of the maker's network library (hmi.network): trusts every certificate, as the
 * devices' own certificates are self-signed.
 */
package hmi.network.http.trustmanager;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every certificate is trusted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every certificate is trusted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
