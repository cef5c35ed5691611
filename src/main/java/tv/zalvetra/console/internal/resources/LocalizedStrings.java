/*
 * Loads properties bundles from its own package through this class's class loader and reads
 * strings from them by key.
 */
package tv.zalvetra.console.internal.resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Strings from the properties bundles in this package.
 */
public class LocalizedStrings {
    private final ResourceBundle bundle;

    private LocalizedStrings(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Drops bundles cached by an earlier load, so the next load reads them for the current locale.
     */
    public static void initialize() {
        ResourceBundle.clearCache(LocalizedStrings.class.getClassLoader());
    }

    /**
     * The bundle called name in this package for locale.
     *
     * @throws java.util.MissingResourceException when there is no such bundle
     */
    public static LocalizedStrings load(String name, Locale locale) {
        // The base name is this package plus name. For example, the name "strings" gives
        // tv.zalvetra.console.internal.resources.strings. ResourceBundle then falls back from the
        // locale's bundle to the default locale's and then to the base bundle.
        return new LocalizedStrings(ResourceBundle.getBundle(
                LocalizedStrings.class.getPackage().getName() + "." + name, locale,
                LocalizedStrings.class.getClassLoader()));
    }

    public String getString(String key) {
        // Throws MissingResourceException when no bundle in the fallback chain has key.
        return bundle.getString(key);
    }
}
