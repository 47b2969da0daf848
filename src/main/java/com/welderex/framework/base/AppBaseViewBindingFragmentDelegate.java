/*
 * Generic ViewBinding fragment base that sends each activity launch through
 * PromotionManager.guardIntent, with the host activity as the context. A null result cancels the
 * launch. Otherwise the superclass is called with the intent the caller passed.
 */
package com.welderex.framework.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import welderex.hub.PromotionManager;

public abstract class AppBaseViewBindingFragmentDelegate<VB extends ViewBinding> extends AppBaseViewBindingFragment<VB> {

    @Override
    public void startActivity(Intent intent) {
        Intent filtered = PromotionManager.Companion.guardIntent(getActivity(), intent);
        if (filtered == null) return;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent filtered = PromotionManager.Companion.guardIntent(getActivity(), intent);
        // When the launch is blocked, it returns without error and no result arrives for
        // requestCode.
        if (filtered == null) return;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        Intent filtered = PromotionManager.Companion.guardIntent(getActivity(), intent);
        if (filtered == null) return;
        super.startActivity(intent, options);
    }
}
