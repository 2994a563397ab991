package quararix.cache;

import java.net.URL;

public class EhCacheBuilderImpl
{
    /**
     * The cache configuration file, set by the framework before the modules activate
     */
    public static URL configXml;
}
