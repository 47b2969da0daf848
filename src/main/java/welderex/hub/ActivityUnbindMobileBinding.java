/*
 * Holds typed references to the views of the unbind-mobile layout, found once when the binding is
 * built. inflate creates the view tree and passes its root to the private constructor, which fills
 * backButton directly and wraps the icon, content and footer sections in nested holders.
 * VoiceGroup is built inside Content, so its views are reached through content.voiceGroup. Several
 * field names differ from their ids, so search by the id when changing the layout.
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
 * ViewBinding of layout activity_unbind_mobile: checking the bound mobile before it is changed.
 */
public final class ActivityUnbindMobileBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final ImageView backButton;
    @Nullable
    public final IconLayout iconLayout;
    @NonNull
    public final Content content;
    @NonNull
    public final Footer footer;

    private ActivityUnbindMobileBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.back_button);
        View iconLayoutView = rootView.findViewById(R.id.icon_layout);
        // icon_layout is wrapped only when found, so a layout without it leaves iconLayout null;
        // content and footer have no such check and must exist.
        this.iconLayout = iconLayoutView == null ? null : new IconLayout(iconLayoutView);
        this.content = new Content(rootView.findViewById(R.id.content));
        this.footer = new Footer(rootView.findViewById(R.id.footer));
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUnbindMobileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUnbindMobileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the layout's own root comes back; parent only supplies its
        // layout params, and attaching is done below when asked and parent is non-null.
        View root = inflater.inflate(R.layout.activity_unbind_mobile, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new ActivityUnbindMobileBinding(root);
    }

    /** The views under iconLayout. */
    public static final class IconLayout {
        /**
         * Nullable: iconImage stays null when the icon section has no icon_image.
         */
        @Nullable
        public final ImageView iconImage;

        IconLayout(@NonNull View view) {
            this.iconImage = view.findViewById(R.id.icon_image);
        }
    }

    /** The views under voiceGroup. */
    public static final class VoiceGroup {
        @NonNull
        public final TextView voiceTip;
        @NonNull
        public final TextView voiceLink;
        @NonNull
        public final TextView smsHint;
        @NonNull
        public final ImageView voiceButton;

        VoiceGroup(@NonNull View view) {
            this.voiceTip = view.findViewById(R.id.voice_tip);
            // voiceLink is looked up by id get_voice_code.
            this.voiceLink = view.findViewById(R.id.get_voice_code);
            this.smsHint = view.findViewById(R.id.sms_hint);
            this.voiceButton = view.findViewById(R.id.voice_button);
        }
    }

    /** The views under content. */
    public static final class Content {
        @NonNull
        public final EditText mobileEdit;
        @NonNull
        public final EditText codeEdit;
        @NonNull
        public final TextView sendCodeButton;
        @NonNull
        public final VoiceGroup voiceGroup;

        Content(@NonNull View view) {
            this.mobileEdit = view.findViewById(R.id.mobile_edit);
            this.codeEdit = view.findViewById(R.id.code_edit);
            // sendCodeButton is the view with id get_sms_code, a TextView rather than a Button.
            this.sendCodeButton = view.findViewById(R.id.get_sms_code);
            // voice_group is searched under the content view, not the root.
            this.voiceGroup = new VoiceGroup(view.findViewById(R.id.voice_group));
        }
    }

    /** The views under footer. */
    public static final class Footer {
        @NonNull
        public final Button submitButton;
        @NonNull
        public final Button closeButton;

        Footer(@NonNull View view) {
            // submitButton is the view with id confirm_unbind.
            this.submitButton = view.findViewById(R.id.confirm_unbind);
            this.closeButton = view.findViewById(R.id.close_button);
        }
    }
}
