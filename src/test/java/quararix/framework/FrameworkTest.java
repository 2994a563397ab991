/*
 * Drives the Framework singleton through activation, reactivation, version reporting, licensing
 * and web start, using a temporary WEB-INF folder as the config folder. Modules record each
 * callback in a shared list, so the tests assert the exact order of setFramework, activate,
 * postActivate, afterStartup and reactivate calls. Root logger output is captured in a string and
 * searched for messages. Framework, FrameworkConfiguration and RMIModule are singletons, so setUp
 * resets their state and tearDown clears the static fields and the system property that the tests
 * touch.
 */
package quararix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quararix.CommonConfiguration;
import quararix.GbkJsp;
import quararix.LicenseStubService;
import quararix.QuararixException;
import quararix.cache.EhCacheBuilderImpl;
import quararix.framework.rmi.RMIModule;
import quararix.util.CommonErrorCode;
import quararix.util.MessageHelper;
import quararix.util.ProductEdition;

public class FrameworkTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File configDir;
    private List<String> calls = new ArrayList<String>();
    private StringWriter log = new StringWriter();
    private WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
    private Framework framework = Framework.getInstance();
    /**
     * A linked map keeps insertion order, which the call-order assertions depend on.
     */
    private Map<String, IModule> modules = new LinkedHashMap<String, IModule>();

    @Before
    public void setUp() throws IOException
    {
        configDir = folder.newFolder("WEB-INF");
        System.setProperty("quararix.configDir", configDir.getPath());
        // No config.properties exists yet, so this leaves the settings unread and clears any left
        // by an earlier test.
        FrameworkConfiguration.getInstance().config();
        framework.setActived(false);
        framework.setNeedUpgrade(false);
        framework.setModules(modules);
        RMIModule.getInstance().setModules(new HashMap<String, IModule>());
        // Messages looked up on this thread use the English bundle.
        MessageHelper.setCurrentLocale(Locale.ENGLISH);
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void tearDown()
    {
        GbkJsp.resourceLocator = null;
        FrameworkConfiguration.getInstance().setContext(null);
        Logger.getRootLogger().removeAppender(appender);
        System.clearProperty("quararix.configDir");
    }

    private void write(String name, String text) throws IOException
    {
        File file = new File(configDir, name);
        // Creates missing parent folders, so paths such as ../vision/ can reach outside WEB-INF
        // into the temporary folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Records each call that the framework makes on it
     */
    private class RecordingModule implements IModule, IFrameworkAware, IPostActivator, IFrameworkListener, IReActivator
    {
        private String name;

        RecordingModule(String name)
        {
            this.name = name;
        }

        public void setFramework(IFramework framework)
        {
            calls.add(name + ".setFramework");
        }

        public void activate()
        {
            calls.add(name + ".activate");
        }

        public void postActivate()
        {
            calls.add(name + ".postActivate");
        }

        public void afterStartup()
        {
            calls.add(name + ".afterStartup");
        }

        public void reactivate()
        {
            calls.add(name + ".reactivate");
        }
    }

    /**
     * A module that the licence refuses
     */
    private class UnlicensedModule extends RecordingModule
    {
        UnlicensedModule()
        {
            super("unlicensed");
        }

        public void activate()
        {
            // Licence refusal is signalled with LICENSE_ERROR; its detail "no key" later shows up
            // in the stub's message.
            QuararixException e = new QuararixException(CommonErrorCode.LICENSE_ERROR, null);
            e.setDetail("no key");
            throw e;
        }
    }

    @Test
    public void activateRunsEachPassAndDropsUnlicensedModules() throws IOException
    {
        write("config.properties", "locale=en");
        write("ehcache.xml", "<ehcache/>");
        modules.put("a", new RecordingModule("a"));
        modules.put("b", new UnlicensedModule());
        modules.put("c", new RecordingModule("c"));
        // Startup does not count as succeeded before activation.
        assertFalse(framework.isServerStartupSucceed());

        framework.activate();

        // Each module gets setFramework then activate in map order. b's activate throws, so only
        // its setFramework is recorded. The post-activation and startup callbacks then go to the
        // modules that remain.
        assertEquals(Arrays.asList("a.setFramework", "a.activate", "unlicensed.setFramework", "c.setFramework",
                "c.activate", "a.postActivate", "c.postActivate", "a.afterStartup", "c.afterStartup"), calls);
        // A licence refusal drops the module but lets activation carry on.
        assertNull(framework.getModule("b"));
        assertTrue(framework.isActived());
        assertTrue(framework.isServerStartupSucceed());
        // activate publishes the URL of ehcache.xml in the config folder for the cache builder.
        assertEquals(new File(configDir, "ehcache.xml").toURI().toURL(), EhCacheBuilderImpl.configXml);
    }

    @Test
    public void upgradeRequestStopsActivation() throws IOException
    {
        write("config.properties", "");
        modules.put("a", new RecordingModule("a"));
        // Requesting an upgrade during activate stops the later passes, so a gets no postActivate
        // or afterStartup.
        modules.put("upgrade", new IModule() {
            public void activate()
            {
                Framework.getInstance().setNeedUpgrade(true);
            }
        });

        framework.activate();

        assertEquals(Arrays.asList("a.setFramework", "a.activate"), calls);
        assertFalse(framework.isActived());
        assertTrue(framework.isNeedUpgrade());
        assertTrue(log.toString().contains("The repository needs an upgrade"));
    }

    @Test
    public void otherModuleFailureStopsActivation() throws IOException
    {
        write("config.properties", "");
        modules.put("a", new RecordingModule("a"));
        modules.put("failing", new IModule() {
            public void activate()
            {
                // Any error other than a licence refusal stops activation, and the log carries the
                // code's name.
                throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, null);
            }
        });

        framework.activate();

        assertEquals(Arrays.asList("a.setFramework", "a.activate"), calls);
        assertFalse(framework.isActived());
        assertTrue(log.toString().contains("UNKOWN_ERROR"));
    }

    @Test
    public void withoutConfigurationOnlyTheFirstRmiModuleActivates()
    {
        // No config.properties was written, so activation runs only the first RMIModule in map
        // order; a and rmi2 are never called and startup does not succeed.
        modules.put("a", new RecordingModule("a"));
        modules.put("rmi1", new RMIModule() {
            public void activate()
            {
                calls.add("rmi1.activate");
            }
        });
        modules.put("rmi2", new RMIModule() {
            public void activate()
            {
                calls.add("rmi2.activate");
            }
        });

        framework.activate();

        assertEquals(Arrays.asList("rmi1.activate"), calls);
        assertFalse(framework.isActived());
        assertFalse(framework.isServerStartupSucceed());
    }

    @Test
    public void reactivateReadsTheConfigurationAgain() throws IOException
    {
        write("config.properties", "locale=en");
        modules.put("a", new RecordingModule("a"));
        modules.put("b", new RecordingModule("b"));
        framework.activate();
        calls.clear();
        // Rewrites the setting between activate and reactivate to show that the file is read
        // again.
        write("config.properties", "locale=zh_CN");

        // reactivate calls reactivate instead of setFramework and activate, then runs the same
        // post-activation and startup passes.
        framework.reactivate();

        assertEquals(Arrays.asList("a.reactivate", "b.reactivate", "a.postActivate", "b.postActivate", "a.afterStartup",
                "b.afterStartup"), calls);
        // zh_CN splits into zh and CN, giving new Locale("zh", "CN"), which equals Locale.CHINA.
        assertEquals(Locale.CHINA, CommonConfiguration.getInstance().getLocale());
    }

    @Test
    public void versionInfoReportsPackageSystemAndJvm() throws IOException
    {
        // Without the package info file the tag reads unknown, and report lines end in CRLF.
        assertTrue(framework.getVersionInfo().toString().contains("War Tag: unknown\r\n"));
        // The file lies beside WEB-INF in vision/, and its text is copied into the report.
        write("../vision/packageinfo.txt", "branch-7 2026-12-01");

        String info = framework.getVersionInfo().toString();

        for (String part : new String[] { "Package date and branch edition:", "War version: unknown\r\n",
                "branch-7 2026-12-01\r\n", "System properties:", "java.version=", "CPU and memory:", "MaxMemory:\t",
                "JVM parameters:", "JVM start time:", "JVM StartTime:" })
        {
            assertTrue(part, info.contains(part));
        }
    }

    @Test
    public void editionIsUnknownSinceTheLicenceIsRefused() throws IOException
    {
        write("config.properties", "");
        // The verifier refuses this text, so the key map is empty and the edition falls to
        // UNKNOWN.
        write("license.lic", "any licence");

        framework.activate();

        assertTrue(log.toString().contains("The system license file is not a V7 license"));
        assertEquals(ProductEdition.UNKNOWN, framework.getProductEdition());
        assertFalse(framework.isInsightEdition() || framework.isEagleEdition() || framework.isSpreadsheetEdition()
                || framework.isMiningEdition());
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences:
        // one occurrence gives two pieces, so the message is logged once across all the edition
        // checks.
        assertEquals(1, log.toString().split("Product edition license component does not exist", -1).length - 1);
    }

    @Test
    public void rmiModuleMapsServicesAndStubsUnlicensedModules() throws IOException
    {
        write("config.properties", "locale=en");
        IModule a = new RecordingModule("a");
        // The RMI module takes part as an ordinary module and maps each service path to a module
        // from its own map.
        modules.put("rmi", RMIModule.getInstance());
        modules.put("a", a);
        Map<String, IModule> services = new HashMap<String, IModule>();
        services.put("/a", a);
        services.put("/b", new UnlicensedModule());
        RMIModule.getInstance().setModules(services);

        framework.activate();

        assertSame(a, RMIModule.getInstance().getService("/a").getModule());
        // a sits in both maps, yet its calls are recorded once, and none are recorded from the
        // unlicensed service.
        assertEquals(Arrays.asList("a.setFramework", "a.activate", "a.postActivate", "a.afterStartup"), calls);
        // The stub's message joins the code name, the localized text and, after five dashes, the
        // exception's detail.
        assertEquals("LICENSE_MODULE_MISSING:The license does not include this module-----no key",
                ((LicenseStubService) RMIModule.getInstance().getService("/b")).getMessage());
    }

    @Test
    public void webStartActivatesFromWebInfAndStopRunsShutdownHooks() throws IOException
    {
        write("config.properties", "locale=en");
        // With the property cleared, the configuration is found through the mocked context's
        // WEB-INF path.
        System.clearProperty("quararix.configDir");
        ServletContext context = mock(ServletContext.class);
        when(context.getRealPath("/WEB-INF")).thenReturn(configDir.getPath());
        IShutdownHook hook = mock(IShutdownHook.class);
        framework.setShutdownHooks(Collections.singletonMap("hook", hook));
        FrameworkContextListener listener = new FrameworkContextListener();

        listener.contextInitialized(new ServletContextEvent(context));

        assertSame(context, GbkJsp.resourceLocator);
        // The listener registers RMIModule under rmi before activating.
        assertSame(RMIModule.getInstance(), framework.getModule("rmi"));
        assertTrue(framework.isServerStartupSucceed());
        // contextDestroyed must call this hook's shutdown.
        listener.contextDestroyed(new ServletContextEvent(context));
        verify(hook).shutdown();
    }
}
