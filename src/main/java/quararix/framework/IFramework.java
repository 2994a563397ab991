package quararix.framework;

/**
 * The framework that activates the server's modules
 */
public interface IFramework
{
    boolean isServerStartupSucceed();

    boolean isInsightEdition();

    boolean isSpreadsheetEdition();

    boolean isMiningEdition();
}
