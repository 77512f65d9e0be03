/*
 * Looks up texts with the OEM bundle ahead of the standard bundle, so an OEM key overrides the
 * standard one, and fills placeholders with MessageFormat.
 */
package hmi.apps.deviceBrowser.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Localized texts of the bundles of the current default locale
 */
public final class LocalizationUtils {

    private LocalizationUtils() {
    }

    public static String getString(String key) {
        // Both bundles are fetched on every lookup, so texts follow the current default locale.
        return new MultiResourceBundle(ResourceBundle.getBundle("localization.OemResources"),
                ResourceBundle.getBundle("localization.Resources")).getString(key);
    }

    public static String getFormattedString(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }
}
