/*
 * Holds typed references to the views of the forgot-password layout, found once when the binding
 * is built. inflate creates the view tree and passes its root to the private constructor, which
 * assigns each field by id and wraps each sub-section in its own nested holder class. The holders
 * nest as the layout does, so the voice-code views are reached through
 * verifyAccountView.voiceCodeView. Fields are final, so the binding keeps pointing at the same
 * views for as long as it lives.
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
 * ViewBinding of layout activity_forget_password: the steps of resetting a forgotten password.
 */
public final class ActivityForgetPasswordBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TitleBar titleBar;
    @Nullable
    public final LogoView logoView;
    @NonNull
    public final VerifyAccountView verifyAccountView;
    @NonNull
    public final UpdatePwdView updatePwdView;
    @NonNull
    public final TextView tvCodeSentTip;
    @NonNull
    public final TextView tvNoCode;
    @NonNull
    public final Button btnConfirm;

    /**
     * Private, so bindings come only from inflate; each id below is searched under rootView, and
     * the section holders search again under their own view.
     */
    private ActivityForgetPasswordBinding(@NonNull View rootView) {
        this.rootView = rootView;
        // title_bar must exist in the layout: the holder calls findViewById on the found view, so
        // a missing section throws NullPointerException here.
        this.titleBar = new TitleBar(rootView.findViewById(R.id.title_bar));
        // logo_view is wrapped only when found, so a layout without it leaves logoView null
        // instead of failing in the LogoView constructor.
        View logoViewView = rootView.findViewById(R.id.logo_view);
        this.logoView = logoViewView == null ? null : new LogoView(logoViewView);
        this.verifyAccountView = new VerifyAccountView(rootView.findViewById(R.id.verify_account_view));
        this.updatePwdView = new UpdatePwdView(rootView.findViewById(R.id.update_pwd_view));
        this.tvCodeSentTip = rootView.findViewById(R.id.tv_code_sent_tip);
        this.tvNoCode = rootView.findViewById(R.id.tv_no_code);
        this.btnConfirm = rootView.findViewById(R.id.btn_confirm);
    }

    /**
     * The root is the inflated view itself, whether or not it was added to a parent.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityForgetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root gets no layout params from a container and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityForgetPasswordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the layout's own root; parent still supplies
        // the root's layout params, and the add below does the attaching.
        View root = inflater.inflate(R.layout.activity_forget_password, parent, false);
        // A null parent leaves the root detached even when attachToParent is true.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new ActivityForgetPasswordBinding(root);
    }

    /** The views under titleBar. */
    public static final class TitleBar {
        @NonNull
        public final ImageView ivBack;
        @NonNull
        public final TextView tvTitle;

        TitleBar(@NonNull View view) {
            this.ivBack = view.findViewById(R.id.iv_back);
            this.tvTitle = view.findViewById(R.id.tv_title);
        }
    }

    /** The views under logoView. */
    public static final class LogoView {
        /**
         * Nullable: ivLogo stays null when the logo section has no iv_logo.
         */
        @Nullable
        public final ImageView ivLogo;

        LogoView(@NonNull View view) {
            this.ivLogo = view.findViewById(R.id.iv_logo);
        }
    }

    /** The views under voiceCodeView. */
    public static final class VoiceCodeView {
        @NonNull
        public final TextView tvVoiceTip;
        @NonNull
        public final TextView tvVoiceCode;
        @NonNull
        public final TextView tvVoiceSent;
        @NonNull
        public final LinearLayout llVoiceCode;

        VoiceCodeView(@NonNull View view) {
            this.tvVoiceTip = view.findViewById(R.id.tv_voice_tip);
            this.tvVoiceCode = view.findViewById(R.id.tv_voice_code);
            this.tvVoiceSent = view.findViewById(R.id.tv_voice_sent);
            this.llVoiceCode = view.findViewById(R.id.ll_voice_code);
        }
    }

    /** The views under verifyAccountView. */
    public static final class VerifyAccountView {
        @NonNull
        public final EditText etAccount;
        @NonNull
        public final ImageView ivClear;
        @NonNull
        public final EditText etCode;
        @NonNull
        public final TextView tvGetCode;
        @NonNull
        public final VoiceCodeView voiceCodeView;
        @NonNull
        public final LinearLayout llVerifyAccount;

        VerifyAccountView(@NonNull View view) {
            this.etAccount = view.findViewById(R.id.et_account);
            this.ivClear = view.findViewById(R.id.iv_clear);
            this.etCode = view.findViewById(R.id.et_code);
            this.tvGetCode = view.findViewById(R.id.tv_get_code);
            // voice_code_view is searched under the verify-account section's view, not the root,
            // so the voice-code views belong to that section.
            this.voiceCodeView = new VoiceCodeView(view.findViewById(R.id.voice_code_view));
            this.llVerifyAccount = view.findViewById(R.id.ll_verify_account);
        }
    }

    /** The views under updatePwdView. */
    public static final class UpdatePwdView {
        @NonNull
        public final EditText etNewPwd;
        @NonNull
        public final ImageView ivShowNewPwd;
        @NonNull
        public final EditText etNewPwdConfirm;
        @NonNull
        public final ImageView ivShowNewPwdConfirm;
        @NonNull
        public final LinearLayout llUpdatePwd;

        UpdatePwdView(@NonNull View view) {
            this.etNewPwd = view.findViewById(R.id.et_new_pwd);
            this.ivShowNewPwd = view.findViewById(R.id.iv_show_new_pwd);
            this.etNewPwdConfirm = view.findViewById(R.id.et_new_pwd_confirm);
            this.ivShowNewPwdConfirm = view.findViewById(R.id.iv_show_new_pwd_confirm);
            this.llUpdatePwd = view.findViewById(R.id.ll_update_pwd);
        }
    }
}
