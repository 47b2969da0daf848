/*
 * Inflates the school finder dialog layout and looks up its close and clear buttons, search box
 * and result list once, so callers reach them as fields. Both inflate overloads end in the
 * three-argument one, which inflates without attaching, adds the root to the parent only when
 * asked, and builds the binding from that root.
 */
package welderex.hub;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding of layout dialog_school_finder: the school search box and its result list.
 */
public final class DialogSchoolFinderBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final View btnClose;
    @NonNull
    public final View btnClear;
    @NonNull
    public final EditText etSearch;
    @NonNull
    public final RecyclerView rvSchools;

    /**
     * The lookups run only here, so each field keeps the view found when the layout was inflated.
     */
    private DialogSchoolFinderBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.btnClose = rootView.findViewById(R.id.btn_close);
        this.btnClear = rootView.findViewById(R.id.btn_clear);
        this.etSearch = rootView.findViewById(R.id.et_search);
        this.rvSchools = rootView.findViewById(R.id.rv_schools);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSchoolFinderBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSchoolFinderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false still lets the parent supply layout params, and the root is
        // added by hand below, because inflating with attach true would return the parent rather
        // than the layout root.
        View root = inflater.inflate(R.layout.dialog_school_finder, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return new DialogSchoolFinderBinding(root);
    }
}
