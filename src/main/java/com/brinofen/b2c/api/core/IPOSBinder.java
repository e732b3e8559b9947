/*
 * Binds to a remote service, waits on a worker thread until the connection delivers its interface,
 * registers a callback, sends the order string through IPay and posts the returned string to the
 * caller's Handler. The connection callback and the worker share mService and the lock monitor:
 * onServiceConnected stores the interface and notifies, and the worker waits on that notification.
 * The registered callback lets the service ask this client to open an activity, which requires the
 * context to be an Activity. Each payment runs bind, then register, IPay and unbind on the worker
 * thread.
 */
package com.brinofen.b2c.api.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brinofen.b2c.api.IRemoteService;
import com.brinofen.b2c.api.IRemoteServiceCallback;

/**
 * 客户端，启动服务端支付请求
 */
public class IPOSBinder extends IPOSBase {
    /**
     * Monitor shared by onServiceConnected and the waiting worker thread in bindAndPay.
     */
    private Integer lock = 0;
    /**
     * True only between a successful bindService and unbind; it also ends the wait loop when
     * binding failed.
     */
    private boolean mIsBound;

    public IPOSBinder(Context context) {
        super(context);
        tagName = IPOSBinder.class.getName();
    }

    private IRemoteService mService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Setting mService and notifying under the same monitor means the worker cannot miss
            // the wake-up between its null check and its wait.
            synchronized (lock) {
                mService = IRemoteService.Stub.asInterface(service);
                lock.notify();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
        @Override
        public void valueChanged(int value) {
        }

        @Override
        public void startActivity(String packageName, String className, int callingPid, Bundle extras)
                throws RemoteException {
            Intent intent = new Intent(Intent.ACTION_MAIN);

            // A fresh Bundle lets CallingPid always be added, even when the service sent no
            // extras.
            if (extras == null) {
                extras = new Bundle();
            }

            try {
                extras.putInt("CallingPid", callingPid);
                intent.putExtras(extras);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The progress dialog is closed from a separate thread, so this callback goes on
            // without waiting for it.
            new Thread(new Runnable() {
                public void run() {
                    closeProgress();
                }
            }).start();

            // The result for this request code comes back to the hosting Activity, not to this
            // class.
            intent.setClassName(packageName, className);
            ((Activity) getContext()).startActivityForResult(intent, 619067);
        }
    };

    /**
     * Returns at once; the result, or the exception text under 619068, reaches callBack later from
     * the worker thread.
     */
    public void bindAndPay(final String order, final int myWhat, final Handler callBack) {
        sendMessage(401, new String[] { "提示", "正在发送支付请求,请稍侯..." });
        bind();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // wait until the service connection delivers the remote interface
                    synchronized (lock) {
                        // The loop repeats the check after each wake-up; if bindService returned
                        // false, it exits with mService null and the next call throws into the
                        // outer catch.
                        while (mService == null && mIsBound) {
                            lock.wait();
                        }
                    }

                    try {
                        mService.registerCallback(mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    String result = mService.IPay(order);
                    // Unbinding comes before posting the result, so the handler never sees a
                    // result while the connection is still held.
                    unbind();
                    sendMessage(myWhat, result, callBack);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    Log.e(getTag(), e.toString());
                    unbind();
                    sendMessage(619068, e.toString(), callBack);
                } finally {
                    // Cleared on every path so the next bindAndPay waits for a fresh connection.
                    mService = null;
                    closeProgress();
                }
            }
        }).start();
    }

    public void bind() {
        // setPackage makes the Intent explicit, which recent Android versions require for
        // bindService.
        mIsBound = getContext().bindService(new Intent(IRemoteService.class.getName()).setPackage("com.brinofen.ipos2"), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // Does nothing when not bound, so repeated calls from the worker and onDestroy are
        // harmless.
        if (mIsBound) {
            try {
                if (mService != null) {
                    try {
                        mService.unregisterCallback(mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                getContext().unbindService(mConnection);
                mIsBound = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        unbind();
    }

    @Override
    protected String getTag() {
        return tagName;
    }
}
