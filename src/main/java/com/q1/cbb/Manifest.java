/*
 * Holds the C2D message permission name as a string constant.
 */
package com.q1.cbb;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.q1.cbb.permission.C2D_MESSAGE";
    }
}
