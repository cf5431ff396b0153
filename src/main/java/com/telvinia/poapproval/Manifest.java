package com.telvinia.poapproval;

/** Stores the push message permission constant of this app.
 *
 */
public final class Manifest {

    /**
     * Permissions declared by the app.
     */
    public static final class permission {
        /**
         * C2D Message.
         */
        public static final String C2D_MESSAGE = "com.telvinia.poapproval.push.permission.C2D_MESSAGE";
    }

}
