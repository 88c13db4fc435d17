/*
 * Holds one raw integer resource identifier as a compile-time constant.
 */
package app.resources;

public final class ResIdThree {

    public static final int resId = 2131493007;
}
