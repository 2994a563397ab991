package quararix.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil
{
    private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * @return the key's text in the language of the current request
     */
    public static String getLanguageValue(String key)
    {
        return MessageHelper.getMessage(key, MessageHelper.getCurrentLocale());
    }

    /**
     * Replaces each ${key} in the text by the key's text in that locale
     */
    public static String replaceLanguage(String text, Locale locale)
    {
        Matcher m = LANGUAGE_KEY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            m.appendReplacement(sb, Matcher.quoteReplacement(MessageHelper.getMessage(m.group(1), locale)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.length() == 0;
    }

    /**
     * Escapes the value for an HTML attribute quoted either way
     */
    public static String replaceHTML2(String str)
    {
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
