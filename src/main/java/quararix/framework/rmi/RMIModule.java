/*
 * Holds the remote-call registry as a process-wide singleton. setModules injects a map from URL
 * path to module, and activate turns each entry into a ClientService. During activation, modules
 * whose class is not already among the Framework's modules are activated here. A license failure
 * swaps that path's service for a LicenseStubService carrying a localized message. The do* methods
 * fan calls out to the request and transaction listener lists, and TransactionFilter calls them
 * around each request. setModules must run before activate, because activate reads the modules map
 * once and getService sees only what it built.
 */
package quararix.framework.rmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.LicenseStubService;
import quararix.QuararixException;
import quararix.framework.Framework;
import quararix.framework.IModule;
import quararix.framework.IRequestListener;
import quararix.framework.ITransactionListener;
import quararix.util.CommonErrorCode;

/**
 * 远程调用模块
 * 
 */
public class RMIModule implements IModule {
    // 单例
    private static RMIModule instance = new RMIModule();

    /**
     * @return 单例实例
     */
    public static RMIModule getInstance() {
        return instance;
    }

    /**
     * Being protected, the constructor is open only to this package and subclasses; getInstance
     * always returns the instance created when the class loads.
     */
    protected RMIModule() {
    }

    /**
     * 请求监听器列表
     */
    private List<IRequestListener> requestListeners = new ArrayList<IRequestListener>();
    /**
     * 事务监听器列表
     */
    private List<ITransactionListener> transactionListeners = new ArrayList<ITransactionListener>();

    /**
     * 模块映射
     */
    private Map<String, IModule> modules = new HashMap<String, IModule>();
    /**
     * 远程接口映射
     */
    private Map<String, ClientService> services = new HashMap<String, ClientService>();

    private static final Logger logger = Logger.getLogger(RMIModule.class);

    /*
     * (non-Javadoc)
     * 
     * @see quararix.framework.IModule#activate()
     */
    @Override
    public void activate() {
        // 建立正常激活的模块列表
        Set<String> ok_modules = new HashSet<String>();
        // Class names, not instances, are compared below, so a module counts as already active if
        // any Framework module has the same class.
        Iterator<IModule> it_ok_module = Framework.getInstance().getModules().values().iterator();
        while (it_ok_module.hasNext()) {
            ok_modules.add(it_ok_module.next().getClass().getName());
        }

        // 激活RMI服务
        Iterator<Entry<String, IModule>> it = modules.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, IModule> entry = it.next();

            String key = entry.getKey();
            IModule module = entry.getValue();
            // The ClientService is registered before activation. If activation throws a
            // QuararixException with any other error code, the exception is dropped and this
            // service stays in place. Other exception types propagate and stop the remaining
            // entries from being processed.
            services.put(key, new ClientService(module));

            String className = module.getClass().getName();
            // 如果未在正常列表中
            if (!ok_modules.contains(className)) {
                try {
                    module.activate();
                } catch (QuararixException e) {
                    // 只处理由于license问题导致的异常
                    if (e != null && e.getErrorCode() == CommonErrorCode.LICENSE_ERROR) {
                        StringBuffer sb = new StringBuffer(CommonErrorCode.LICENSE_MODULE_MISSING.toString());
                        // 去掉代理类名的"$$"后缀
                        int tmp = className.indexOf("$$");
                        if (tmp > 0) {
                            className = className.substring(0, tmp);
                        }

                        // 按类名及其包名逐级查找提示信息
                        ResourceBundle br = ResourceBundle.getBundle("quararix.framework.rmi.license", CommonConfiguration
                                .getInstance().getLocale());
                        String message = null;

                        String clzName = className;
                        // For "a.b.Foo" the keys tried are "a.b.Foo", "a.b", then "a"; if none
                        // exists, the full class name becomes the message.
                        while (!br.containsKey(clzName)) {
                            int j = clzName.lastIndexOf('.');
                            if (j < 0) {
                                message = className;
                                break;
                            }
                            clzName = clzName.substring(0, j);
                        }
                        // 取得信息
                        if (null == message)
                            message = br.getString(clzName);
                        // The text is the LICENSE_MODULE_MISSING code, then ':' and the message,
                        // then, when the exception has detail, '-----' followed by that detail.
                        sb.append(":").append(message);
                        if (e.getDetail() != null) {
                            sb.append("-----").append(e.getDetail().toString());
                        }
                        String str = sb.toString();
                        logger.warn(str);
                        // 将service改换
                        services.put(key, new LicenseStubService(str));
                    }
                }
            }
        }
    }

    /**
     * @param path
     *            URL路径
     * @return 远程接口
     */
    public ClientService getService(String path) {
        // Returns null for a path that was not configured, and for every path before activate has
        // run.
        return services.get(path);
    }

    /**
     * @return 模块列表
     */
    public Map<String, IModule> getModules() {
        return modules;
    }

    /**
     * @param modules
     *            模块列表
     */
    public void setModules(Map<String, IModule> modules) {
        // Stores the given map itself, so later changes to it are visible here, but only entries
        // present when activate runs get services.
        this.modules = modules;
    }

    /**
     * @return 事务监听器
     */
    public List<ITransactionListener> getTransactionListeners() {
        return transactionListeners;
    }

    /**
     * @param transactionListeners
     *            事务监听器
     */
    public void setTransactionListeners(List<ITransactionListener> transactionListeners) {
        this.transactionListeners = transactionListeners;
    }

    /**
     * Listeners run in list order; an exception from one skips the rest and reaches the caller.
     */
    public void doCommit() {
        for (ITransactionListener listener : transactionListeners)
            listener.doCommit();
    }

    public void doRollback() {
        for (ITransactionListener listener : transactionListeners)
            listener.doRollback();
    }

    /**
     * TransactionFilter calls this before the filter chain, and calls doEndRequest as the last
     * step of its finally block.
     */
    public void doStartRequest(Object request) {
        for (IRequestListener listener : requestListeners)
            listener.doStartRequest(request);
    }

    public void doEndRequest(Object request) {
        for (IRequestListener listener : requestListeners)
            listener.doEndRequest(request);
    }

    public List<IRequestListener> getRequestListeners() {
        return requestListeners;
    }

    public void setRequestListeners(List<IRequestListener> requestListeners) {
        this.requestListeners = requestListeners;
    }
}
