package quararix.license;

import java.util.Map;

/**
 * Stand-in for the product's licence component, which is not part of this code.
 * It refuses every licence, so no component is ever granted.
 */
public class LicenseVerifier
{
    private static LicenseVerifier instance = new LicenseVerifier();

    public static LicenseVerifier getInstance()
    {
        return instance;
    }

    private LicenseVerifier()
    {
    }

    /**
     * @param content the text of the licence file
     * @return the components that the licence grants for this version, or null when it is refused
     */
    public Map<String, String> verify(String content)
    {
        return null;
    }
}
