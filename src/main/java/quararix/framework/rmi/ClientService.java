/*
 * Holds the module that a remote service forwards to; the licence stub passes null here.
 */
package quararix.framework.rmi;

import quararix.framework.IModule;

/**
 * 一个模块的远程接口
 * 
 */
public class ClientService {
    private IModule module;

    public ClientService(IModule module) {
        this.module = module;
    }

    /**
     * @return 模块
     */
    public IModule getModule() {
        return module;
    }
}
