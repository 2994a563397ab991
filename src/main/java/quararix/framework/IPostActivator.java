package quararix.framework;

/**
 * A module with work to do once every module has activated
 */
public interface IPostActivator
{
    void postActivate();
}
