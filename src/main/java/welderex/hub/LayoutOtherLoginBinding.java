/*
 * Holds the views of the other-login layout, each looked up once when the binding is built.
 * inflate creates the layout, attaches it to the parent on request, and wraps its root. The
 * agreement box is optional: with no agreement view in the layout, layoutAgreement stays null.
 * When it exists, its checkbox and links are resolved inside that box.
 */
package welderex.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding of layout layout_other_login: quick login, sign-on and mobile-login links, the
 * other-login channel row and (where the layout has it) the agreement box.
 */
public final class LayoutOtherLoginBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final View btnQuickLogin;
    @NonNull
    public final TextView tvSignOn;
    @NonNull
    public final TextView tvSwitchMobileLogin;
    @NonNull
    public final RecyclerView rvOtherLogin;
    @NonNull
    public final TextView tvOtherLoginTips;
    @Nullable
    public final LayoutAgreement layoutAgreement;

    /**
     * Private, so a binding is made through inflate, after the layout's view tree exists.
     */
    private LayoutOtherLoginBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.btnQuickLogin = rootView.findViewById(R.id.btn_quick_login);
        this.tvSignOn = rootView.findViewById(R.id.tv_sign_on);
        this.tvSwitchMobileLogin = rootView.findViewById(R.id.tv_switch_mobile_login);
        this.rvOtherLogin = rootView.findViewById(R.id.rv_other_login);
        this.tvOtherLoginTips = rootView.findViewById(R.id.tv_other_login_tips);
        // The box's own views are then looked up under this view, not under the root, so their ids
        // are resolved only inside the box.
        View agreementView = rootView.findViewById(R.id.layout_agreement);
        this.layoutAgreement = agreementView == null ? null : new LayoutAgreement(agreementView);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutOtherLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attach false lets it supply layout params without adding the
        // view. The view is added by hand only when the flag is set and a parent exists.
        View root = inflater.inflate(R.layout.layout_other_login, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new LayoutOtherLoginBinding(root);
    }

    /** The agreement box: checkbox and the two agreement links. */
    public static final class LayoutAgreement {
        @NonNull
        public final CompoundButton cbAgreement;
        @NonNull
        public final TextView tvUserAgreement;
        @NonNull
        public final TextView tvPrivacyPolicy;

        LayoutAgreement(@NonNull View view) {
            // The checkbox id carries the other_login prefix, while the two link ids below do not.
            this.cbAgreement = view.findViewById(R.id.cb_other_login_agreement);
            this.tvUserAgreement = view.findViewById(R.id.tv_user_agreement);
            this.tvPrivacyPolicy = view.findViewById(R.id.tv_privacy_policy);
        }
    }
}
