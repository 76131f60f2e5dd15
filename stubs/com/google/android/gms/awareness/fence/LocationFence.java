/*
 * Fences built here only describe themselves, as AwarenessFence.toString shows; unlike the real
 * API, nothing senses location.
 */
package com.google.android.gms.awareness.fence;

/** Stand-in for LocationFence of the Awareness API (see AwarenessFence). */
public final class LocationFence {
    private LocationFence() {
    }

    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new AwarenessFence("location-entering", latitude, longitude, radius);
    }

    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new AwarenessFence("location-exiting", latitude, longitude, radius);
    }
}
