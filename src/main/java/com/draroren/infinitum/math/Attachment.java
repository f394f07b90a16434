/*
 * Plain holder for a position offset, a Matrix4 transform and a scale.
 */
package com.draroren.infinitum.math;

public class Attachment {

    public float offsetX;
    public float offsetY;
    public float offsetZ;

    public Matrix4 transform;
    public float scale;

}
