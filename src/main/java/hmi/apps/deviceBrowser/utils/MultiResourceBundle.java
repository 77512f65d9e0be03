package hmi.apps.deviceBrowser.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Resource bundle over several bundles: the first bundle holding a key wins. In token mode (language "zz") each
 * text is its key.
 */
public class MultiResourceBundle extends ResourceBundle {

    private final ResourceBundle[] bundles;

    public MultiResourceBundle(ResourceBundle... bundles) {
        this.bundles = bundles;
    }

    @Override
    protected Object handleGetObject(String key) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                // Token mode returns the key only for keys held by some bundle.
                return "zz".equals(Locale.getDefault().getLanguage()) ? key : bundle.getObject(key);
            }
        }
        // An unknown key makes ResourceBundle.getString throw MissingResourceException.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (ResourceBundle bundle : bundles) {
            // Keys in the order of the bundles; a key held by several bundles is listed once.
            keys.addAll(bundle.keySet());
        }
        return Collections.enumeration(keys);
    }
}
