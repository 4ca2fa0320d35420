/*
 * Proxies a CLR object with string label and type properties and a possibleValues property that
 * holds a CLR List proxy. Values can be given one at a time as strings through AddPossibleValue,
 * or set as a whole List through setpossibleValues.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ManualInputField extends system.Object {
    private static Type staticType;

    protected ManualInputField(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public ManualInputField() { super((INJEnv)null, (long)0); __ctorManualInputField0(this); }

    @ClrMethod("()V")
    private static native void __ctorManualInputField0(IClrProxy thiz);

    @ClrMethod("()LSystem/String;")
    public native String getlabel();

    @ClrMethod("(LSystem/String;)V")
    public native void setlabel(String p0);

    @ClrMethod("()LSystem/String;")
    public native String gettype();

    @ClrMethod("(LSystem/String;)V")
    public native void settype(String p0);

    @ClrMethod("()[[LSystem/Collections/Generic/List`1;")
    public native system.Object getpossibleValues();

    @ClrMethod("([[LSystem/Collections/Generic/List`1;)V")
    public native void setpossibleValues(system.Object p0);

    @ClrMethod("(LSystem/String;)V")
    public native void AddPossibleValue(String p0);

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
