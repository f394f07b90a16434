/*
 * Plain holder for a position offset and a Matrix4 named worldMatrix.
 */
package com.draroren.infinitum.math;

public class Pose {

    public float offsetX;
    public float offsetY;
    public float offsetZ;

    public Matrix4 worldMatrix;

}
