package welderex.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding of layout app_web_page; its empty icon is not used here.
 */
public final class AppWebPageBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final ThemeToolbar toolbar;
    @NonNull
    public final ImageView ivToolbarBack;
    @NonNull
    public final TextView tvToolbarTitle;
    @NonNull
    public final ImageView ivToolbarClose;
    @NonNull
    public final FrameLayout webContainer;
    @NonNull
    public final View llLoading;
    @NonNull
    public final TextView tvReload;

    private AppWebPageBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.ivToolbarBack = rootView.findViewById(R.id.iv_toolbar_back);
        this.tvToolbarTitle = rootView.findViewById(R.id.tv_toolbar_title);
        this.ivToolbarClose = rootView.findViewById(R.id.iv_toolbar_close);
        this.webContainer = rootView.findViewById(R.id.web_container);
        this.llLoading = rootView.findViewById(R.id.ll_loading);
        this.tvReload = rootView.findViewById(R.id.tv_reload);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static AppWebPageBinding inflate(@NonNull LayoutInflater inflater) {
        return new AppWebPageBinding(inflater.inflate(R.layout.app_web_page, null, false));
    }
}
