/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API, written from the
 * game's callers (not from the maker's documents or code).
 * Keeps state: reads a plain layout from the bytes of the /actions library
 * entry: u16 little-endian action count N, then N u16 little-endian frame
 * counts. Frame counts are answered 65536 to a frame. Animates nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {

    private int[] frames;

    public ActionTable(byte[] data) {
        int n = u16(data, 0);
        frames = new int[n];
        for (int i = 0; i < n; i++) {
            frames[i] = u16(data, 2 + 2 * i);
        }
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    public int getNumActions() {
        return frames.length;
    }

    /* frames of action a, 65536 to a frame */
    public int getNumFrames(int a) {
        return frames[a] << 16;
    }
}
