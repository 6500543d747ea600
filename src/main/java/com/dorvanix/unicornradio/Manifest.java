/*
 * Holds the permission name constant for cloud-to-device messages.
 */
package com.dorvanix.unicornradio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorvanix.dorvanix160.permission.C2D_MESSAGE";
    }
}
