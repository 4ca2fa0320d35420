/*
 * Binds instance members that build and convert JSON-related CLR objects, so a JsonDataHandling
 * must be constructed before any of them can be called. Its factories create the CLR Dictionary,
 * List and DTO objects that APIHandling methods take as system.Object, and its readers turn JSON
 * strings into CLR objects, either untyped or typed by a CLR Type.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class JsonDataHandling extends system.Object {
    private static Type staticType;

    protected JsonDataHandling(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public JsonDataHandling() { super((INJEnv)null, (long)0); __ctorJsonDataHandling0(this); }

    @ClrMethod("()V")
    private static native void __ctorJsonDataHandling0(IClrProxy thiz);

    @ClrMethod("()[[[LSystem/Collections/Generic/Dictionary`2;")
    public native system.Object NewDictionary();

    @ClrMethod("()[[LSystem/Collections/Generic/List`1;")
    public native system.Object NewList();

    @ClrMethod("()LDataHandling/ManualInputField;")
    public native ManualInputField NewManualInputField();

    @ClrMethod("()LDataHandling/ManualInputDTO;")
    public native ManualInputDTO NewManualInputDTO();

    @ClrMethod("([LSystem/Object;)[[LSystem/Collections/Generic/List`1;")
    public native system.Object NewList(system.Object[] p0);

    @ClrMethod("(LSystem/String;)LSystem/Object;")
    public native system.Object ReadJsonData(String p0);

    @ClrMethod("(LSystem/String;LSystem/Object;)LSystem/Object;")
    public native system.Object ReadJsonData(String p0, system.Object p1);

    @ClrMethod("(LSystem/String;LSystem/Type;)LSystem/Object;")
    public native system.Object ReadJsonDataWithType(String p0, Type p1);

    @ClrMethod("(LSystem/String;LSystem/Type;)LSystem/Object;")
    public native system.Object ReadGenericJsonData(String p0, Type p1);

    @ClrMethod("(LSystem/Object;)LSystem/String;")
    public native String GetJsonString(system.Object p0);

    /**
     * The descriptor expects a Newtonsoft JObject, but the Java parameter is system.Object, so the
     * compiler cannot catch a wrong argument type.
     */
    @ClrMethod("(LNewtonsoft/Json/Linq/JObject;)[[[LSystem/Collections/Generic/Dictionary`2;")
    public native system.Object GetDictionary(system.Object p0);

    /**
     * Returns a System.Collections.ArrayList proxy as system.Object.
     */
    @ClrMethod("([[LSystem/Collections/Generic/List`1;)LSystem/Collections/ArrayList;")
    public native system.Object convertToStringList(system.Object p0);

    @ClrMethod("([[LSystem/Collections/Generic/List`1;LSystem/Object;)Z")
    public native boolean contains(system.Object p0, system.Object p1);

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
