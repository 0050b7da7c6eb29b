/*
 * Permission name MainActivity requires from senders of its home broadcasts.
 */
package com.mellatra.lawyer.law;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.mellatra.lawyer.law.permission.MIPUSH_RECEIVE";
    }
}
