/*
 * Base for IPOS calls that moves all UI work onto the main looper. Subclasses post codes 401 to
 * 404 through sendMessage. The private handler then shows or replaces a progress dialog, shows a
 * toast and cancels through the shared iposUtils, or launches the package installer. Results for
 * the merchant go instead to the caller's own Handler. The one tracked dialog is only touched on
 * the main thread, which is why closeProgress posts its dismissal.
 */
package com.brinofen.b2c.api.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

/**
 * IPOS调用基类：上下文、提示对话框和主线程消息处理
 */
public abstract class IPOSBase {
    /** 应用在assets中打包的IPOS安装包文件名 */
    private static final String IPOS_RELEASE_NAME = "ipos2.apk";

    /** 唯一的IPOSUtils，通过它结束支付 */
    protected static IPOSUtils iposUtils;
    protected String tagName;
    private Context context;
    private ProgressDialog progress;

    /** 主线程上处理本库消息的Handler */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 401: // 发送支付请求，不可取消
            case 404: // 初始化支付组件，可取消
                // For 401 and 404, obj must be an Object[] holding the title and message, plus the
                // cancel listener at index 2 for 404 only.
                Object[] args = (Object[]) msg.obj;
                // Any earlier dialog is dismissed first, so a 401 after a 404 replaces the init
                // dialog instead of stacking on it.
                dismissProgress();
                progress = new ProgressDialog(context);
                progress.setTitle((CharSequence) args[0]);
                progress.setMessage((CharSequence) args[1]);
                // Only the init dialog (404) can be cancelled by the user; the send dialog (401)
                // stays until closeProgress.
                progress.setCancelable(msg.what == 404);
                if (msg.what == 404) {
                    progress.setOnCancelListener((DialogInterface.OnCancelListener) args[2]);
                }
                progress.show();
                break;
            case 402: // 无法获取IPOS组件
                Toast.makeText(context, "无法获取安全支付组件", Toast.LENGTH_SHORT).show();
                // Ends the payment through the static instance, so iposUtils must be assigned
                // before code 402 is sent.
                iposUtils.cancel();
                break;
            case 403: // 安装IPOS
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // obj is the path of the package file to install; FLAG_ACTIVITY_NEW_TASK lets this
                // start even when the context is not an Activity.
                intent.setDataAndType(Uri.fromFile(new File((String) msg.obj)),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }
        }
    };

    public IPOSBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract String getTag();

    protected String getIPosReleaseName() {
        return IPOS_RELEASE_NAME;
    }

    protected void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    protected void sendMessage(int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * 把结果交给调用方的Handler
     */
    protected void sendMessage(int what, Object obj, Handler callBack) {
        // Delivered on the looper of the caller's Handler, not on this class's main-thread
        // handler.
        callBack.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * 关闭进度对话框，可在任意线程调用
     */
    protected void closeProgress() {
        handler.post(new Runnable() {
            public void run() {
                dismissProgress();
            }
        });
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
