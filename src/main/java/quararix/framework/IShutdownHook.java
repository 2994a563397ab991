package quararix.framework;

/**
 * Work to do when the server shuts down
 */
public interface IShutdownHook
{
    void shutdown();
}
