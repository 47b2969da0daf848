/*
 * Holds the views of an inflated activity_welderex_bind_mobile tree as fields, each looked up
 * once. Both inflate overloads build the tree without attaching it, add it to the parent only on
 * request, then pass the root to the private constructor. The constructor wraps each view group in
 * a nested holder, and each holder searches only inside its own group's view. So an id that
 * appears in two groups resolves to the view inside that group. The icon group is the one
 * top-level group that may be absent, and its field is then null.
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
 * ViewBinding of layout activity_welderex_bind_mobile: binding a mobile to the account, or a third-party account to a mobile.
 */
public final class ActivityWelderexBindMobileBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final LayoutTitle layoutTitle;
    @Nullable
    public final LayoutIcon layoutIcon;
    @NonNull
    public final LayoutInput layoutInput;
    @NonNull
    public final Button btnConfirm;
    @NonNull
    public final LayoutPolicy layoutPolicy;

    /**
     * All lookups happen here, so each field is fixed for this inflation and does not follow later
     * changes to the tree.
     */
    private ActivityWelderexBindMobileBinding(@NonNull View rootView) {
        this.rootView = rootView;
        // The title, input and policy groups are wrapped without a null check, so the layout must
        // contain them; if one is missing, its holder's lookups throw NullPointerException.
        this.layoutTitle = new LayoutTitle(rootView.findViewById(R.id.layout_title));
        // findViewById returns null when the tree has no layout_icon. The field then stays null
        // rather than holding a holder that wraps null.
        View layoutIconView = rootView.findViewById(R.id.layout_icon);
        this.layoutIcon = layoutIconView == null ? null : new LayoutIcon(layoutIconView);
        this.layoutInput = new LayoutInput(rootView.findViewById(R.id.layout_input));
        this.btnConfirm = rootView.findViewById(R.id.btn_confirm);
        this.layoutPolicy = new LayoutPolicy(rootView.findViewById(R.id.layout_policy));
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWelderexBindMobileBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and no attach, so the root gets no layout params derived from a
        // parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWelderexBindMobileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent lets the inflater build layout params for the root, while attachment
        // is left to the addView below.
        View root = inflater.inflate(R.layout.activity_welderex_bind_mobile, parent, false);
        // A true flag with a null parent does not throw; the tree is just returned unattached.
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new ActivityWelderexBindMobileBinding(root);
    }

    /** The views under layoutTitle. */
    public static final class LayoutTitle {
        @NonNull
        public final ImageView ivBack;
        @NonNull
        public final TextView tvTitle;

        /**
         * Searches only the title group, so tv_title here is the one inside layout_title.
         */
        LayoutTitle(@NonNull View view) {
            this.ivBack = view.findViewById(R.id.iv_back);
            this.tvTitle = view.findViewById(R.id.tv_title);
        }
    }

    /** The views under layoutIcon. */
    public static final class LayoutIcon {
        @Nullable
        public final ImageView ivIcon;

        /**
         * The group may exist without an iv_icon, in which case this field is null.
         */
        LayoutIcon(@NonNull View view) {
            this.ivIcon = view.findViewById(R.id.iv_icon);
        }
    }

    /** The views under layoutVoice. */
    public static final class LayoutVoice {
        @NonNull
        public final TextView tvVoiceLabel;
        @NonNull
        public final TextView tvVoicePrompt;
        @NonNull
        public final TextView tvGetVoiceCode;
        @NonNull
        public final TextView tvVoiceSent;

        /**
         * This group is reached only through LayoutInput.layoutVoice, which looks it up inside the
         * input group.
         */
        LayoutVoice(@NonNull View view) {
            this.tvVoiceLabel = view.findViewById(R.id.tv_voice_label);
            this.tvVoicePrompt = view.findViewById(R.id.tv_voice_prompt);
            this.tvGetVoiceCode = view.findViewById(R.id.tv_get_voice_code);
            this.tvVoiceSent = view.findViewById(R.id.tv_voice_sent);
        }
    }

    /** The views under layoutInput. */
    public static final class LayoutInput {
        @NonNull
        public final EditText etPhone;
        @NonNull
        public final ImageView ivClearPhone;
        @NonNull
        public final EditText etCode;
        @NonNull
        public final TextView tvGetCode;
        @NonNull
        public final LayoutVoice layoutVoice;

        LayoutInput(@NonNull View view) {
            this.etPhone = view.findViewById(R.id.et_phone);
            this.ivClearPhone = view.findViewById(R.id.iv_clear_phone);
            this.etCode = view.findViewById(R.id.et_code);
            this.tvGetCode = view.findViewById(R.id.tv_get_code);
            // layout_voice is looked up within the input group and wrapped unchecked, so it must
            // sit inside layout_input.
            this.layoutVoice = new LayoutVoice(view.findViewById(R.id.layout_voice));
        }
    }

    /** The views under layoutPolicy. */
    public static final class LayoutPolicy {
        @NonNull
        public final CheckBox cbAgree;
        @NonNull
        public final TextView tvServicesAgreement;
        @NonNull
        public final TextView tvPrivacyPolicy;

        /**
         * The agreement checkbox and both link texts are looked up inside layout_policy only.
         */
        LayoutPolicy(@NonNull View view) {
            this.cbAgree = view.findViewById(R.id.cb_agree);
            this.tvServicesAgreement = view.findViewById(R.id.tv_services_agreement);
            this.tvPrivacyPolicy = view.findViewById(R.id.tv_privacy_policy);
        }
    }
}
