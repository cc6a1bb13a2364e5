/*
 * Plain mutable holder for an enabled flag and two integers.
 */
package net.elrenor.gobrowserkiosklockdown.util;

public class Options {
    public boolean enabled;

    public int mode;

    public int level;
}
