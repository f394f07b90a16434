/*
 * Mutable joint state: three angles, a transform matrix created with the bone, and visible and
 * dirty flags.
 */
package com.draroren.infinitum.math;

public class Bone {

    public float angleX;
    public float angleY;
    public float angleZ;

    public Matrix4 transform = new Matrix4();

    public boolean visible;

    public boolean dirty;

    /**
     * Resets the bone's transform to the identity matrix
     */
    public void resetTransform() {

        // Writes the identity into the existing Matrix4 rather than replacing it, so every other
        // holder of the same reference sees the reset.
        transform.m00 = 1;
        transform.m01 = 0;
        transform.m02 = 0;
        transform.m03 = 0;
        transform.m10 = 0;
        transform.m11 = 1;
        transform.m12 = 0;
        transform.m13 = 0;
        transform.m20 = 0;
        transform.m21 = 0;
        transform.m22 = 1;
        transform.m23 = 0;
        transform.m30 = 0;
        transform.m31 = 0;
        transform.m32 = 0;
        transform.m33 = 1;

        // A reset always ends with dirty false, whatever it was before.
        dirty = false;

    }

}
