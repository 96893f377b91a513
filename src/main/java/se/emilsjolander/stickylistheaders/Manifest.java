/*
 * Holds one custom permission name as a string constant.
 */
package se.emilsjolander.stickylistheaders;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalvelin.permission.C2D_MESSAGE";
    }
}
