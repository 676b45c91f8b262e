package com.norsafen.nettuneup.utils;

/**
 * Held by SplashActivity; it has no members yet.
 */
public class LocationService {
}
