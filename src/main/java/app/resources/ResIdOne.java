/*
 * Holds one raw integer resource identifier as a compile-time constant.
 */
package app.resources;

public final class ResIdOne {

    public static final int resId = 2130968897;
}
