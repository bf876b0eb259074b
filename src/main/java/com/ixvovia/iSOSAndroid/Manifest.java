/*
 * Holds the package-scoped permission name as a compile-time constant.
 */
package com.ixvovia.iSOSAndroid;

public final class Manifest {
    public static final class permission {
        /**
         * Permission required to receive GCMMessages
         */
        public static final java.lang.String C2D_MESSAGE="com.ixvovia.iSOSAndroid.permission.C2D_MESSAGE";
    }
}
