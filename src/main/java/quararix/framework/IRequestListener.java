package quararix.framework;

/**
 * Told when a request starts and when it ends
 */
public interface IRequestListener
{
    void doStartRequest(Object request);

    void doEndRequest(Object request);
}
