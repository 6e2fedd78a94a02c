/*
 * One shared instance passes each event name and its arguments unchanged to JNILib.onJavaEvent;
 * callers go through getInstance().invoke.
 */
package com.pelverel.libapplicationkit;

import com.pelverel.jni.JNILib;

/**
 * Hands Java events to the game engine.
 */
public class AndroidJavaBridge {

	private static final AndroidJavaBridge INSTANCE = new AndroidJavaBridge();

	public static AndroidJavaBridge getInstance() {
		return INSTANCE;
	}

	public void invoke(String type, Object... args) {
		JNILib.onJavaEvent(type, args);
	}
}
