/*
 * Shared setup for the Robolectric tests: one PlatformServer for the whole run, listening on the
 * port of the configured server URL, and a fresh MainActivity for each test. Before each launch it
 * resets GBHttpHelper's init and login flags and Unity's captured messages, and grants the network
 * permissions. The helpers let tests wait on server answers, read the SDK's log lines and Unity's
 * messages, open the screen MainActivity started last, fill and submit it, and run init and login
 * in order.
 */
package com.jaltador.google.pev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.util.ResourceUtil;
import com.lorravo.server.PlatformServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Starts the platform server stand-in once, and MainActivity as the launcher does for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    /**
     * Static, so the server's accounts, sessions and orders carry over across every test; it is
     * created only on the first launch, as the port can be bound only once.
     */
    static PlatformServer server;
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            // Uri.getPort gives -1 when the configured URL names no port.
            server = new PlatformServer(Uri.parse(app.getString(R.string.gameboss_server_url)).getPort());
        }
        GBHttpHelper.getInstance().isInit = false;
        GBHttpHelper.getInstance().isLogin = false;
        UnityPlayer.messages.clear();
        // Granted before setup so the activity sees both permissions from onCreate on.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drops whatever onCreate started, so startedScreen returns the screen a test opens, not
        // one from launch.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void close() {
        // Taking the activity through pause, stop and destroy runs its lifecycle teardown before
        // the next test builds a new one.
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the server's answers have arrived and done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep, about 3 seconds, each followed by draining the main
        // looper so callbacks posted from other threads run; the assert after the loop fails the
        // test on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether the SDK logged a line containing text. */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("soft17_CH_log").stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Matches "LowerAPI." plus the call name as a prefix, so "LoginEvent" matches any login
     * message whatever its arguments.
     */
    static boolean unityGot(String call) {
        for (String message : UnityPlayer.messages) {
            if (message.startsWith("LowerAPI." + call)) {
                return true;
            }
        }
        return false;
    }

    void init() throws InterruptedException {
        // A non-empty notice is set because the wait below also needs GBHttpHelper's notice to be
        // non-empty.
        server.notice = "notice";
        activity.Init("1");
        waitFor(() -> GBHttpHelper.getInstance().isInit && !GBHttpHelper.getInstance().notice.isEmpty());
    }

    /** The screen MainActivity started last, created from its intent. */
    <T extends Activity> T startedScreen(Class<T> type) {
        // getNextStartedActivity consumes the intent, so each call gives the next started screen
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Fills the SDK screen's two fields and presses its button. */
    static void submit(Activity screen, String first, String second) {
        ((EditText) screen.findViewById(ResourceUtil.getId(screen, "gameboss_first", "id"))).setText(first);
        ((EditText) screen.findViewById(ResourceUtil.getId(screen, "gameboss_second", "id"))).setText(second);
        // The fields are filled before the click so the screen reads both values when it submits.
        screen.findViewById(ResourceUtil.getId(screen, "gameboss_submit", "id")).performClick();
    }

    /** Init, then Login through the login screen. */
    void login(String account, String password) throws InterruptedException {
        init();
        activity.Login();
        shadowOf(Looper.getMainLooper()).idle();
        submit(startedScreen(com.lorravo.sdk.usersystem.GamebossLoginActivity.class), account, password);
        // Any login event counts, success or failure, so the caller checks the outcome itself.
        waitFor(() -> unityGot("LoginEvent"));
    }
}
