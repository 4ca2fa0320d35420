/*
 * Proxies a CLR object whose action, data and field properties are reached through instance
 * getters and setters, so the values are held on the CLR object. The field property links it to a
 * ManualInputField, and JsonDataHandling.NewManualInputDTO can create one.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class ManualInputDTO extends system.Object {
    private static Type staticType;

    protected ManualInputDTO(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public ManualInputDTO() { super((INJEnv)null, (long)0); __ctorManualInputDTO0(this); }

    @ClrMethod("()V")
    private static native void __ctorManualInputDTO0(IClrProxy thiz);

    @ClrMethod("()LSystem/String;")
    public native String getaction();

    @ClrMethod("(LSystem/String;)V")
    public native void setaction(String p0);

    @ClrMethod("()LSystem/String;")
    public native String getdata();

    @ClrMethod("(LSystem/String;)V")
    public native void setdata(String p0);

    @ClrMethod("()LDataHandling/ManualInputField;")
    public native ManualInputField getfield();

    @ClrMethod("(LDataHandling/ManualInputField;)V")
    public native void setfield(ManualInputField p0);

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
