/*
 * Drives the account side of the SDK through MainActivity, as the game would, against the
 * in-process PlatformServer: init and its access token, login through the login screen, role
 * upload, logout, and the notice, personal-info and password screens. Each test starts from
 * GameTestBase's fresh activity with the SDK flags reset, but the static server keeps its
 * accounts, so each test here logs in under its own account name. Answers from the server are
 * awaited with waitFor, while checks that need no request only drain the main looper once.
 */
package com.jaltador.google.pev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.usersystem.GamebossLoginActivity;
import com.lorravo.sdk.util.ShareFileUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class AccountTest extends GameTestBase {

    @Test
    public void initTakesTheIssuedTokenAndARefusalKeepsIt() throws Exception {
        // fansUrl is set before init so the test can see init copy the server's value into
        // GBHttpHelper.
        server.fansUrl = "https://fans.example/page";
        init();
        String token = activity.accessToken;
        assertTrue(server.accessTokens.contains(token));
        assertEquals(server.fansUrl, GBHttpHelper.getInstance().fansUrl);

        final List<Result> results = new ArrayList<>();
        IGBCallback listener = new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                results.add(result);
            }

            @Override
            public void onError(Exception e) {
            }
        };
        GBSdkAPI.getInstance().registeredCallback(listener);
        // A second init with an empty id and secret must report code 1 to the registered callback
        // and keep the access token from the first init.
        GBSdkAPI.getInstance().init(activity, "", "", "PEV");
        waitFor(() -> !results.isEmpty());
        // Unregistering keeps this listener from catching later results.
        GBSdkAPI.getInstance().unregisteredCallback(listener);
        assertEquals(1, results.get(0).getCode());
        assertEquals(token, activity.accessToken);
    }

    @Test
    public void loginNeedsInitThenTheRightPassword() throws Exception {
        // Login before any init only shows the toast asserted below; idling the main looper lets
        // that toast post.
        activity.Login();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("網路連線失敗，請稍後再試", ShadowToast.getTextOfLatestToast());

        login("amy", "pw1");
        assertTrue(GBSdkAPI.getInstance().isLogin());
        // The server creates an account on its first login, so "pw1" becomes amy's password, and
        // Unity's first message is the login event carrying the user id the server assigned.
        assertTrue(UnityPlayer.messages.get(0).startsWith("LowerAPI.LoginEvent(" + server.userIds.get("amy") + "|type=LOGIN, code=0"));
        assertEquals("amy", ShareFileUtil.getValue(activity, ShareFileUtil.ACCOUNT));

        // Messages are cleared so the last check can prove that a failed login sends Unity
        // nothing.
        UnityPlayer.messages.clear();
        activity.Login();
        shadowOf(Looper.getMainLooper()).idle();
        Activity screen = startedScreen(GamebossLoginActivity.class);
        // An empty password is refused by the screen itself: the toast is checked right after the
        // click, with no wait.
        submit(screen, "amy", "");
        assertEquals("請輸入完整資料", ShadowToast.getTextOfLatestToast());
        // A wrong password goes to the server, which refuses with code 4; the screen shows that
        // message as a toast and stays open.
        submit(screen, "amy", "wrong");
        waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void roleInfoPushesTheServerIdAndNeedsBothValues() throws Exception {
        login("bob", "pw");
        // Each empty value gets its own toast, and only the third call, with both set, reaches the
        // server.
        activity.UploadRoleInfo("r1", "", "s9", "3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("角色名稱不能為空", ShadowToast.getTextOfLatestToast());
        activity.UploadRoleInfo("r1", "hero", "", "3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("伺服器 ID 不能為空", ShadowToast.getTextOfLatestToast());
        activity.UploadRoleInfo("r1", "hero", "s9", "3");
        // The server stores the server id against the account of the session token, here bob's.
        waitFor(() -> "s9".equals(server.serverIds.get("bob")));
    }

    @Test
    public void logoutClearsTheLogin() throws Exception {
        login("cat", "pw");
        activity.Logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GBSdkAPI.getInstance().isLogin());
        // Logout must also empty the saved token, which then reads back as an empty string.
        assertEquals("", ShareFileUtil.getValue(activity, ShareFileUtil.TOKEN));
        assertTrue(unityGot("LogoutEvent"));
    }

    @Test
    public void noticePersonalInfoAndPasswordScreens() throws Exception {
        login("dan", "old");
        server.notice = "maintenance at noon";
        // checkNewsRequest fetches the notice again; the wait ends once GBHttpHelper holds the new
        // text.
        GBHttpHelper.getInstance().checkNewsRequest();
        waitFor(() -> server.notice.equals(GBHttpHelper.getInstance().notice));
        // readNotice opens the login-screen activity with the notice as the first child of its
        // content view.
        GBSdkAPI.getInstance().readNotice();
        ViewGroup content = startedScreen(GamebossLoginActivity.class).findViewById(android.R.id.content);
        assertEquals(server.notice, ((TextView) content.getChildAt(0)).getText().toString());

        // Personal info arrives as an alert dialog whose message holds the account name and its
        // server-side user id.
        GBSdkAPI.getInstance().getPersonalInfo();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("dan\nID: " + server.userIds.get("dan")));

        // The password screen reuses the same two fields, old password first and new one second,
        // and finishes once the server accepts the change.
        GBSdkAPI.getInstance().updatePassword();
        Activity password = startedScreen(GamebossLoginActivity.class);
        submit(password, "old", "new");
        waitFor(password::isFinishing);
        assertEquals("new", server.passwords.get("dan"));
        // A login with the old password is then refused, which shows the change reached the
        // server.
        activity.Login();
        shadowOf(Looper.getMainLooper()).idle();
        submit(startedScreen(GamebossLoginActivity.class), "dan", "old");
        waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
    }
}
