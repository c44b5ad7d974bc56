/*
 * Shows SDK overlay windows above the game through WindowManager: a small button that is swapped
 * for a vertical menu when tapped, and a menu whose close entry swaps back. Both views live in
 * static fields, so create and remove calls from anywhere act on the same windows. Each remove
 * clears its field so that a later create can add a new view. Overlay windows of this type need
 * the draw-over-apps permission that PermissionFloatWindowUtils checks and requests.
 */
package com.lorravo.sdk.usersystem.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.util.ResourceUtil;

/**
 * 游戏上方的浮窗：小浮窗是一个按钮，点击后换成大浮窗（公告、个人信息、修改密码、粉丝页、关闭）
 */
public class FloatWindowManager {

    /**
     * Non-null while attached. createSmallWindow relies on this to avoid adding a second button.
     */
    private static View smallWindow;
    private static View bigWindow;

    private static WindowManager getWindowManager(Activity activity) {
        return (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private static void addWindow(Activity activity, View view) {
        // Uses TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before it.
        // FLAG_NOT_FOCUSABLE leaves key input going to the game.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // No x or y offset is set, so the window sits at the top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        getWindowManager(activity).addView(view, params);
    }

    private static Button newButton(Activity activity, String name, View.OnClickListener listener) {
        Button button = new Button(activity);
        // name is a string resource name, resolved to its id before it is set as the label.
        button.setText(ResourceUtil.getStringId(activity, name));
        button.setOnClickListener(listener);
        return button;
    }

    public static void createSmallWindow(final Activity activity) {
        // Repeated calls do not stack buttons while one is already shown.
        if (smallWindow != null) {
            return;
        }
        smallWindow = newButton(activity, "gameboss_float_small", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is removed first, so only the menu is on screen.
                removeSmallWindow(activity);
                createBigWindow(activity);
            }
        });
        addWindow(activity, smallWindow);
    }

    private static void createBigWindow(final Activity activity) {
        // The click handler dispatches on the index: 0 notice, 1 personal info, 2 password, 3 fans
        // page, 4 close. Reordering this array without the branches changes what each button does.
        final String[] entries = {"gameboss_notice", "gameboss_personal_info", "gameboss_update_password", "gameboss_fans_page", "gameboss_close"};
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < entries.length; i++) {
            // Copied into a final so that each listener captures its own index.
            final int entry = i;
            layout.addView(newButton(activity, entries[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GBSdkAPI api = GBSdkAPI.getInstance();
                    if (entry == 0) {
                        api.readNotice();
                    } else if (entry == 1) {
                        api.getPersonalInfo();
                    } else if (entry == 2) {
                        api.updatePassword();
                    } else if (entry == 3) {
                        // Opens fansUrl as it stands, which is still empty if getFansUrl has not
                        // answered.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GBHttpHelper.getInstance().fansUrl)));
                    } else {
                        // Close swaps the menu back to the small button.
                        removeBigWindow(activity);
                        createSmallWindow(activity);
                    }
                }
            }));
        }
        bigWindow = layout;
        addWindow(activity, bigWindow);
    }

    public static void removeSmallWindow(Activity activity) {
        if (smallWindow != null) {
            // The field is cleared after removal so that the matching create method can add the
            // window again.
            getWindowManager(activity).removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void removeBigWindow(Activity activity) {
        if (bigWindow != null) {
            getWindowManager(activity).removeView(bigWindow);
            bigWindow = null;
        }
    }
}
