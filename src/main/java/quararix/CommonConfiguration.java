package quararix;

import java.util.Locale;

import quararix.framework.FrameworkConfiguration;
import quararix.util.StringUtil;

/**
 * Settings of config.properties shared by every module
 */
public class CommonConfiguration
{
    private static CommonConfiguration instance = new CommonConfiguration();

    public static CommonConfiguration getInstance()
    {
        return instance;
    }

    private CommonConfiguration()
    {
    }

    /**
     * @return the locale of the locale setting, such as zh_CN, else the JVM's default
     */
    public Locale getLocale()
    {
        String locale = FrameworkConfiguration.getInstance().getProperty("locale");
        if (StringUtil.isNullOrEmpty(locale))
        {
            return Locale.getDefault();
        }
        String[] parts = locale.split("_");
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
