/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine, the host that loads this
 * plug-in, can't be had here). Only the members that the plug-in calls, plus the list of sent
 * messages for whoever plays Unity's part to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	// Set by the Unity side before any plug-in call.
	public static Activity currentActivity;

	// Each message as "gameObject method text", in the order sent.
	public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

	// Unity calls the method on the game object; here the message is printed, as Unity's console would, and kept.
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		String line = gameObject + " " + method + " " + message;
		System.out.println("UnitySendMessage: " + line);
		sentMessages.add(line);
	}
}
