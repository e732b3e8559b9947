package com.brinofen.b2c.api;

import com.brinofen.b2c.api.IRemoteServiceCallback;

/**
 * IPOS导出的支付服务
 */
interface IRemoteService {
    String IPay(String order);
    void registerCallback(IRemoteServiceCallback cb);
    void unregisterCallback(IRemoteServiceCallback cb);
}
