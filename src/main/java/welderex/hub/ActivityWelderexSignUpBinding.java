/*
 * Holds the views of an inflated activity_welderex_sign_up tree as fields, each looked up once.
 * Inflation follows the usual pattern: build the tree unattached, add it to the parent on request,
 * then let the private constructor wrap each view group in a holder that searches inside that
 * group. The icon group and the policy group are both optional, and their fields are null when the
 * tree lacks them. The policy holder's own views are also nullable. The title bar and the e-mail
 * group are wrapped without a check.
 */
package welderex.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding of layout activity_welderex_sign_up: e-mail sign-up.
 */
public final class ActivityWelderexSignUpBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TitleBar titleBar;
    @Nullable
    public final IconLayout iconLayout;
    @NonNull
    public final EmailRegisteredView emailRegisteredView;
    @NonNull
    public final Button btnSignUp;
    @Nullable
    public final PolicyLayout policyLayout;

    private ActivityWelderexSignUpBinding(@NonNull View rootView) {
        this.rootView = rootView;
        // title_bar and email_registered_view must exist; wrapping a missing group makes its
        // holder throw NullPointerException.
        this.titleBar = new TitleBar(rootView.findViewById(R.id.title_bar));
        View iconLayoutView = rootView.findViewById(R.id.icon_layout);
        // A tree without icon_layout leaves iconLayout null instead of a holder around null.
        this.iconLayout = iconLayoutView == null ? null : new IconLayout(iconLayoutView);
        this.emailRegisteredView = new EmailRegisteredView(rootView.findViewById(R.id.email_registered_view));
        // This id is spelled in camel case as it stands in R, unlike most ids here.
        this.btnSignUp = rootView.findViewById(R.id.btnSignUp);
        View policyLayoutView = rootView.findViewById(R.id.policy_layout);
        // As with the icon group, a missing policy_layout yields a null field. Callers must check
        // it before touching the consent box.
        this.policyLayout = policyLayoutView == null ? null : new PolicyLayout(policyLayoutView);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWelderexSignUpBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWelderexSignUpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The tree is inflated against the parent for its layout params but never attached by the
        // inflater itself.
        View root = inflater.inflate(R.layout.activity_welderex_sign_up, parent, false);
        // Attaches only when both the flag is set and a parent exists.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new ActivityWelderexSignUpBinding(root);
    }

    /** The views under titleBar. */
    public static final class TitleBar {
        @NonNull
        public final ImageView btnBack;
        @NonNull
        public final TextView tvTitle;

        /**
         * Searches only the title bar, so tv_title resolves within title_bar even if another group
         * uses the same id.
         */
        TitleBar(@NonNull View view) {
            this.btnBack = view.findViewById(R.id.btn_back);
            this.tvTitle = view.findViewById(R.id.tv_title);
        }
    }

    /** The views under iconLayout. */
    public static final class IconLayout {
        @Nullable
        public final ImageView ivIcon;

        IconLayout(@NonNull View view) {
            this.ivIcon = view.findViewById(R.id.iv_icon);
        }
    }

    /** The views under emailRegisteredView. */
    public static final class EmailRegisteredView {
        @NonNull
        public final EditText inputUserEmail;
        @NonNull
        public final ImageView ivClearEmail;
        @NonNull
        public final EditText inputUserPwd;
        @NonNull
        public final ImageView ivShowPwd;
        @NonNull
        public final EditText inputUserPwdConfirm;
        @NonNull
        public final ImageView ivShowPwdConfirm;

        /**
         * The six views are the e-mail, password and password-confirm fields, each with its icon.
         * All are looked up inside email_registered_view, whose ids mix snake and camel case.
         */
        EmailRegisteredView(@NonNull View view) {
            this.inputUserEmail = view.findViewById(R.id.input_user_email);
            this.ivClearEmail = view.findViewById(R.id.ivClearEmail);
            this.inputUserPwd = view.findViewById(R.id.input_user_pwd);
            this.ivShowPwd = view.findViewById(R.id.ivShowPwd);
            this.inputUserPwdConfirm = view.findViewById(R.id.input_user_pwd_confirm);
            this.ivShowPwdConfirm = view.findViewById(R.id.ivShowPwdConfirm);
        }
    }

    /** The views under policyLayout. */
    public static final class PolicyLayout {
        @Nullable
        public final CheckBox consentView;
        @Nullable
        public final TextView tvServiceAgreement;
        @Nullable
        public final TextView tvPrivacyPolicy;

        /**
         * Each of the three may be null when the policy group lacks that view.
         */
        PolicyLayout(@NonNull View view) {
            this.consentView = view.findViewById(R.id.consent_view);
            this.tvServiceAgreement = view.findViewById(R.id.tv_service_agreement);
            this.tvPrivacyPolicy = view.findViewById(R.id.tv_privacy_policy);
        }
    }
}
