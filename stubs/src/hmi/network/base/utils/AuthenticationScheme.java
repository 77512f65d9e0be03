/*
 * Replacement of the maker's network library (hmi.network): user name and password of a login.
 */
package hmi.network.base.utils;

public class AuthenticationScheme {

    private final String user;
    private final byte[] password;

    public AuthenticationScheme(String user, byte[] password) {
        this.user = user;
        this.password = password.clone();
    }

    public String getUser() {
        return user;
    }

    public byte[] getPassword() {
        return password.clone();
    }
}
