/*
 * Binds static CLR members covering a preventScreenLock property, read-only lock-key states, key
 * sending, and the init and Close calls. Caps, Num and Scroll Lock have getters but no setters
 * here. SendKey takes an int key code, and every member is static, so all callers share the
 * CLR-side state.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class WindowsUtil extends system.Object {
    private static Type staticType;

    protected WindowsUtil(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public WindowsUtil() { super((INJEnv)null, (long)0); __ctorWindowsUtil0(this); }

    @ClrMethod("()V")
    private static native void __ctorWindowsUtil0(IClrProxy thiz);

    @ClrMethod("()Z")
    public static native boolean getPreventScreenLock();

    @ClrMethod("(Z)V")
    public static native void setPreventScreenLock(boolean p0);

    @ClrMethod("()Z")
    public static native boolean getCapsLock();

    @ClrMethod("()Z")
    public static native boolean getNumLock();

    @ClrMethod("()Z")
    public static native boolean getScrollLock();

    @ClrMethod("()V")
    public static native void init();

    /**
     * The key is passed as a CLR int; the code gives no named constants for its values.
     */
    @ClrMethod("(I)V")
    public static native void SendKey(int p0);

    @ClrMethod("()V")
    public static native void Close();

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
