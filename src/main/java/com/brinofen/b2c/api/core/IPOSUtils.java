/*
 * Runs a payment against an external service app. If the app is installed, iPay hands the order
 * straight to IPOSBinder. Otherwise it copies a bundled APK from assets into the cache, asks
 * NetworkManager on a daemon thread for a newer download URL, downloads it if offered, and posts
 * 403 with the APK path, or 402 when no file exists. The InstallReceiver registered in the
 * constructor calls notifyInstallState, which dispatches the order kept in orderForPay once the
 * app appears. init must run before iPay because it sets cachePath, and onDestroy unregisters the
 * receiver and unbinds.
 */
package com.brinofen.b2c.api.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.brinofen.b2c.api.util.IPOSHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * IPOS下载更新，调用支付接口管理类
 */
public class IPOSUtils extends IPOSBase implements InstallReceiverListener {
    /**
     * Updated by init and by install broadcasts; it decides whether iPay installs first or pays
     * directly.
     */
    private boolean iposIsInstalled = false;
    private InstallReceiver receiver;
    /**
     * Set when the user cancels the dialog and polled by checkVersionRunnable between its steps,
     * so a cancelled check stops before any further network or file work.
     */
    private boolean isCanceled = false;

    public IPOSUtils(final Context context) {
        super(context);
        tagName = IPOSUtils.class.getName();
        iposUtils = this;
        binder = new IPOSBinder(context);
        // Both install and removal broadcasts carry a package: URI, so without the data scheme the
        // filter would match neither.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        receiver = new InstallReceiver();
        receiver.setIPOSUtilsListener(this);
        context.registerReceiver(receiver, filter);
    }

    /** {@inheritDoc}<br> */
    @Override
    protected String getTag() {
        return tagName;
    }

    /**
     * Written in iPay before the check thread starts, and read by that thread to choose between
     * version-checking the extracted APK and a full download.
     */
    private boolean retrieveApkSuccessFlag = false;

    /**
     * 执行初始化
     */
    public synchronized void init() {
        // 判断是否已安装IPOS
        iposIsInstalled = hasInstalled();
        // 缓存APK的路径
        cacheDir = getContext().getCacheDir();
        // One file serves as both the extracted and the downloaded APK, so a download overwrites
        // the bundled copy.
        cachePath = cacheDir.getAbsolutePath() + "/temp.apk";
    }

    private File cacheDir;
    private String cachePath;
    private NetworkManager networkManager;
    private IPOSBinder binder;
    private Handler handler;

    /**
     * 执行支付
     * 
     * @param order
     * @param myWhat
     * @param handler
     * @throws Exception
     */
    public synchronized void iPay(final String order, final int myWhat, final Handler handler) throws Exception {
        // Kept in fields so that notifyInstallState can finish this payment after the install
        // completes.
        this.handler = handler;
        whatForPay = myWhat;
        orderForPay = order;

        if (!iposIsInstalled) { // not installed
            retrieveApkSuccessFlag = retrieveApkFromAssets(getIPosReleaseName(), cachePath);

            if (retrieveApkSuccessFlag) {
                System.out.println("Pick up the ipos APK success.");
            } else {
                System.out.println("Pick up the ipos APK failed.");
            }

            // 显示初始化提示
            sendMessage(404, new Object[] { "提示", "正在初始化安全支付组件, 如果是第一次使用,该过程可能比较长,请耐心等待...",

            new DialogInterface.OnCancelListener() { // 取消对话框

                @Override
                public void onCancel(DialogInterface dialog) {
                    isCanceled = true;
                    if (networkManager != null) {
                        networkManager.cancel();
                    }
                    if (IPOSUtils.this.handler != null) {
                        IPOSUtils.this.handler.sendEmptyMessage(619068);
                    }
                }

            }

            });

            // Clears any cancel left from an earlier attempt before the new check thread reads the
            // flag.
            isCanceled = false;
            Thread t = new Thread(checkVersionRunnable);// 启动版本校验线程
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();

        } else {// yes, installed
            System.out.println("ipos is installed on device. ");
            // A leftover installer copy is no longer needed once the app is installed.
            File iposTemp = new File(cachePath);

            if (iposTemp.exists()) {
                iposTemp.delete();
            }

            iPay();
        }
    }

    public void iPay() throws Exception {
        // orderForPay is nulled after dispatch, so a later install broadcast cannot send the same
        // order twice.
        if (orderForPay != null && iposIsInstalled) {
            binder.bindAndPay(orderForPay, whatForPay, handler);
            orderForPay = null;
        }
    }

    /**
     * @param packageInfo
     * @return String
     */
    private String checkNewUpdate(PackageInfo packageInfo) {
        String url = null;

        try {
            if (networkManager == null) {
                networkManager = new NetworkManager(getContext());
            }

            String url2check;
            String version;
            // Without archive info the version reported is "0", so the server is asked for a full
            // download.
            if (packageInfo != null) {
                version = packageInfo.versionName;
                url2check = IPOSHelper.getRequestUrl(version);
            } else {
                version = "0";
                url2check = IPOSHelper.getRequestUrl(version);
            }

            System.out.println("the check ver url is [" + url2check + "], version is [" + version + "]");
            // Any failure is caught and leaves url null, which the caller treats as no update
            // available.
            url = networkManager.SendAndWaitResponse(url2check, version, "3", "TEMP_UA01");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * @return boolean
     */
    private boolean hasInstalled() {
        PackageInfo packageInfo = getPackageInfo();
        return (null != packageInfo);
    }

    /**
     * @return PackageInfo
     */
    private PackageInfo getPackageInfo() {
        try {
            PackageManager manager = getContext().getPackageManager();
            List<PackageInfo> pkgList = manager.getInstalledPackages(0);

            // Linear scan over every installed package with a case-insensitive name match; the
            // first match wins.
            for (int i = 0; i < pkgList.size(); i++) {
                PackageInfo pI = pkgList.get(i);
                String pName = pI.packageName;

                if (pName.equalsIgnoreCase("com.brinofen.ipos2")) {
                    return pI;
                }
            }
        } catch (Exception e) {
            Log.e(getTag(), e.toString());
        }

        return null;
    }

    /**
     * {@inheritDoc}<br>
     */
    @Override
    public void notifyInstallState(boolean isInstalled) {
        // Only an install resumes a payment; a removal just clears the flag, and a pending order
        // stays until the next install.
        iposIsInstalled = isInstalled;

        try {
            if (isInstalled) {
                iPay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return boolean
     */
    public boolean isAPKFileExist() {
        File file = new File(getIPosReleaseName());
        return file.exists();
    }

    private Runnable checkVersionRunnable = new Runnable() {
        public void run() {

            try {
                String newApkdlUrl = null;

                // First cancel check: the user may cancel before the thread even starts.
                if (isCanceled) {
                    return;
                }

                if (retrieveApkSuccessFlag) {
                    PackageInfo apkInfo = getApkInfo(getContext(), cachePath);

                    System.out.println("old version:" + apkInfo.versionName); //$NON-NLS-1$

                    newApkdlUrl = checkNewUpdate(apkInfo);
                } else { // APK not exist
                    System.out.println("no apk exist or retrieve failed, must download"); //$NON-NLS-1$
                    newApkdlUrl = checkNewUpdate(null);
                }

                if (isCanceled) {
                    return;
                }

                // A reply such as "NEWVERURL=abc" gives the URL "abc"; any other reply means no
                // newer version, and the extracted APK is kept.
                if (null != newApkdlUrl && newApkdlUrl.startsWith("NEWVERURL=")) {

                    newApkdlUrl = newApkdlUrl.substring("NEWVERURL=".length());
                    System.out.println("find download url[" + newApkdlUrl + "], bigin download");

                    networkManager.urlDownloadToFile(getContext(), newApkdlUrl, cachePath);
                    System.out.println("download done.");
                } else {

                    if (!retrieveApkSuccessFlag) {
                        System.out.println("can't find download url and retrieve failed. big error..."); //$NON-NLS-1$
                    }
                }

                // A cancel during the download suppresses both result messages.
                if (isCanceled) {
                    return;
                }

                // The file exists if it was either extracted from assets or downloaded; with
                // neither, 402 is posted.
                File newApk = new File(cachePath);

                if (!newApk.exists()) {
                    sendMessage(402);
                } else {
                    sendMessage(403, cachePath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The progress dialog closes whether the check finished, returned early on cancel,
                // or threw.
                closeProgress();
            }
        }
    };

    private PackageInfo getApkInfo(Context context, String archiveFilePath) {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_META_DATA);
    }

    private boolean retrieveApkFromAssets(String fileName, String path) {
        boolean flag = false;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = getContext().getAssets().open(fileName);
            File file = new File(path);
            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it, so stale content is replaced.
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;

            // 分几次读
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }

            fos.close();
            is.close();
            // true only after every chunk was written and both streams closed without an
            // IOException.
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
        }

        return flag;
    }

    public void onDestroy() {
        try {
            // Wrapped in try because unregisterReceiver throws if the receiver is no longer
            // registered, for example on a second onDestroy.
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e(getTag(), e.toString());
        }

        if (binder != null) {
            binder.onDestroy();
            binder = null;
        }

    }

    private String orderForPay;
    private int whatForPay;

    /**
     * 取消支付
     */
    public void cancel() {
        // Only posts 619068 to the last handler given to iPay; it does not stop a payment already
        // bound.
        if (handler != null) {
            handler.sendEmptyMessage(619068);
        }
    }
}
