package com.draroren.infinitum.math;

/**
 * One game object: its position, its orientation and its hit state. timer is -100 while the
 * body is alive or idle and counts down from 500 once it is destroyed. rotation starts null until
 * its owner assigns it.
 */
public class Body {

    public float x;
    public float y;
    public float z;
    public Matrix4 rotation;
    public Matrix4 secondaryRotation;
    public int timer;
    public boolean hit;
    public int health;
    public float explodeValue;
    public int counter;
    public float scale;
    public float mass;
    public float speed;
    public float phaseX;
    public float phaseY;
    public float phaseZ;
    public float azimuth;
    public float elevation;
    public int reloadTime;
    public int kind;
    public int state;

    /**
     * The heading, the third row of rotation, as a new vector.
     */
    public Vector3 getDirection() {
        Vector3 direction = new Vector3();
        direction.x = rotation.m20;
        direction.y = rotation.m21;
        direction.z = rotation.m22;
        return direction;
    }

    /**
     * Returns a new vector, so the caller may keep or change it.
     */
    public Vector3 getPosition() {
        Vector3 position = new Vector3();
        position.x = x;
        position.y = y;
        position.z = z;
        return position;
    }

}
