package quararix.framework;

import java.io.InputStream;

/**
 * The system configuration
 */
public interface IFrameworkConfiguration
{
    /**
     * @return the file at this path relative to the config folder, or null when there is none
     */
    InputStream getConfigFile(String name);
}
