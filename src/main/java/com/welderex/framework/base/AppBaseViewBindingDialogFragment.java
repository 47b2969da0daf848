/*
 * Dialog-fragment base that builds its content from a ViewBinding instead of a layout id.
 * onCreateView inflates and stores the binding, passes its root to setupRootView, and returns the
 * result of createRootView. onDestroyView clears the binding once the view is gone.
 */
package com.welderex.framework.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.welderex.framework.repo.extension.AppUiExtensionKt;
import com.welderex.log.api.WelderexLogApi;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AppBaseViewBindingDialogFragment<VB extends ViewBinding> extends AppBaseDialogFragment {

    @Nullable
    private VB binding;

    @Override
    public int getLayoutId() {
        return -1;
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = AppUiExtensionKt.getViewBinding(this, getLayoutInflater(), container);
        // A null binding is logged and null is returned, so the dialog has no content view.
        if (binding == null) {
            String tag = getLogTag();
            WelderexLogApi.INSTANCE.eLog(tag + "->getViewBinding() failed _binding=null!");
            return null;
        }
        setupRootView(getBinding().getRoot());
        return createRootView();
    }

    @NotNull
    public final VB getBinding() {
        VB current = binding;
        // Throws if called before onCreateView succeeds or after onDestroyView, when binding is
        // null.
        Intrinsics.checkNotNull(current);
        return current;
    }

    @Override
    public void onDestroyView() {
        // The binding is cleared only after super finishes, so teardown in the superclass can
        // still reach it.
        super.onDestroyView();
        binding = null;
    }
}
