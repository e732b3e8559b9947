package com.brinofen.b2c.api;

import android.os.Bundle;

/**
 * IPOS回调客户端的接口
 */
interface IRemoteServiceCallback {
    void valueChanged(int value);
    void startActivity(String packageName, String className, int callingPid, in Bundle extras);
}
