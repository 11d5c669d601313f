/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API, written from the
 * game's callers (not from the maker's documents or code).
 * Keeps state: the bitmap bytes it is given. Decodes nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {

    private byte[] data;
    private boolean forModel;

    public Texture(byte[] bmp, boolean forModel) {
        this.data = bmp;
        this.forModel = forModel;
    }

    public void dispose() {
        data = null;
    }
}
