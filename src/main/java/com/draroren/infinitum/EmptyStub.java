/*
 * An empty public class with only a no-argument constructor and no state.
 */
package com.draroren.infinitum;

public class EmptyStub
{
    public EmptyStub()
    {
    }
}
