/*
 * Holds the custom message permission name as a constant.
 */
package com.syrerel.mia.spg;

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE="com.syrerel.mia.spg.permission.MESSAGE";
    }
}
