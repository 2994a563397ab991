package quararix.framework;

/**
 * A module that is handed the framework before it activates
 */
public interface IFrameworkAware
{
    void setFramework(IFramework framework);
}
