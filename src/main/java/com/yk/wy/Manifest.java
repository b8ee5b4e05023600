/*
 * Holds the JPUSH_MESSAGE permission name as a string constant.
 */
package com.yk.wy;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.yk.wy.permission.JPUSH_MESSAGE";
    }
}
