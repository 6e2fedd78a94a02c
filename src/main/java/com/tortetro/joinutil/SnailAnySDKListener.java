package com.tortetro.joinutil;

/**
 * The game's listener for channel SDK events, kept by NxPlatform.platformInit.
 */
public interface SnailAnySDKListener {
}
