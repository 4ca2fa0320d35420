/*
 * Proxies a CLR value type whose constructors are protected, so instances reach Java only when the
 * bridge wraps a handle.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.INJEnv;

import system.Type;
import system.ValueType;

@ClrType
public class Pointl extends ValueType {
    private static Type staticType;

    protected Pointl(INJEnv __env, long __handle) { super(__env, __handle); }

    protected Pointl() { super((INJEnv)null, (long)0); }

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
