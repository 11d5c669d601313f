/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API, written from the
 * game's callers (not from the maker's documents or code).
 * Keeps state: the model bytes, the texture and the last posture it is
 * given. Parses and animates nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {

    private byte[] data;
    private Texture texture;
    private ActionTable actionTable;
    private int action;
    private int frame;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
        this.actionTable = actionTable;
        this.action = action;
        this.frame = frame;
    }

    public void dispose() {
        data = null;
        texture = null;
        actionTable = null;
    }
}
