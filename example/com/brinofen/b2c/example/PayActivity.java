/*
 * Starts a payment as soon as the activity is created. The update server address and the order
 * come from the launching Intent. IPOSUtils is built and init() is called before iPay. The answer
 * comes back on the main-thread handler, which prints it and shows it in a single TextView.
 * onDestroy passes cleanup to IPOSUtils before the activity itself is torn down.
 */
package com.brinofen.b2c.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.brinofen.b2c.api.core.IPOSUtils;
import com.brinofen.b2c.api.util.IPOSHelper;

/**
 * 示例：商户应用通过IPOS支付Intent中的订单（extra "order"，更新服务器地址为extra "server"）
 */
public class PayActivity extends Activity {
    private static final int WHAT_PAY = 1;
    private IPOSUtils iposUtils;
    private TextView resultView;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only the WHAT_PAY code is treated as an answer; any other what value passed to this
            // handler is shown as cancelled or failed.
            String text = msg.what == WHAT_PAY ? "IPOS应答: " + msg.obj : "支付已取消或失败";
            System.out.println(text);
            resultView.setText(text);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultView = new TextView(this);
        setContentView(resultView);

        // Set before IPOSUtils is created, so any update check it makes sees this address; a
        // missing extra stores null.
        IPOSHelper.setServerUrl(getIntent().getStringExtra("server"));
        iposUtils = new IPOSUtils(this);
        iposUtils.init();
        try {
            // Exceptions from iPay are only printed, and nothing is posted to handler from here.
            iposUtils.iPay(getIntent().getStringExtra("order"), WHAT_PAY, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        iposUtils.onDestroy();
        super.onDestroy();
    }
}
