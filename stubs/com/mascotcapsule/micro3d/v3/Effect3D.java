/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API, written from the
 * game's callers (not from the maker's documents or code).
 * Keeps state: the light and the transparency switch. Does no shading.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    private Light light;
    private boolean transparency;

    public Effect3D() {
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public Light getLight() {
        return light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
