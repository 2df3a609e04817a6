/*
 * Stand-in for Unity's player class, which the game provides at run time. It holds only the
 * member this library reads: the activity the game runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
