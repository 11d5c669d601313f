/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API, written from the
 * game's callers (not from the maker's documents or code).
 * Real arithmetic: sin/cos with 4096 to a full turn, results scaled by 4096,
 * and an integer square root.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {

    /* sin of 0..1024 (a quarter turn), scaled by 4096 */
    private static final int[] QUARTER = new int[1025];

    static {
        for (int i = 0; i <= 1024; i++) {
            QUARTER[i] = (int) Math.round(Math.sin(i * Math.PI / 2048.0) * 4096.0);
        }
        QUARTER[0] = 0;
        QUARTER[1024] = 4096;
    }

    public static int sin(int a) {
        a &= 4095;
        if (a <= 1024) {
            return QUARTER[a];
        }
        if (a <= 2048) {
            return QUARTER[2048 - a];
        }
        if (a <= 3072) {
            return -QUARTER[a - 2048];
        }
        return -QUARTER[4096 - a];
    }

    public static int cos(int a) {
        return sin(a + 1024);
    }

    /* floor of the square root; 0 for values <= 0 */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int r = (int) Math.sqrt(n);
        while ((long) r * r > n) {
            r--;
        }
        while ((long) (r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }
}
