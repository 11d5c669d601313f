/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API, written from the
 * game's callers (not from the maker's documents or code).
 * Keeps state: the affine transform it is given (the object itself, not a
 * copy), the screen centre and the perspective values. Computes nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    private AffineTrans trans = new AffineTrans();
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;

    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public AffineTrans getAffineTrans() {
        return trans;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
