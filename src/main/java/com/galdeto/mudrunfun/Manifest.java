/*
 * Declares the app's cloud-to-device messaging permission name as a constant.
 */
package com.galdeto.mudrunfun;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galdeto.mudrunfun.permission.C2D_MESSAGE";
    }
}
