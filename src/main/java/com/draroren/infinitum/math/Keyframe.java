/*
 * Four float components qx, qy, qz, qw and an int order, as public fields.
 */
package com.draroren.infinitum.math;

public class Keyframe {

    public float qx;
    public float qy;
    public float qz;
    public float qw;

    public int order;

}
