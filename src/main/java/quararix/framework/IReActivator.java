package quararix.framework;

/**
 * A module that can be reactivated without restarting the server
 */
public interface IReActivator
{
    void reactivate();
}
