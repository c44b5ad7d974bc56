package com.jaltador.google.pev;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/**
 * The start: does Unity's part and no more. Launches MainActivity as the launcher would, calls
 * Init("1") and Login() as the game's C# does, and prints what Unity received and the screen
 * that opened. Run with: mvn -B test -Dtest=UnityHostExample
 */
public class UnityHostExample extends GameTestBase {

    @Test
    public void start() throws Exception {
        activity.Init("1");
        waitFor(() -> !activity.accessToken.isEmpty());
        activity.Login();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println("Unity received: " + com.unity3d.player.UnityPlayer.messages);
        System.out.println("Screen opened: " + shadowOf(activity).getNextStartedActivity());
    }
}
