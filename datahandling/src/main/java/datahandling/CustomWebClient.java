/*
 * Proxies a CLR class derived from MarshalByRefObject but binds only its constructor, so Java code
 * can create instances and pass them to CLR methods that accept an object, yet can call none of
 * its members directly.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.MarshalByRefObject;
import system.Type;

@ClrType
public class CustomWebClient extends MarshalByRefObject {
    private static Type staticType;

    protected CustomWebClient(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public CustomWebClient() { super((INJEnv)null, (long)0); __ctorCustomWebClient0(this); }

    @ClrMethod("()V")
    private static native void __ctorCustomWebClient0(IClrProxy thiz);

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
