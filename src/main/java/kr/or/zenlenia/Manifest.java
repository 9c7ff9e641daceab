/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package kr.or.zenlenia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kr.or.zenlenia.permission.C2D_MESSAGE";
    }
}
