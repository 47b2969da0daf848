/*
 * Looks up the user center layout's views once, when the binding is built, and keeps them as
 * fields, so the screen's code reaches each profile row and entry without repeated lookups. The
 * titleLayout include gets its own nested holder, whose two views are searched only inside that
 * subtree. There is no public bind method here: an instance comes only from inflate, and each call
 * builds a fresh view tree and a new binding over it. The root returned by getRoot is the one
 * inflated, attached to the parent only when the caller asks for it.
 */
package welderex.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding of layout welderex_user_center: the user center's profile rows and entries.
 */
public final class WelderexUserCenterBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TitleLayout titleLayout;
    @NonNull
    public final View avatarLayout;
    @NonNull
    public final ImageView avatarIv;
    @NonNull
    public final TextView nicknameTv;
    @NonNull
    public final View editLayout;
    @NonNull
    public final TextView genderTv;
    @NonNull
    public final TextView ageTv;
    @NonNull
    public final View extraInfoLayout;
    @NonNull
    public final View districtLayout;
    @NonNull
    public final TextView addressTv;
    @NonNull
    public final View addrLayout;
    @NonNull
    public final TextView schoolTv;
    @NonNull
    public final View educationLayout;
    @NonNull
    public final TextView educationTv;
    @NonNull
    public final TextView gradeTv;
    @NonNull
    public final ImageView gradeIv;
    @NonNull
    public final View myTheme;
    @NonNull
    public final View myCollection;
    @NonNull
    public final View leadClubLayout;
    @NonNull
    public final View myInterests;
    @NonNull
    public final View welderexMall;
    @NonNull
    public final View userServiceTv;
    @NonNull
    public final View privacyTv;
    @NonNull
    public final View studentPrivacy;
    @NonNull
    public final View cancelAccount;

    private WelderexUserCenterBinding(@NonNull View rootView) {
        this.rootView = rootView;
        // The include's root is found first and its children are looked up within it, so tvTitle
        // and ivBack resolve inside the title bar. If the layout has no titleLayout view, the
        // nested lookup throws a NullPointerException while the binding is built.
        this.titleLayout = new TitleLayout(rootView.findViewById(R.id.titleLayout));
        // Fields typed View take any widget; the TextView and ImageView fields need matching
        // widget types in the layout, or the assignment throws a ClassCastException here.
        this.avatarLayout = rootView.findViewById(R.id.avatarLayout);
        this.avatarIv = rootView.findViewById(R.id.avatarIv);
        this.nicknameTv = rootView.findViewById(R.id.nicknameTv);
        this.editLayout = rootView.findViewById(R.id.editLayout);
        this.genderTv = rootView.findViewById(R.id.genderTv);
        this.ageTv = rootView.findViewById(R.id.ageTv);
        this.extraInfoLayout = rootView.findViewById(R.id.extraInfoLayout);
        this.districtLayout = rootView.findViewById(R.id.districtLayout);
        this.addressTv = rootView.findViewById(R.id.addressTv);
        this.addrLayout = rootView.findViewById(R.id.addrLayout);
        this.schoolTv = rootView.findViewById(R.id.schoolTv);
        this.educationLayout = rootView.findViewById(R.id.educationLayout);
        this.educationTv = rootView.findViewById(R.id.educationTv);
        this.gradeTv = rootView.findViewById(R.id.gradeTv);
        this.gradeIv = rootView.findViewById(R.id.gradeIv);
        this.myTheme = rootView.findViewById(R.id.myTheme);
        this.myCollection = rootView.findViewById(R.id.myCollection);
        this.leadClubLayout = rootView.findViewById(R.id.leadClubLayout);
        this.myInterests = rootView.findViewById(R.id.myInterests);
        this.welderexMall = rootView.findViewById(R.id.welderexMall);
        this.userServiceTv = rootView.findViewById(R.id.userServiceTv);
        this.privacyTv = rootView.findViewById(R.id.privacyTv);
        this.studentPrivacy = rootView.findViewById(R.id.studentPrivacy);
        this.cancelAccount = rootView.findViewById(R.id.cancelAccount);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static WelderexUserCenterBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root gets no layout params from one and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WelderexUserCenterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attach false so the root still takes its layout params from
        // it; attaching, when asked for, is done by hand below.
        View root = inflater.inflate(R.layout.welderex_user_center, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        // The binding is built directly rather than through a bind method, so each inflate pairs a
        // new binding with a new view tree.
        return new WelderexUserCenterBinding(root);
    }

    /** The views under titleLayout. */
    public static final class TitleLayout {
        @NonNull
        public final TextView tvTitle;
        @NonNull
        public final ImageView ivBack;

        /**
         * Package-private, so only the enclosing binding creates it, from the view found under
         * R.id.titleLayout.
         */
        TitleLayout(@NonNull View view) {
            this.tvTitle = view.findViewById(R.id.tvTitle);
            this.ivBack = view.findViewById(R.id.ivBack);
        }
    }
}
