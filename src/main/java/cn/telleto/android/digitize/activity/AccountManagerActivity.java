package cn.telleto.android.digitize.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.telleto.android.digitize.app.DigitizeApplication;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.framework.api.WelderexAppAccountApi;
import com.welderex.framework.repo.db.pojo.AppAccountInfo;

/**
 * 账号管理: shows the logged-in account, or a login entry when nobody is logged in. MainActivity
 * sends here, extras included, every new intent that is not meant for the home screen.
 */
public class AccountManagerActivity extends BaseActivity {
    private TextView userText;
    private Button loginButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_account_manager;
    }

    @Override
    public void initView() {
        setTitle(R.string.account_manager_title);
        userText = (TextView) findViewById(R.id.account_user_text);
        loginButton = (Button) findViewById(R.id.account_login_button);
        // A logged-in user opens the user center from the account's name.
        userText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DigitizeApplication.getInstance().openWelderexAccountModule(AccountManagerActivity.this);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DigitizeApplication.getInstance().openWelderexAccountModule(AccountManagerActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so the screen shows the account after a login or logout elsewhere.
        showAccount();
    }

    /**
     * The shown name is the nickname, else the user name, else the uid.
     */
    private void showAccount() {
        AppAccountInfo info = WelderexAppAccountApi.Companion.getLoginUserInfo();
        if (!WelderexAppAccountApi.Companion.isLogin(info)) {
            userText.setText(R.string.account_not_login);
            loginButton.setVisibility(View.VISIBLE);
            return;
        }
        String name = info.getNickname();
        if (TextUtils.isEmpty(name)) {
            name = info.getUsername();
        }
        if (TextUtils.isEmpty(name)) {
            name = info.getUid();
        }
        userText.setText(getString(R.string.account_current_user, name));
        loginButton.setVisibility(View.GONE);
    }
}
