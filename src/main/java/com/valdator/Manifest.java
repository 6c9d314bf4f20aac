/*
 * Declares an empty nested permission class inside a Manifest class.
 */
package com.valdator;

public final class Manifest {
    public static final class permission {
    }
}
