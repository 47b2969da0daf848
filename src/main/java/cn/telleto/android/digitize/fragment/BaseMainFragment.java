package cn.telleto.android.digitize.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.telleto.android.digitize.enumeration.HomeButtonStatus;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Base of the home screens. The hosting activity implements OnMainActionListener and receives the
 * search, shortcut and menu actions. Each version supplies its layout; the views it contains are
 * wired by id, and ids a layout lacks are skipped.
 */
public abstract class BaseMainFragment extends Fragment {

    protected static final String ARG_MODE = "arg_mode";

    /** Hands the home mode ("kc" for the courses) to a new fragment. */
    protected static <T extends BaseMainFragment> T withMode(T fragment, String mode) {
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every action has an empty default, so a host implements only the ones it handles.
     */
    public interface OnMainActionListener {
        default void onSearchWord(String key) {
        }

        default void onHomeButtonClick(HomeButtonStatus status) {
        }

        default void onMenuToggleClick() {
        }

        default void onDictFeatureClick() {
        }

        default void onModeChanged(String mode) {
        }

        default void refreshDownloadBadge() {
        }

        default void onHomeButtonStatusChanged(HomeButtonStatus status) {
        }
    }

    protected OnMainActionListener listener;
    private EditText searchEdit;

    protected abstract int getLayoutId();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnMainActionListener) {
            listener = (OnMainActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindActions(view);
        // A home opened with a mode tells the host which one it shows.
        String mode = getMode();
        if (mode != null && listener != null) {
            listener.onModeChanged(mode);
        }
    }

    /**
     * The mode passed to newInstance, or null for the versions without one.
     */
    protected String getMode() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_MODE);
    }

    /**
     * An event of true means the home's data changed; the host then refreshes its download badge.
     */
    public void onEvent(Boolean isTure) {
        if (Boolean.TRUE.equals(isTure) && listener != null) {
            listener.refreshDownloadBadge();
        }
    }

    private void bindActions(View root) {
        View menuToggle = root.findViewById(R.id.main_menu_toggle);
        if (menuToggle != null) {
            menuToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuToggleClick();
                    }
                }
            });
        }

        searchEdit = root.findViewById(R.id.main_search_edit);
        if (searchEdit != null) {
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchInput();
                        return true;
                    }
                    return false;
                }
            });
        }
        View searchButton = root.findViewById(R.id.main_search_btn);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput();
                }
            });
        }

        bindHomeButton(root, R.id.main_voice_btn, HomeButtonStatus.VOICE);
        bindHomeButton(root, R.id.main_camera_btn, HomeButtonStatus.CAMERA);
        bindHomeButton(root, R.id.main_index_btn, HomeButtonStatus.INDEX);

        View dictFeature = root.findViewById(R.id.main_dict_feature);
        if (dictFeature != null) {
            dictFeature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDictFeatureClick();
                    }
                }
            });
        }
    }

    private void bindHomeButton(View root, int id, final HomeButtonStatus status) {
        View button = root.findViewById(id);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHomeButtonClick(status);
                }
            }
        });
    }

    /**
     * The typed text goes to the host trimmed; the host decides what an empty key does.
     */
    private void searchInput() {
        if (listener == null || searchEdit == null) {
            return;
        }
        listener.onSearchWord(searchEdit.getText().toString().trim());
    }
}
