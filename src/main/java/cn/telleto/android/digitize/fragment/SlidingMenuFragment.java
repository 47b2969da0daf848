package cn.telleto.android.digitize.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.telleto.android.digitize.activity.MainActivity;
import cn.telleto.android.digitize.activity.SettingLessonNotifyActivity;
import cn.telleto.android.digitize.activity.SettingReviewNotifyActivity;
import cn.telleto.android.digitize.activity.SupportActivity;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.framework.api.WelderexAppAccountApi;
import com.welderex.framework.repo.db.pojo.AppAccountInfo;

/**
 * Content of the left sliding menu. Its header shows the logged-in account and opens the account
 * screens (the home hands an intent without extra_for_home on to them); its items open the
 * support page and the lesson and review reminder settings.
 */
public class SlidingMenuFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView userNameView;

    public static SlidingMenuFragment newInstance() {
        return new SlidingMenuFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sliding_menu, container, false);
        userNameView = view.findViewById(R.id.menu_user_name);
        userNameView.setOnClickListener(
                v -> startActivity(new Intent(getActivity(), MainActivity.class)));
        view.findViewById(R.id.menu_support).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), SupportActivity.class)));
        view.findViewById(R.id.menu_lesson_notify).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), SettingLessonNotifyActivity.class)));
        view.findViewById(R.id.menu_review_notify).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), SettingReviewNotifyActivity.class)));
        showAccount(WelderexAppAccountApi.Companion.getLoginUserInfo());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userNameView = null;
    }

    /**
     * Main thread. Shows the current account again; does nothing before the view exists.
     */
    public void updateView() {
        showAccount(WelderexAppAccountApi.Companion.getLoginUserInfo());
    }

    /**
     * May run on a worker thread: the account is read there and shown on the main thread.
     */
    public void reloadData() {
        final AppAccountInfo info = WelderexAppAccountApi.Companion.getLoginUserInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                showAccount(info);
            }
        });
    }

    /**
     * The nickname is preferred, then the user name, then the uid; without an account a login
     * hint is shown.
     */
    private void showAccount(AppAccountInfo info) {
        if (userNameView == null) {
            return;
        }
        String name = null;
        if (info != null) {
            name = !TextUtils.isEmpty(info.getNickname()) ? info.getNickname()
                    : !TextUtils.isEmpty(info.getUsername()) ? info.getUsername() : info.getUid();
        }
        if (TextUtils.isEmpty(name)) {
            userNameView.setText(R.string.menu_not_login);
        } else {
            userNameView.setText(name);
        }
    }
}
