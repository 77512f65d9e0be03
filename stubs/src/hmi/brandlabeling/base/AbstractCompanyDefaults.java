/*
 * Replacement of the maker's brand labeling library (hmi.brandlabeling): hands out the company
 * defaults of the properties resource /companyDefaults.properties.
 */
package hmi.brandlabeling.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public abstract class AbstractCompanyDefaults {

    private static final Properties DEFAULTS = new Properties();

    static {
        try (InputStream in = AbstractCompanyDefaults.class.getResourceAsStream("/companyDefaults.properties")) {
            DEFAULTS.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String getString(String key) {
        return DEFAULTS.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return DEFAULTS.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(DEFAULTS.getProperty(key));
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(DEFAULTS.getProperty(key, Boolean.toString(defaultValue)));
    }
}
