/*
 * Mutable triple of public floats, set by the constructor without checks.
 */
package com.velreren.qiyivrsdkcore;

public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
