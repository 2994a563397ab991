package quararix.util;

import java.util.Locale;
import java.util.ResourceBundle;

import quararix.CommonConfiguration;

/**
 * The language bundle, and the locale of the current thread's request
 */
public class MessageHelper
{
    private static final String BUNDLE = "quararix.util.messages";
    // Without fallback to the JVM's locale, so that an English request gets the English base bundle
    private static final ResourceBundle.Control CONTROL = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    private static final ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>();

    public static void setCurrentLocale(Locale locale)
    {
        currentLocale.set(locale);
    }

    /**
     * @return the locale set for the current thread, else the configured one
     */
    public static Locale getCurrentLocale()
    {
        Locale locale = currentLocale.get();
        return locale != null ? locale : CommonConfiguration.getInstance().getLocale();
    }

    public static String getMessage(String key, Locale locale)
    {
        return ResourceBundle.getBundle(BUNDLE, locale, CONTROL).getString(key);
    }
}
