/*
 * Holds the app's data synchronization permission name as a string constant.
 */
package com.galdador.c5music;

public final class Manifest {

    public static final class permission {
        public static final String DATA_SYNCHRONIZATION = "com.galdador.aop.permission.DATA_SYNCHRONIZATION";
    }
}
