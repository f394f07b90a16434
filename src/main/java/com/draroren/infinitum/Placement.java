/*
 * Groups a position of three floats with a Matrix4 created per instance.
 */
package com.draroren.infinitum;

import com.draroren.infinitum.math.Matrix4;

public class Placement {
    float posX;
    float posY;
    float posZ;
    Matrix4 matrix=new Matrix4();
}
