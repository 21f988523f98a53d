// Stand-in for com.google.zxing.integration.android.IntentIntegrator (the served
// android-integration jar has no createScanIntent): builds the scanner app's SCAN intent, whose
// result carries the code in the extra "SCAN_RESULT". Only the members this app calls.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

public class IntentIntegrator {

    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public IntentIntegrator(Activity activity) {
    }

    public Intent createScanIntent() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("SAVE_HISTORY", false);
        return intent;
    }
}
