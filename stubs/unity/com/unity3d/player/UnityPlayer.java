// Stand-in for Unity's player (a host program, not rebuilt here): it prints each message that
// the picker sends to the game instead of delivering it.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
