package quararix.framework;

/**
 * A module told when the framework has started up
 */
public interface IFrameworkListener
{
    void afterStartup();
}
