package quararix;

import javax.servlet.ServletContext;

public class GbkJsp
{
    /**
     * The web app's context, null outside a web app
     */
    public static ServletContext resourceLocator;
}
