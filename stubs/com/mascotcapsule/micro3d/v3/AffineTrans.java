/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 API, written from the
 * game's callers (not from the maker's documents or code).
 * Real arithmetic: a 3x4 affine matrix in public int fields, 4096 = 1.0
 * (m00..m22 rotation part, m03 m13 m23 translation). A new one is identity.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /* this = this * b */
    public void mul(AffineTrans b) {
        long a00 = m00, a01 = m01, a02 = m02;
        long a10 = m10, a11 = m11, a12 = m12;
        long a20 = m20, a21 = m21, a22 = m22;

        int r00 = (int) ((a00 * b.m00 + a01 * b.m10 + a02 * b.m20) >> 12);
        int r01 = (int) ((a00 * b.m01 + a01 * b.m11 + a02 * b.m21) >> 12);
        int r02 = (int) ((a00 * b.m02 + a01 * b.m12 + a02 * b.m22) >> 12);
        int r03 = (int) ((a00 * b.m03 + a01 * b.m13 + a02 * b.m23) >> 12) + m03;

        int r10 = (int) ((a10 * b.m00 + a11 * b.m10 + a12 * b.m20) >> 12);
        int r11 = (int) ((a10 * b.m01 + a11 * b.m11 + a12 * b.m21) >> 12);
        int r12 = (int) ((a10 * b.m02 + a11 * b.m12 + a12 * b.m22) >> 12);
        int r13 = (int) ((a10 * b.m03 + a11 * b.m13 + a12 * b.m23) >> 12) + m13;

        int r20 = (int) ((a20 * b.m00 + a21 * b.m10 + a22 * b.m20) >> 12);
        int r21 = (int) ((a20 * b.m01 + a21 * b.m11 + a22 * b.m21) >> 12);
        int r22 = (int) ((a20 * b.m02 + a21 * b.m12 + a22 * b.m22) >> 12);
        int r23 = (int) ((a20 * b.m03 + a21 * b.m13 + a22 * b.m23) >> 12) + m23;

        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /* rotation about x; translation left as is */
    public void rotationX(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        m00 = 4096; m01 = 0; m02 = 0;
        m10 = 0;    m11 = c; m12 = -s;
        m20 = 0;    m21 = s; m22 = c;
    }

    /* rotation about y; translation left as is */
    public void rotationY(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        m00 = c;  m01 = 0;    m02 = s;
        m10 = 0;  m11 = 4096; m12 = 0;
        m20 = -s; m21 = 0;    m22 = c;
    }

    /* rotation about z; translation left as is */
    public void rotationZ(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        m00 = c; m01 = -s; m02 = 0;
        m10 = s; m11 = c;  m12 = 0;
        m20 = 0; m21 = 0;  m22 = 4096;
    }
}
