/*
 * Reacts to package broadcasts only for com.brinofen.ipos2. It tells the listener true when the
 * action is ACTION_PACKAGE_ADDED and false for any other action, such as removal.
 */
package com.brinofen.b2c.api.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听IPOS的安装与卸载
 */
public class InstallReceiver extends BroadcastReceiver {
    private InstallReceiverListener listener;

    public void setIPOSUtilsListener(InstallReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other packages are dropped here, so installing an unrelated app never reaches the
        // listener.
        if (!"com.brinofen.ipos2".equals(intent.getData().getSchemeSpecificPart())) {
            return;
        }

        // 只注册了安装与卸载两种广播
        listener.notifyInstallState(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
    }
}
