/*
 * Holds the app's custom maps-receive permission name as a string constant.
 */
package com.pelmebex.ldc;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.pelmebex.ldc.permission.MAPS_RECEIVE";
    }
}
