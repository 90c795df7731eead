/*
 * Constant holder for this package's C2D_MESSAGE permission name.
 */
package ktc.dairi.user;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ktc.dairi.user.permission.C2D_MESSAGE";
    }
}
