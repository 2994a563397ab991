package quararix;

import quararix.framework.rmi.ClientService;

/**
 * Stands for a module that the licence refused, with the message that tells why
 */
public class LicenseStubService extends ClientService
{
    private String message;

    public LicenseStubService(String message)
    {
        super(null);
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
