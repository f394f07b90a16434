/*
 * Mutable three-component float vector, read and written in place by Transforms.
 */
package com.draroren.infinitum.math;

public class Vector3 {

    public float x;
    public float y;
    public float z;

}
