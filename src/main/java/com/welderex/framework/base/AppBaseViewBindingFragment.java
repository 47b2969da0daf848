/*
 * Fragment base that inflates its view through getViewBinding and runs setup once per created
 * view. onCreateView stores the binding and returns its root. onViewCreated then calls loadData
 * before initView, each guarded by a flag. onDestroyView resets both flags and drops the binding,
 * so a later view creation, such as a return from the back stack, runs both steps again. The
 * public setters let subclasses mark either step done or pending.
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

/**
 * ViewBinding 的 Fragment 基类。
 * <p>
 * - Bindings 在 onCreateView 时注入；View 初始化在 onViewCreated；
 * - 每次视图创建时 loadData 与 initView 各只执行一次。
 */
public abstract class AppBaseViewBindingFragment<VB extends ViewBinding> extends AppBaseFragment {

    // 底层持有的 Binding
    @Nullable
    private VB binding;

    // 记录 View / 页面数据是否已经初始化
    private boolean viewInitialized = false;
    /**
     * Set true after loadData in onViewCreated and cleared in onDestroyView; setDataLoaded can
     * also change it.
     */
    private boolean dataLoaded = false;

    // ------------------------------------------------------------------------
    // Fragment 生命周期
    // ------------------------------------------------------------------------

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = AppUiExtensionKt.getViewBinding(this, getLayoutInflater(), container);
        // A failed inflation is logged and null is returned, so the fragment has no view and
        // onViewCreated does not follow.
        if (binding == null) {
            String tag = getLogTag();
            WelderexLogApi.INSTANCE.eLog(tag + "->getViewBinding() failed _binding=null!");
            return null;
        }
        return getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both flags are cleared so the next onViewCreated runs loadData and initView against the
        // new binding.
        dataLoaded = false;
        viewInitialized = false;
        binding = null;
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. 加载页面数据（只执行一次）
        if (!dataLoaded) {
            // The flag is set only after loadData returns, so if loadData throws, the flag stays
            // false and loading is tried again on the next onViewCreated.
            loadData();
            dataLoaded = true;
        }

        // 2. 初始化 View 监听（只执行一次）
        if (!viewInitialized) {
            // Runs after loadData. A subclass that calls setViewInitialized(true) beforehand skips
            // it for this view.
            initView();
            viewInitialized = true;
        }
    }

    // ------------------------------------------------------------------------
    // ViewBinding API
    // ------------------------------------------------------------------------

    /**
     * ViewBinding 页面不使用布局资源 id。
     *
     * @return 固定返回 -1
     */
    @Override
    public int getLayoutId() {
        return -1;
    }

    /**
     * 获取 ViewBinding 实例。
     */
    @NotNull
    public final VB getBinding() {
        VB current = binding;
        // Throws when called before onCreateView succeeds or after onDestroyView has cleared
        // binding.
        Intrinsics.checkNotNull(current);
        return current;
    }

    public final boolean isViewInitialized() {
        return viewInitialized;
    }

    public final boolean isDataLoaded() {
        return dataLoaded;
    }

    public final void setViewInitialized(boolean viewInitialized) {
        this.viewInitialized = viewInitialized;
    }

    public final void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }
}
