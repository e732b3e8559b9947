/*
 * Robolectric tests that drive IPOSUtils through full payments. A PackageManager shadow decides
 * whether the IPOS package exists and binds its service Intent to a RemoteService object. An
 * UpdateServer on a local port answers version checks and downloads. Results are stored in
 * received by message what, through a main-looper Handler. waitUntil polls by idling the looper
 * and sleeping. Each test calls installIpos or startServer before pay, and tearDown stops any
 * server.
 */
package com.brinofen.b2c.api.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.brinofen.b2c.api.IRemoteService;
import com.brinofen.b2c.api.util.IPOSHelper;
import com.brinofen.ipos2.RemoteService;
import com.brinofen.ipos2.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IPOSUtilsTest {
    private static final int WHAT = 7;
    private static final String ORDER = "ORDER-1";

    private Activity activity;
    private IPOSUtils iposUtils;
    private UpdateServer server;
    /**
     * A test may replace this before installIpos, because installIpos registers whatever object
     * the field holds at that moment.
     */
    private RemoteService service = new RemoteService();
    /**
     * Keeps only the last obj for each what, so the result code WHAT and the failure code 619068
     * are checked as separate keys.
     */
    private Map<Integer, Object> received = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.put(msg.what, msg.obj);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** IPOS已安装：支付请求经服务完成，并显示IPOS的支付界面 */
    @Test
    public void paysThroughInstalledIpos() throws Exception {
        installIpos();
        pay();

        waitUntil(() -> received.containsKey(WHAT));
        assertEquals("UNPAID order=" + ORDER, received.get(WHAT));
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        // The service asked the client to open the IPOS pay screen. The test expects a
        // started-for-result Intent carrying the order and a CallingPid extra.
        Intent payScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.brinofen.ipos2", payScreen.getComponent().getPackageName());
        assertEquals(ORDER, payScreen.getStringExtra("order"));
        assertTrue(payScreen.hasExtra("CallingPid"));

        iposUtils.cancel();
        waitUntil(() -> received.containsKey(619068));
        assertTrue(received.containsKey(619068));
    }

    /** IPOS支付服务出错：调用方收到619068 */
    @Test
    public void remoteErrorReachesCaller() throws Exception {
        service = new RemoteService() {
            @Override
            public String IPay(String order) throws RemoteException {
                throw new RemoteException("died");
            }
        };
        installIpos();
        pay();

        waitUntil(() -> received.containsKey(619068));
        assertTrue(received.containsKey(619068));
    }

    /** IPOS未安装：下载新版本并启动安装，IPOS装好后继续支付 */
    @Test
    public void downloadsInstallsAndPaysWhenIposMissing() throws Exception {
        // Needs a package file in target beforehand; its bytes are later compared with the
        // downloaded copy.
        byte[] apk = Files.readAllBytes(Paths.get("target/ipos2.apk"));
        // Relies on the client's version differing from "2.0", so /check answers with a download
        // URL rather than NOUPDATE.
        startServer(apk, "2.0");
        pay();

        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer Intent must point at the file the download wrote, byte for byte equal to
        // what the server sent.
        assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

        // A broadcast for an unrelated package must not bind the service; only the IPOS package
        // name resumes payment.
        broadcastAdded("com.example.other");
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        installIpos();
        broadcastAdded("com.brinofen.ipos2");
        waitUntil(() -> received.containsKey(WHAT));
        assertEquals("UNPAID order=" + ORDER, received.get(WHAT));
    }

    /** 服务器没有新版本且未打包IPOS：调用方收到619068，不启动安装；销毁后不再支付 */
    @Test
    public void failsWithoutApkAndStopsAfterDestroy() throws Exception {
        // With version "0" the test expects no update to be offered, and nothing is bundled to
        // install. So the caller gets 619068 and no installer starts.
        startServer(new byte[0], "0");
        pay();

        waitUntil(() -> received.containsKey(619068));
        assertTrue(received.containsKey(619068));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After onDestroy, no receiver may stay registered, and a later IPOS install must not lead
        // to a bind.
        iposUtils.onDestroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        installIpos();
        broadcastAdded("com.brinofen.ipos2");
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** 取消初始化对话框：调用方收到619068；再次支付时照常启动安装 */
    @Test
    public void cancellingInitDialogCancelsPayment() throws Exception {
        // One byte is enough, since the test only waits for the installer Intent and never
        // installs.
        startServer(new byte[] { 1 }, "2.0");
        pay();

        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        // Cancelling the cancelable init dialog fires its listener. Once the looper runs, the
        // caller should hold 619068.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(received.containsKey(619068));

        // Reuses the same instance to show that a cancelled payment does not block the next iPay.
        iposUtils.iPay(ORDER, WHAT, handler);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().getAction());
    }

    private void startServer(byte[] apk, String version) throws Exception {
        // Port 0 lets the OS choose a free port, which getPort reads back for the address.
        server = new UpdateServer(0, apk, version);
        IPOSHelper.setServerUrl("http://127.0.0.1:" + server.getPort());
    }

    private void pay() throws Exception {
        iposUtils = new IPOSUtils(activity);
        iposUtils.init();
        iposUtils.iPay(ORDER, WHAT, handler);
    }

    /** 安装IPOS，并为bind()的Intent提供支付服务替身 */
    private void installIpos() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.brinofen.ipos2";
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IRemoteService.class.getName()).setPackage("com.brinofen.ipos2"),
                new ComponentName("com.brinofen.ipos2", RemoteService.class.getName()), service);
    }

    private void broadcastAdded(String packageName) {
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        // Runs the queued broadcast now, so the assertions that follow see the receiver's effect.
        ShadowLooper.idleMainLooper();
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Stops after 250 rounds of 20 ms, about 5 seconds, without failing; the assertion after
        // each call reports a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
