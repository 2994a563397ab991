package quararix.util;

import quararix.framework.FrameworkConfiguration;

public class ConfigHelper
{
    private static ConfigHelper instance = new ConfigHelper();

    public static ConfigHelper getInstance()
    {
        return instance;
    }

    private ConfigHelper()
    {
    }

    /**
     * @return above 0 when config.properties is in the config folder and reads, else 0
     */
    public int checkConfigFile()
    {
        return FrameworkConfiguration.getInstance().loadProperties(FrameworkConfiguration.CONFIG_FILE) != null ? 1 : 0;
    }
}
