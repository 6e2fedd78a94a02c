/*
 * Process-wide settings written by configure. Before configure, isDebugMode gives false and
 * getGameId gives null. getGameId throws ClassCastException when the stored id is not of the
 * requested type.
 */
package com.tortetro.anysdklib.util;

/**
 * The settings that the program loading a channel hands to it before init.
 */
public final class AnySDKUtil {
    private static boolean debugMode;
    private static Object gameId;

    private AnySDKUtil() {
    }

    public static void configure(boolean debug, Object game) {
        debugMode = debug;
        gameId = game;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static <T> T getGameId(Class<T> type) {
        return type.cast(gameId);
    }
}
