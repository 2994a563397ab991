/*
 * Ties the framework to the web app's lifecycle: at start it publishes the servlet context,
 * registers the RMI module under "rmi" and activates the modules; at stop it runs each registered
 * shutdown hook.
 */
package quararix.framework;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

import quararix.GbkJsp;
import quararix.framework.rmi.RMIModule;

/**
 * Starts the framework with the web app, and runs its shutdown hooks when the web app stops
 */
public class FrameworkContextListener implements ServletContextListener
{
    private static final Logger logger = Logger.getLogger(FrameworkContextListener.class);

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        GbkJsp.resourceLocator = event.getServletContext();
        // Set before activate, so the configuration can fall back to this context's WEB-INF folder
        // when quararix.configDir is unset.
        FrameworkConfiguration.getInstance().setContext(event.getServletContext());
        Framework.getInstance().getModules().put("rmi", RMIModule.getInstance());
        Framework.getInstance().activate();
        logger.info("Framework activated: " + Framework.getInstance().isActived());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        for (IShutdownHook hook : Framework.getInstance().getShutdownHooks().values())
        {
            hook.shutdown();
        }
    }
}
