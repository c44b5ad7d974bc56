/*
 * Receives a broadcast carrying a "msg" string extra and posts it as a local notification titled
 * with the app's label. On Android O and later it first creates the "notice" channel and binds the
 * builder to that channel.
 */
package com.jaltador.google.pev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 本機推播：鬧鐘到時發出通知，內容為 PushNotice 的訊息
 */
public class NoticeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("notice", "notice", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("notice");
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(msg)
                .setAutoCancel(true);
        // The notification id comes from the text, so an equal message replaces the earlier
        // notification instead of adding another. A null message uses id 0.
        manager.notify(msg == null ? 0 : msg.hashCode(), builder.build());
    }
}
