/*
 * Three integer extents named width, height and depth, with no behaviour.
 */
package com.draroren.infinitum.math;

public class IntVec3 {

    public int width;
    public int height;
    public int depth;

}
