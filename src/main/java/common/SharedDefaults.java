/*
 * Abstract base for Shared implementations, holding one shared NoOpCallback in NO_OP plus a
 * private Helper.
 */
package common;

import core.Helper;
import core.Shared;

public abstract class SharedDefaults implements Shared {
    public static final Callback NO_OP=new NoOpCallback();
    private static final Helper sharedHelper = new Helper();
}
