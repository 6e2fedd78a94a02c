/*
 * Entry points the game calls to start a top-up; both end in open, which launches PayActivity
 * carrying the product id under EXTRA_PRODUCT.
 */
package com.miridor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class Pay333 {
    static final String TAG = "MiriDorPay";

    /**
     * Key that PayActivity.onCreate reads the product id from.
     */
    static final String EXTRA_PRODUCT = "com.miridor.product";

    private Pay333() {
    }

    // Lấy mã sản phẩm đầu tiên trong extra rồi mở trang nạp.
    public static void createOrderNo(final Activity game, final String server, final String item,
            final String extra) {
        // Splitting with limit 2 keeps only the text before the first comma: "a,b,c" gives "a",
        // and a null extra gives an empty product.
        String product = extra == null ? "" : extra.split(",", 2)[0].trim();
        Log.i(TAG, "platformCreateOrderNo server=" + server + " extra=" + extra);
        open(game, product);
    }

    // Mở PayActivity; nếu không mở được thì báo game là đã hủy nạp.
    public static void open(final Activity game, final String productId) {
        Log.i(TAG, "platformCallPay productID=" + productId);
        try {
            Intent page = new Intent(game, PayActivity.class);
            page.putExtra(EXTRA_PRODUCT, productId == null ? "" : productId);
            game.startActivity(page);
        } catch (Throwable cause) {
            Log.e(TAG, "cannot open top-up page", cause);
            Login333.notifyGame("onPayCancel", new Object[] { "pay unavailable" });
        }
    }
}
