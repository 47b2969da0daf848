/*
 * Activity base that shows a ViewBinding instead of a layout resource. onCreate turns on
 * ViewBinding mode, then takes a binding preset through setPendingBinding or inflates one through
 * getViewBinding. In both cases it sets the binding root as the content view, applies the
 * window-insets listener, then calls initView and then initData. If inflation returns null, it
 * logs the failure and finishes the activity.
 */
package com.welderex.framework.base;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import com.welderex.framework.repo.extension.AppUiExtensionKt;
import com.welderex.log.api.WelderexLogApi;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AppBaseViewBindingActivity<VB extends ViewBinding> extends AppBaseActivity {

    // 当前页面的 ViewBinding
    public VB binding;
    @Nullable
    private VB pendingBinding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // 在 super.onCreate() 之前开启 ViewBinding 模式
        setSupportViewBinding(true);
        // The ViewBinding flag is set before this call so that the superclass's onCreate already
        // sees the mode.
        super.onCreate(savedInstanceState);

        // A pending binding only takes effect if it is set before onCreate. It skips inflation but
        // keeps the same setup order.
        if (pendingBinding != null) {
            binding = pendingBinding;
            setContentView(binding.getRoot());
            applyWindowInsetsListener(binding.getRoot());
            initView();
            initData();
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        ViewBinding inflated = AppUiExtensionKt.getViewBinding(this, layoutInflater);
        // On a null binding the activity finishes before initView and initData, so neither runs
        // without a binding.
        if (inflated == null) {
            WelderexLogApi.INSTANCE.eLog(getLogTag() + "->getViewBinding() failed binding=null!");
            finish();
            return;
        }
        binding = (VB) inflated;
        setContentView(binding.getRoot());
        applyWindowInsetsListener(binding.getRoot());

        initView();
        initData();
    }

    // ViewBinding 页面不使用布局资源 id
    @Override
    public int getLayoutId() {
        // -1 signals that no layout resource is used; the content view comes from the binding's
        // root.
        return -1;
    }

    /**
     * Before onCreate assigns binding, this throws Kotlin's uninitialized-property exception; the
     * final return null is never reached.
     */
    @NotNull
    public final VB getBinding() {
        VB current = binding;
        if (current != null) {
            return current;
        }
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        return null;
    }

    @Nullable
    public final VB getPendingBinding() {
        return pendingBinding;
    }

    public final void setBinding(@NotNull VB binding) {
        this.binding = binding;
    }

    public final void setPendingBinding(@Nullable VB binding) {
        pendingBinding = binding;
    }
}
