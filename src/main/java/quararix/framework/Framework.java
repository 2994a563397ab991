/*
 * Holds the process-wide module registry and drives its startup. activate() logs version and
 * environment details, loads configuration, activates every registered module, drops those that
 * fail the license check, and then runs post-activation hooks and startup listeners in turn.
 * Modules can raise a repository-upgrade flag through setNeedUpgrade while these phases run, which
 * cuts the later phases short and keeps the framework inactive. reactivate() reloads configuration
 * and replays the reactivation, post-activation and listener phases on modules already running.
 * Edition checks map license keys from the configuration onto a ProductEdition in a fixed priority
 * order.
 */
package quararix.framework;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.GbkJsp;
import quararix.QuararixException;
import quararix.cache.EhCacheBuilderImpl;
import quararix.framework.rmi.RMIModule;
import quararix.util.CommonErrorCode;
import quararix.util.ConfigHelper;
import quararix.util.ProductEdition;
import quararix.util.StringUtil;

public class Framework implements IFramework 
{
    private static final Logger logger = Logger.getLogger(Framework.class);
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the one module map and upgrade flags.
     */
    private static Framework instance = new Framework();

    private boolean needUpgrade;//Whether the repository needs to be upgraded

    /**
     * Keeps the missing-edition warning in getProductEdition to a single log entry, though the
     * edition is recomputed on every call.
     */
    private boolean editionWarned;

    public static Framework getInstance()
    {
        return instance;
    }

    private Framework()
    {
    }

    /**
     * Static, so the flag belongs to the class rather than the instance; setActived writes it
     * through the class name.
     */
    static boolean actived = false;
    /**
     * A HashMap, so every loop over modules visits them in hash order, not registration order;
     * which RMI module counts as the first one follows that order too.
     */
    private Map<String, IModule> modules = new HashMap<String, IModule>();
    private Map<String, IShutdownHook> shutdownHooks = new HashMap<String, IShutdownHook>();
    
    /**
     * Only stored and read back here; nothing in this class acts on it.
     */
    private boolean needPreUpgrade;

	public void activate() 
    {
        if (actived)
        {
            return;
        }

        // Keeps a flag raised before this call so it survives the reset below; the framework can
        // only become active when neither this saved flag nor any flag raised by modules during
        // this run is set.
        boolean pendingUpgrade = needUpgrade;
        try {
            needUpgrade = false;
            
            String info=this.getVersionInfo().toString();
            
            logger.info("-------开始打印版本信息------");
            logger.info(info);
            logger.info("-------打印版本信息结束------");
            
            if(!FrameworkConfiguration.getInstance().isConfigDone())//Configure if not yet done
                FrameworkConfiguration.getInstance().config();
            // Still incomplete after config() means there is no usable configuration; the return
            // still runs the finally block, so a saved upgrade flag is restored.
            if(!FrameworkConfiguration.getInstance().isConfigDone())
            {
            	for(IModule module : modules.values())
            	{
            		if(module instanceof RMIModule)
            		{
            			module.activate();//Only the first RMI module is activated while configuration is incomplete
            			break;
            		}
            	}
                return;
            }

            try {
                // Only a non-empty license is checked; a mismatch is logged but does not stop
                // startup, and any exception from the check is logged and ignored.
                if (FrameworkConfiguration.getInstance().getLicenseContent()!=null && FrameworkConfiguration.getInstance().getLicenseContent().length()>0
                        &&  !FrameworkConfiguration.getInstance().licenseVersionMatch()) //License version does not match
                {
                    String msg = StringUtil.getLanguageValue("SystemlicensefileisnotV7");
                    logger.error(msg, new Exception(msg));
                }
            }catch (Exception ex)
            {
                logger.error(ex);
            }
            // The file name carries the quararix.serverName property. For example, "A" gives
            // "ehcacheA.xml" and an unset property gives "ehcache.xml". It is set before any
            // module activates.
            EhCacheBuilderImpl.configXml=FrameworkConfiguration.getInstance().getConfigFileURL("ehcache"+System.getProperty("quararix.serverName", "")+".xml");
            Set<String> errorModules = new HashSet<String>();
            // Each module gets the framework reference before its own activate, so while
            // activating it can already reach other modules or call setNeedUpgrade.
            for(String name : modules.keySet())
            {
                IModule module = modules.get(name);
                if (module instanceof IFrameworkAware)
                {
                	((IFrameworkAware) module).setFramework(this);
                }
                try {
                	try {
                		module.activate();
                	} catch (ExceptionInInitializerError e) {//Unwrap a QuararixException thrown from a static initializer
                		if(e.getCause() instanceof QuararixException)
                			throw (QuararixException)e.getCause();
                		else
                			throw e;
                	}
				} catch (NoClassDefFoundError e) {
                    // A missing class is tolerated only once some module is already recorded in
                    // errorModules; otherwise the error leaves activate, since an Error is not
                    // caught by the Exception handler below and only the finally block runs.
                    if(errorModules.size()>0){
	                    logger.error(e.toString()+" "+module.getClass().getName());
	                    errorModules.add(name);
                    }else {
                    	throw e;
                    }
				} catch (QuararixException e) {
					//Modules failing the license check are dropped, any other failure stops the activation
					if(e!=null && e.getErrorCode()==CommonErrorCode.LICENSE_ERROR) {
						logger.error(e.toString()+" "+module.getClass().getName());
						errorModules.add(name);
					}else {
						throw e;
					}
				}
            }
            // Failed modules are removed only after the loop, because removing entries from the
            // map while iterating its key set would throw ConcurrentModificationException.
            for(String name:errorModules)
            {
                modules.remove(name);
            }
            // A module that raised the upgrade flag during activation skips both later phases, and
            // the check after each module stops a phase as soon as one raises it. For example, if
            // the second of three post-activators sets the flag, the third and all startup
            // listeners are skipped and actived stays false.
            if(!needUpgrade)
            {
                for(IModule module : modules.values())
                {
                    if (module instanceof IPostActivator)
                    {
                        ((IPostActivator)module).postActivate();
                    }
                    if(needUpgrade)
                    {
                        break;
                    }
                }
                for (IModule module : modules.values())
                {
                    if (module instanceof IFrameworkListener)
                    {
                        ((IFrameworkListener) module).afterStartup();
                    }
                    if(needUpgrade)
                    {
                        break;
                    }
                }
                if(!needUpgrade&&!pendingUpgrade)
                {
                    actived = true;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        finally {
        	// Leaves needUpgrade true whenever it was set before the call or by a module during
        	// it, and warns on every such call; setNeedUpgrade also logs the same warning when the
        	// flag first turns on.
        	if(pendingUpgrade||needUpgrade)
        	{
        		needUpgrade=true;
        		logger.warn(StringUtil.getLanguageValue("ConfirmRepositoryUpgrade"));
        	}
        }
	}

	/**
	 * Re-reads the configuration and reactivates the modules without restarting the server
	 */

	public void reactivate(){
		// When not yet active, this falls through to a full activate instead.
		if(isActived()){
			try {
				//Re-read the configuration
				FrameworkConfiguration.getInstance().config();
		        // Unlike activate, modules are not activated again; only those implementing
		        // IReActivator are told to reactivate, and incomplete configuration returns
		        // without changing the active flag.
		        if(FrameworkConfiguration.getInstance().isConfigDone())
		        {
		        	Iterator<IModule> iter=modules.values().iterator();
		        	while(iter.hasNext()){
		        		IModule module=iter.next();
		        		if (module instanceof IReActivator)
		                {
		        			((IReActivator)module).reactivate();
		                }
		        	}
					//Re-run post activation and startup listeners of the modules
		        	iter=modules.values().iterator();
		        	while(iter.hasNext()){
		        		IModule module=iter.next();
		        		if (module instanceof IPostActivator)
		                {
		        			((IPostActivator)module).postActivate();
		                }
		        	}
		        	iter=modules.values().iterator();
		        	while(iter.hasNext()){
		        		IModule module=iter.next();
		        		if (module instanceof IFrameworkListener)
		                {
		                    ((IFrameworkListener)module).afterStartup();
		                }
		        	}
		        	// Set without consulting the upgrade flag, unlike activate.
		        	actived=true;
		        }else{
                    return;
		        }
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}else{
			activate();
		}
	}

	public boolean isActived() 
	{
		return actived;
	}
	
	/**
	 * Writes the static flag, so the change is seen by every caller of isActived.
	 */
	public void setActived(boolean actived)
	{
		Framework.actived = actived;
	}

	public IModule getModule(String name) 
	{
		return modules.get(name);
	}

	/**
	 * Returns the live map, so entries that callers add or remove are exactly what activate
	 * iterates.
	 */
	public Map<String, IModule> getModules()
	{
		return modules;
	}

	/**
	 * Replaces the map wholesale; only modules in the map when activate runs are started.
	 */
	public void setModules(Map<String, IModule> modules) 
	{
		this.modules = modules;
	}

	public IShutdownHook getShutdownHook(String name) 
	{
		return this.shutdownHooks.get(name);
	}

	public Map<String, IShutdownHook> getShutdownHooks() 
	{
		return shutdownHooks;
	}

	public void setShutdownHooks(Map<String, IShutdownHook> shutdownHooks) 
	{
		this.shutdownHooks = shutdownHooks;
	}
	
	public IFrameworkConfiguration getFrameworkConfiguraion()
	{
		return FrameworkConfiguration.getInstance();
	}

	public Object getServletContext()
	{
		return FrameworkConfiguration.getInstance().getContext();
	}

    @Override
    public boolean isServerStartupSucceed()
    {
        // Any exception from the config file check counts as a failed startup.
        try {
            return isConfigFileOK();
        }catch(Exception ex)
        {
            return false;
        }
    }

    public boolean isConfigFileOK(){
        // The check must report a positive result and the framework must also be active; zero or
        // less means failure whatever the active state.
        if(ConfigHelper.getInstance().checkConfigFile()>0)
            return isActived();
        else
            return false;
    }

	/**
	 * Get the version information
	 *
	 */
    public StringBuilder getVersionInfo()
    {
    	StringBuilder sb = new StringBuilder();
        try
        {
        	sb.append("\r\n");
        	InputStream is = null;

        	sb.append(StringUtil.getLanguageValue("Packagedateandbranchedition") + "\r\n");

            IFrameworkConfiguration conf=this.getFrameworkConfiguraion();

            // Without a resource locator, as outside a web container, the WAR version is reported
            // as unknown.
            if (GbkJsp.resourceLocator == null)//Non-web environment
            {
                is = null;
            }
            else
            {
                is = GbkJsp.resourceLocator.getResourceAsStream("/vision/version.txt");
            }

            //Gets the WAR version number
            if (is!= null)
            {
                // At most the first 100 bytes from a single read are shown; a read of -1 on an
                // empty stream becomes length 0, giving an empty version string.
                byte buf[] = new byte[100];
                int len = is.read(buf);

                if (len<0) len = 0;

                is.close();
                sb.append("War version: ").append(new String(buf, 0, len)).append("\r\n");
            } else {
                sb.append("War version: unknown\r\n");
            }

            //Gets the TAG version number
            is =  conf.getConfigFile("../vision/packageinfo.txt");

            // The package info is appended exactly as read, without a label.
            if (is != null)
            {
                byte buf[] = new byte[100];
                int len = is.read(buf);

                if (len<0) len = 0;

                is.close();
                sb.append(new String(buf, 0, len)).append("\r\n");
            } else {
                sb.append("War Tag: unknown\r\n");
            }

            //Gets the Designer version number
            is = this.getClass().getClassLoader().getResourceAsStream("designerversion.txt");
            // The designer version line is left out entirely when the resource is absent.
            if (is != null)
            {
                byte buf[] = new byte[100];
                int len = is.read(buf);

                if (len<0) len = 0;

                is.close();
                sb.append("Designer version: ").append(new String(buf, 0, len)).append("\r\n");
            }
            sb.append("\r\n" + StringUtil.getLanguageValue("Systemproperties") + "\r\n");

            // Properties that are unset or blank are skipped rather than printed empty.
            String items[] = new String[]{"java.home", "java.version", "os.name", "os.version", "file.encoding", "sun.jnu.encoding", "user.name","user.language"};

            for (String key : items)
            {
                String v = System.getProperties().getProperty(key, null);

                if (v != null && !"".equals(v.trim()))
                {
                    sb.append(key).append("=").append(v).append("\r\n");
                }
            }

            Runtime rt = Runtime.getRuntime();
            // Byte counts are grouped using the default locale, so 1048576 becomes 1,048,576 under
            // an English-style locale.
            DecimalFormat df = new DecimalFormat("#,##0");

            sb.append("\r\n" + StringUtil.getLanguageValue("CPUandmemoryinformation") + "\r\n");
            sb.append("Processors:\t").append(rt.availableProcessors()).append("\r\n");
            sb.append("MaxMemory:\t").append(df.format(rt.maxMemory())).append("\r\n");
            sb.append("FreeMemory:\t").append(df.format(rt.freeMemory())).append("\r\n");
            sb.append("TotalMemory:\t").append(df.format(rt.totalMemory())).append("\r\n");

         // Get JVM parameter information
	        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();  
	        if(runtime!=null)
	        {
	        sb.append("\r\n" + StringUtil.getLanguageValue("JVMparameter") + "\r\n");
	        sb.append("InputArguments:\r\n");
	        List<String> vmArguments = runtime.getInputArguments();  
	        if (vmArguments == null)  
	        {  
	            sb.append("null");  
	        }  
	        else  
	        {  
	            for (String item : vmArguments)  
	            {  
	                sb.append('"').append(item).append("\" ");  
	            }  

	        }  
	        sb.append("\r\n");
	        // The JVM start time, in milliseconds since the epoch, is formatted in the default
	        // time zone.
	        long start=runtime.getStartTime();
	        Date d=new Date(start);
	        SimpleDateFormat localdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String date=localdf.format(d);
	        sb.append("\r\n" + StringUtil.getLanguageValue("JVMStartTime") + "\r\n");
	        sb.append("JVM StartTime:" + date);
	        }
        }catch (IOException e)
        {
        	// Only IOException is caught here; the builder is returned with whatever was appended
        	// before the failure.
        	logger.error(e.getMessage());
        }

        return sb;
    }


	public boolean isNeedUpgrade()
	{
		return needUpgrade;
	}

	public void setNeedUpgrade(boolean needUpgrade)
	{
		// Warns only on the false-to-true transition, so repeated calls with true log a single
		// warning.
		if(needUpgrade&&!this.needUpgrade)
			logger.warn(StringUtil.getLanguageValue("ConfirmRepositoryUpgrade"));
		this.needUpgrade = needUpgrade;
	}

	public boolean isNeedPreUpgrade() {
		return needPreUpgrade;
	}

	public void setNeedPreUpgrade(boolean needPreUpgrade) {
		this.needPreUpgrade = needPreUpgrade;
	}
    /**
     * Keys are checked in a fixed order, so a map holding both the EAGLE and MINING keys yields
     * EAGLE. With no license keys, or none of these five, the result is UNKNOWN, never null.
     */
    public ProductEdition getProductEdition(){
        ProductEdition pe = null;
        Map m = FrameworkConfiguration.getInstance().getLicenseKeyMap();
        if(m!=null && m.size()>0){
            if(m.containsKey(ProductEdition.INSIGHT.getLicenseKey())){
                pe = ProductEdition.INSIGHT;
            }else if(m.containsKey(ProductEdition.EAGLE.getLicenseKey())){
                pe = ProductEdition.EAGLE;
            }else if(m.containsKey(ProductEdition.SPREADSHEET.getLicenseKey())){
                pe = ProductEdition.SPREADSHEET;
            }else if(m.containsKey(ProductEdition.MINING.getLicenseKey())){
                pe = ProductEdition.MINING;
            }else if(m.containsKey(ProductEdition.Lite.getLicenseKey())){
                pe = ProductEdition.Lite;
            }
        }
        if(pe==null){
            if(!this.editionWarned) {
                logger.warn("Product edition license component does not exist");
                this.editionWarned=true;
            }
            pe =  ProductEdition.UNKNOWN;
        }
        return pe;
    }

    @Override
    public boolean isInsightEdition() {
        // Each edition check recomputes the edition from the current license map rather than
        // caching it.
        return getProductEdition() == ProductEdition.INSIGHT;
    }

    public boolean isEagleEdition(){
        return getProductEdition() == ProductEdition.EAGLE;
    }

    @Override
    public boolean isSpreadsheetEdition() {
        return getProductEdition() == ProductEdition.SPREADSHEET;
    }

    @Override
    public boolean isMiningEdition() {
        return getProductEdition() == ProductEdition.MINING;
    }
}
