/*
 * Chooses its screen from the login_key extra. For "notice" it shows the stored notice text in a
 * plain TextView. Otherwise it inflates the layout named gameboss_ plus the key and wires two text
 * fields and a submit button. Submit rejects empty input with a toast, sends a login for the
 * "login" key, and for any other key sends a password change using the fields as old and new
 * password. The server helpers close this activity themselves once the server accepts.
 */
package com.lorravo.sdk.usersystem;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.util.CustomerToast;
import com.lorravo.sdk.util.ResourceUtil;

/**
 * SDK 帐号界面，按 login_key 显示：login 登录、notice 运营公告、update_password 修改密码
 */
public class GamebossLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String key = getIntent().getStringExtra("login_key");
        if ("notice".equals(key)) {
            TextView noticeView = new TextView(this);
            // Shows whatever checkNewsRequest last stored, which is empty if it has not answered
            // yet.
            noticeView.setText(GBHttpHelper.getInstance().notice);
            setContentView(noticeView);
            return;
        }
        // gameboss_login：帐号、密码；gameboss_update_password：旧密码、新密码
        setContentView(ResourceUtil.getId(this, "gameboss_" + key, "layout"));
        final EditText first = findViewById(ResourceUtil.getId(this, "gameboss_first", "id"));
        final EditText second = findViewById(ResourceUtil.getId(this, "gameboss_second", "id"));
        findViewById(ResourceUtil.getId(this, "gameboss_submit", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstText = first.getText().toString();
                String secondText = second.getText().toString();
                if (TextUtils.isEmpty(firstText) || TextUtils.isEmpty(secondText)) {
                    CustomerToast.showToast(GamebossLoginActivity.this, ResourceUtil.getStringId(GamebossLoginActivity.this, "gameboss_input_empty"));
                } else if ("login".equals(key)) {
                    GBHttpHelper.getInstance().loginRequest(GamebossLoginActivity.this, firstText, secondText);
                } else {
                    GBHttpHelper.getInstance().updatePasswordRequest(GamebossLoginActivity.this, firstText, secondText);
                }
            }
        });
    }
}
