package quararix.framework;

/**
 * A module of the server, activated by the framework
 */
public interface IModule
{
    void activate();
}
