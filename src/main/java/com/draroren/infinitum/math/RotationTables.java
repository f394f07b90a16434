/*
 * Static table of 3x3 row-major rotation matrices stored as flat nine-float arrays; it holds one
 * entry.
 */
package com.draroren.infinitum.math;

public class RotationTables {

    // 3x3 rotation matrix, row-major
    private static final float[] baseRotation = {
            -0.12035454f,
            0.071571365f,
            0.9901434f,
            0.010031526f,
            0.9974284f,
            -0.07087883f,
            -0.99267256f,
            0.0014011294f,
            -0.12076239f
    };
    /**
     * The entry is the baseRotation array itself, not a copy, so writes through rotationTables[0]
     * change baseRotation.
     */
    public static float[][] rotationTables = {
            baseRotation
    };

}
