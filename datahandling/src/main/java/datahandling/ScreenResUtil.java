/*
 * Binds a constructor and two instance methods, so a ScreenResUtil must be constructed before
 * changeResolution or restore can be called. Both calls go to the same CLR object, and any state
 * between them lives there.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ScreenResUtil extends system.Object {
    private static Type staticType;

    protected ScreenResUtil(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public ScreenResUtil() { super((INJEnv)null, (long)0); __ctorScreenResUtil0(this); }

    @ClrMethod("()V")
    private static native void __ctorScreenResUtil0(IClrProxy thiz);

    @ClrMethod("(II)V")
    public native void changeResolution(int p0, int p1);

    @ClrMethod("()V")
    public native void restore();

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
