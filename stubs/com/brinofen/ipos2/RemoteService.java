/*
 * 替身（stand-in）：IPOS的支付服务。IPOS是单独的支付应用，这里不重建，
 * 只请客户端显示支付界面，然后作为替身回答订单未支付。
 */
package com.brinofen.ipos2;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import com.brinofen.b2c.api.IRemoteService;
import com.brinofen.b2c.api.IRemoteServiceCallback;

public class RemoteService extends IRemoteService.Stub {
    private IRemoteServiceCallback callback;

    @Override
    public String IPay(String order) throws RemoteException {
        Bundle extras = new Bundle();
        extras.putString("order", order);
        callback.startActivity("com.brinofen.ipos2", "com.brinofen.ipos2.PayActivity", Binder.getCallingPid(), extras);
        return "UNPAID order=" + order;
    }

    @Override
    public void registerCallback(IRemoteServiceCallback cb) {
        callback = cb;
    }

    @Override
    public void unregisterCallback(IRemoteServiceCallback cb) {
        callback = null;
    }
}
