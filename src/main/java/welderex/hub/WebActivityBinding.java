/*
 * Holds the root of the web page layout and six of its child views, each looked up once by id when
 * the binding is built, so callers reach them as fields. Instances come from inflate, which can
 * also attach the root to a parent, or from bind over a root that already exists.
 */
package welderex.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding of layout activity_app_web_show.
 */
public final class WebActivityBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final View llToolbar;
    @NonNull
    public final View btnClose;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final FrameLayout flContainer;
    @NonNull
    public final View llLoading;
    @NonNull
    public final View ivClose;

    private WebActivityBinding(@NonNull View rootView) {
        this.rootView = rootView;
        // Each lookup searches the whole tree under rootView; an id that is not in the layout
        // leaves its field null.
        this.llToolbar = rootView.findViewById(R.id.ll_toolbar);
        this.btnClose = rootView.findViewById(R.id.btn_close);
        this.tvTitle = rootView.findViewById(R.id.tv_title);
        this.flContainer = rootView.findViewById(R.id.fl_container);
        this.llLoading = rootView.findViewById(R.id.ll_loading);
        this.ivClose = rootView.findViewById(R.id.iv_close);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static WebActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root gets no layout params from one and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attach false so the root still takes its layout params from
        // the parent; attaching, when asked for, is done by hand below.
        View root = inflater.inflate(R.layout.activity_app_web_show, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebActivityBinding bind(@NonNull View rootView) {
        // bind checks nothing beyond the lookups the constructor makes.
        return new WebActivityBinding(rootView);
    }
}
