/*
 * Tests the Facebook share flow and the floating game-centre overlay around MainActivity. Share
 * results are fed back by calling onActivityResult with a protocol result intent built from the
 * intent the share started, and the outcome is read from the SDK's log lines. Overlay windows are
 * read from Robolectric's window manager; whether they show depends on resume and pause, the
 * overlay permission, taps and the exit dialog. The last tests check the overlay-permission prompt
 * at init and that InMobi starts only with an account id.
 */
package com.jaltador.google.pev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.inmobi.sdk.InMobiSdk;
import com.lorravo.sdk.core.GBSdkAPI;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class ShareAndFloatTest extends GameTestBase {

    @Test
    public void shareResultsComeBackThroughOnActivityResult() throws Exception {
        // Before login, sharing fails at once: Unity hears FaceBookShared and the log holds code
        // -1.
        activity.FaceBookCenter();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityGot("FaceBookShared") && logged("type=SHARE, code=-1"));

        login("hal", "pw");
        controller.pause().resume();
        activity.FaceBookCenter();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The share is started for a result with request code 64207, and the same code has to be
        // passed back to onActivityResult.
        assertEquals(64207, started.requestCode);
        assertTrue(NativeProtocol.getMethodArgumentsFromIntent(started.intent).toString().contains("link=https://social.example/share-page/"));
        Bundle answer = new Bundle();
        answer.putString("postId", "p1");
        // Logs are cleared so the check below sees only this result's line.
        ShadowLog.clear();
        // A RESULT_OK answer whose bundle holds a postId logs code 0 with that post id.
        activity.onActivityResult(64207, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(started.intent, answer, null));
        assertTrue(logged("type=SHARE, code=0, message=分享成功, status=null, postId=p1"));

        activity.FaceBookCenter();
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel exception in the result intent logs code -1 with the cancel message.
        activity.onActivityResult(64207, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookOperationCanceledException()));
        assertTrue(logged("type=SHARE, code=-1, message=分享取消"));
    }

    private List<View> overlays() {
        // Robolectric's window manager keeps each view added to it, which is how the overlay
        // windows are found.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The overlay window whose first button (or which itself) reads text. */
    private Button overlay(String text) {
        for (View view : overlays()) {
            // A window is either a container whose first child is the button, or the button
            // itself.
            View button = view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view;
            if (button instanceof Button && ((Button) button).getText().toString().equals(text)) {
                return (Button) button;
            }
        }
        return null;
    }

    @Test
    public void floatViewFollowsResumePauseTapsAndTheExitDialog() throws Exception {
        login("ivy", "pw");
        // Without the overlay permission, resuming adds no floating button.
        controller.pause().resume();
        assertNull(overlay("GB"));

        ShadowSettings.setCanDrawOverlays(true);
        server.fansUrl = "https://fans.example/ivy";
        // init runs again with an id and secret, and the wait makes sure the new fans URL has
        // reached GBHttpHelper before the menu's last link button is tapped.
        GBSdkAPI.getInstance().init(activity, "id", "secret", "PEV");
        waitFor(() -> server.fansUrl.equals(com.lorravo.http.engine.GBHttpHelper.getInstance().fansUrl));
        controller.pause().resume();
        // Tapping the small button swaps it for the larger menu whose first button carries the
        // notice label.
        overlay("GB").performClick();
        assertNull(overlay("GB"));
        ViewGroup big = (ViewGroup) overlay("公告").getParent();
        // Buttons 0, 2 and 3 start activities: 0 and 2 the login screen with login_key "notice"
        // and "update_password", 3 a view of the fans URL; button 1 opens the personal-info
        // dialog, awaited after the loop.
        String[] opened = {"notice", null, "update_password"};
        for (int i = 0; i < 4; i++) {
            big.getChildAt(i).performClick();
            if (i != 1) {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(i == 3 ? "https://fans.example/ivy" : opened[i],
                        i == 3 ? intent.getDataString() : intent.getStringExtra("login_key"));
            }
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ivy"));
        // The fifth button closes the menu and brings the small button back.
        big.getChildAt(4).performClick();
        assertTrue(overlay("GB") != null && overlay("公告") == null);

        // The exit dialog from the back key hides the button, and its negative button restores it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(overlay("GB"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay("GB") != null);
        // Pausing removes every overlay button; the final resume lets GameTestBase's close pause
        // the activity again.
        controller.pause();
        assertTrue(overlays().stream().noneMatch(view -> view instanceof Button));
        controller.resume();
    }

    @Test
    public void initPromptsForTheOverlayPermissionOnlyWithoutIt() throws Exception {
        init();
        // Without the overlay permission, init prompts, and the positive button opens the
        // overlay-permission settings for this package.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請開啟懸浮窗權限，以使用遊戲中心", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:com.jaltador.google.pev", grant.getDataString());

        // Resetting forgets the earlier prompt, so the empty check covers only the second init.
        ShadowDialog.reset();
        ShadowSettings.setCanDrawOverlays(true);
        init();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void inMobiStartsOnlyWithAnAccountId() {
        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        // DEBUG level makes InMobi log its own init line, so an empty account id must leave that
        // tag silent.
        GBSdkAPI.getInstance().initWithInMobi(activity, "id", "secret", "PEV", "");
        assertTrue(ShadowLog.getLogsForTag("[InMobi]").isEmpty());
        GBSdkAPI.getInstance().initWithInMobi(activity, "id", "secret", "PEV", "acc");
        assertTrue(ShadowLog.getLogsForTag("[InMobi]").stream().anyMatch(log -> log.msg.endsWith("initialized with account id: acc")));
    }
}
