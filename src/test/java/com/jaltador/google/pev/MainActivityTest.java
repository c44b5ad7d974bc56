/*
 * Checks MainActivity's own behaviour outside the account flow: the runtime permission request at
 * launch and the dialogs after a denial, the back-key exit dialog, local notices scheduled with
 * AlarmManager, and the MAC and IP string. Permission answers are fed in by calling the activity's
 * dispatchRequestPermissionsResult through reflection with a hand-built result intent. Robolectric
 * shadows of the package, alarm, notification and wifi managers let the tests set up and read
 * system state.
 */
package com.jaltador.google.pev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.lorravo.sdk.core.GBSdkAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.List;

public class MainActivityTest extends GameTestBase {

    /**
     * The three permissions the launch request holds, in the order denyPhoneState answers them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void launchAsksForPermissionsAndADenialAsksAgain() {
        // GameTestBase's setup already ran onCreate, so the last request is the launch one, with
        // code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);

        // Denied while the platform still shows its prompt: only the app's own dialog, whose OK asks again.
        GBSdkAPI.getInstance().mPermissionDialog = null;
        // With a rationale to show, only the app's "Attention" dialog appears, and its OK asks
        // again, which records a new request object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        denyPhoneState();
        AlertDialog attention = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attention", shadowOf(attention).getTitle());
        assertNull(GBSdkAPI.getInstance().mPermissionDialog);
        attention.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // "Don't ask again": the SDK's dialog names the permission and opens the app's settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], false);
        denyPhoneState();
        AlertDialog settings = GBSdkAPI.getInstance().mPermissionDialog;
        assertTrue(settings.isShowing());
        assertTrue(shadowOf(settings).getMessage().toString().startsWith("READ_PHONE_STATE"));
        // Cleared so the next started activity can only be the settings intent.
        shadowOf(activity).clearNextStartedActivities();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A caller's own request code comes back with the result.
        GBSdkAPI.getInstance().applySelfPermission(activity, PERMISSIONS, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** The platform's answer to the request: READ_PHONE_STATE denied, the others granted. */
    private void denyPhoneState() {
        // The names and results arrays pair by index: index 0 is denied and the others get 0,
        // which is PERMISSION_GRANTED.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        // dispatchRequestPermissionsResult is a non-public Activity method that turns these extras
        // into onRequestPermissionsResult; code 1 matches the launch request.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void launchWithEveryPermissionAsksNothing() {
        // With all three granted before creation, the launch requests nothing and shows no dialog.
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // This second activity is finished here, since GameTestBase closes only its own.
        granted.finish();
    }

    @Test
    public void backKeyOpensOneExitDialogPerPress() {
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Returning true shows the activity consumed the back press.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, press));
        // A repeat of the same press, repeat count 1, must not open a second dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(press, 0, 1));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出遊戲？", shadowOf(exit).getTitle());
        // The negative button only closes the dialog.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
    }

    @Test
    public void noticesAreScheduledReplacedCancelledAndPosted() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        // Scheduling id 11 again replaces its alarm, so three calls leave two alarms.
        activity.PushNotice(11, 60, "old");
        activity.PushNotice(11, 60, "msg");
        // Id 11 is scheduled once on the RTC clock 60 seconds ahead, and id 31 repeats on
        // ELAPSED_REALTIME every 5000 ms.
        activity.PushNotice(31, 5, "repeat");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The two alarms are told apart by type rather than by list position.
        ShadowAlarmManager.ScheduledAlarm once = scheduled.get(0).getType() == AlarmManager.RTC ? scheduled.get(0) : scheduled.get(1);
        ShadowAlarmManager.ScheduledAlarm repeating = scheduled.get(0) == once ? scheduled.get(1) : scheduled.get(0);
        // Integer division drops the few milliseconds between now and scheduling: a trigger at now
        // + 60003 ms gives 60.
        assertEquals(60, (once.getTriggerAtMs() - now) / 1000);
        assertEquals(AlarmManager.ELAPSED_REALTIME, repeating.getType());
        assertEquals(5000, repeating.getIntervalMs());

        // Firing the one-shot alarm posts a notification whose text is the replacing "msg", not
        // "old".
        alarms.fireAlarm(once);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("msg", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Cancelling by id must leave the other id's alarm in place.
        activity.CancelNotice(11);
        assertEquals(1, alarms.getScheduledAlarms().size());
        activity.CancelAllNotice();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void macAndIpFromTheWifiInfo() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // With no IP address set, the MAC is followed by the "|" separator and an empty part.
        assertEquals("aa:bb:cc:dd:ee:ff|", activity.QueryMacIpAddress());
        // 192 and 168 lie outside the signed byte range, hence the casts; the address comes back
        // in dotted form.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 20}));
        assertEquals("aa:bb:cc:dd:ee:ff|192.168.1.20", activity.QueryMacIpAddress());
    }
}
