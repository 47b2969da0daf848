/*
 * App-wide Glide configuration, found through the @GlideModule annotation. It turns off Glide's
 * manifest module scan and registers no extra components.
 */
package com.welderex.framework.base;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;

import com.bumptech.glide.module.AppGlideModule;

import org.jetbrains.annotations.NotNull;

@GlideModule
public final class AppBaseGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        // With false, modules declared in the manifest are not loaded alongside this one.
        return false;
    }

    @Override
    public void registerComponents(@NotNull Context context, @NotNull Glide glide, @NotNull Registry registry) {

    }
}
