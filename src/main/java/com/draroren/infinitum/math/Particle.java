/*
 * Per-particle data: position, a matrix, a velocity vector, mass and group index.
 */
package com.draroren.infinitum.math;

public class Particle {

    public float posX;
    public float posY;
    public float posZ;
    public Matrix4 matrix;
    public Vector3 velocity;
    public float mass;
    public int groupIndex;

}
