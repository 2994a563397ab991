package quararix.util;

/**
 * The product editions, each with the component key that a licence lists for it
 */
public enum ProductEdition
{
    INSIGHT("Insight"),
    EAGLE("Eagle"),
    SPREADSHEET("Spreadsheet"),
    MINING("Mining"),
    Lite("Lite"),
    UNKNOWN(null);

    private final String licenseKey;

    private ProductEdition(String licenseKey)
    {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }
}
