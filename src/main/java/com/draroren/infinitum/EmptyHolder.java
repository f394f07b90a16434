/*
 * Declares a public class that has no fields, methods or constructors.
 */
package com.draroren.infinitum;

public class EmptyHolder {
}
