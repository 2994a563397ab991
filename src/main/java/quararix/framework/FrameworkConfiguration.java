package quararix.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import quararix.license.LicenseVerifier;

/**
 * The system configuration, read from the config folder: the folder named by the system property
 * quararix.configDir, else the WEB-INF folder of the web app
 */
public class FrameworkConfiguration implements IFrameworkConfiguration
{
    private static final Logger logger = Logger.getLogger(FrameworkConfiguration.class);
    private static FrameworkConfiguration instance = new FrameworkConfiguration();

    public static final String CONFIG_FILE = "config.properties";
    private static final String LICENSE_FILE = "license.lic";

    private Object context;
    private Properties properties;//null until config.properties has been read

    public static FrameworkConfiguration getInstance()
    {
        return instance;
    }

    private FrameworkConfiguration()
    {
    }

    /**
     * (Re)reads config.properties from the config folder
     */
    public void config()
    {
        properties = loadProperties(CONFIG_FILE);
    }

    public boolean isConfigDone()
    {
        return properties != null;
    }

    /**
     * @return the setting of config.properties, or null when it is not set or not read
     */
    public String getProperty(String key)
    {
        return properties == null ? null : properties.getProperty(key);
    }

    /**
     * @return the properties file at this path relative to the config folder, or null when it is missing or unreadable
     */
    public Properties loadProperties(String name)
    {
        InputStream is = getConfigFile(name);
        if (is == null)
        {
            return null;
        }
        try (InputStream in = is)
        {
            Properties result = new Properties();
            result.load(in);
            return result;
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    private File getFile(String name)
    {
        String dir = System.getProperty("quararix.configDir");
        if (dir == null && context != null)
        {
            dir = ((ServletContext) context).getRealPath("/WEB-INF");
        }
        return dir == null ? null : new File(dir, name);
    }

    @Override
    public InputStream getConfigFile(String name)
    {
        File file = getFile(name);
        try
        {
            return file == null ? null : new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    public URL getConfigFileURL(String name)
    {
        File file = getFile(name);
        try
        {
            return file != null && file.isFile() ? file.toURI().toURL() : null;
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    public Object getContext()
    {
        return context;
    }

    public void setContext(Object context)
    {
        this.context = context;
    }

    /**
     * @return the text of the licence file in the config folder, or null when there is none
     */
    public String getLicenseContent()
    {
        File file = getFile(LICENSE_FILE);
        try
        {
            return file != null && file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return whether the licence verifier accepted the licence for this version
     */
    public boolean licenseVersionMatch()
    {
        return LicenseVerifier.getInstance().verify(getLicenseContent()) != null;
    }

    /**
     * @return the components that the licence grants, empty when it is refused
     */
    public Map<String, String> getLicenseKeyMap()
    {
        Map<String, String> keys = LicenseVerifier.getInstance().verify(getLicenseContent());
        return keys != null ? keys : new HashMap<String, String>();
    }
}
