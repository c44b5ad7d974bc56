package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine: a message to a scene's GameObject is printed and kept, as
 * "gameObject.method(message)", so that a run can read what the game would have received.
 */
public class UnityPlayer {

    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String call = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + call);
        messages.add(call);
    }
}
