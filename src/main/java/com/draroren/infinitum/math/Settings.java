package com.draroren.infinitum.math;

/**
 * The fixed view SmokeRenderer2 starts from; transform starts null until assigned.
 */
public class Settings {

    public Matrix4 transform;
    public float minDistance;
    public float midDistance;
    public float maxDistance;

}
