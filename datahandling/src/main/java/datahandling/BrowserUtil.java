/*
 * Binds two static CLR members and a constructor through jni4net, and records the CLR Type in
 * InitJNI when the bridge registers the class.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class BrowserUtil extends system.Object {
    private static Type staticType;

    protected BrowserUtil(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public BrowserUtil() { super((INJEnv)null, (long)0); __ctorBrowserUtil0(this); }

    @ClrMethod("()V")
    private static native void __ctorBrowserUtil0(IClrProxy thiz);

    @ClrMethod("([LSystem/String;)V")
    public static native void Main(String[] p0);

    /**
     * Takes one string and returns nothing, so any failure can only surface as an exception raised
     * through the bridge.
     */
    @ClrMethod("(LSystem/String;)V")
    public static native void ReadChromePrefs(String p0);

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
