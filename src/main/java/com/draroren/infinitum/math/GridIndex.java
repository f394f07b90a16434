/*
 * Integer cell coordinates on three grid axes, with no behaviour.
 */
package com.draroren.infinitum.math;

public class GridIndex {

    public int gridX;
    public int gridY;
    public int gridZ;

}
