/*
 * Callback that gets true when IPOS was added and false otherwise.
 */
package com.brinofen.b2c.api.core;

/**
 * IPOS安装状态变化的监听
 */
public interface InstallReceiverListener {
    void notifyInstallState(boolean isInstalled);
}
