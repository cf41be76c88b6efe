/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package tw.soltatra.trackerVair;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tw.soltatra.trackerVair.permission.C2D_MESSAGE";
    }
}
