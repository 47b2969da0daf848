/*
 * Sends every activity launch from this activity through PromotionManager.guardIntent before it
 * reaches the superclass. A null result drops the launch. Otherwise the intent returned by
 * guardIntent is the one launched.
 */
package com.welderex.framework.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import welderex.hub.PromotionManager;

public abstract class AppBaseActivityDelegate extends AppBaseActivity {

    @Override
    public void startActivity(Intent intent) {
        Intent filtered = PromotionManager.Companion.guardIntent(this, intent);
        // Returning without calling super means a blocked launch raises no error, and for
        // startActivityForResult no result ever arrives for that requestCode.
        if (filtered == null) return;
        super.startActivity(filtered);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent filtered = PromotionManager.Companion.guardIntent(this, intent);
        if (filtered == null) return;
        super.startActivityForResult(filtered, requestCode);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        Intent filtered = PromotionManager.Companion.guardIntent(this, intent);
        if (filtered == null) return;
        super.startActivity(filtered, options);
    }
}
