/*
 * Exposes a set of static .NET members to Java through jni4net: each native method is bound by the
 * bridge to the CLR member described by its @ClrMethod descriptor. Strings, ints and booleans
 * cross as Java types, while CLR generic lists and dictionaries cross as opaque system.Object
 * proxies. The get/set pairs are static, so their values live in static state on the CLR side and
 * every Java caller sees the same values. The bridge must call InitJNI to register the type before
 * any native member can be called.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class APIHandling extends system.Object {
    /**
     * CLR Type of the wrapped class, stored by InitJNI; it stays null until the bridge registers
     * this type, so typeof() returns null before then.
     */
    private static Type staticType;

    /**
     * Wraps an existing CLR object that the handle identifies; the bridge uses it when a CLR call
     * hands back an instance, and it never creates a new CLR object.
     */
    protected APIHandling(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public APIHandling() { super((INJEnv)null, (long)0); __ctorAPIHandling0(this); }

    @ClrMethod("()V")
    private static native void __ctorAPIHandling0(IClrProxy thiz);

    @ClrMethod("()LSystem/String;")
    public static native String getTestRunExecutionId();

    @ClrMethod("(LSystem/String;)V")
    public static native void setTestRunExecutionId(String p0);

    @ClrMethod("()LSystem/String;")
    public static native String getAgentURL();

    @ClrMethod("(LSystem/String;)V")
    public static native void setAgentURL(String p0);

    /**
     * The timeout crosses as a CLR int (descriptor I), so it is limited to the Java int range.
     */
    @ClrMethod("()I")
    public static native int getWebTimeout();

    @ClrMethod("(I)V")
    public static native void setWebTimeout(int p0);

    @ClrMethod("(LSystem/Object;)V")
    public static native void InitUFTCallBack(system.Object p0);

    @ClrMethod("(LSystem/String;)V")
    public static native void logMessage(String p0);

    /**
     * Java names are case-sensitive, so this two-argument GetAgentURL is a separate method from
     * the property getter getAgentURL.
     */
    @ClrMethod("(LSystem/String;Z)LSystem/String;")
    public static native String GetAgentURL(String p0, boolean p1);

    @ClrMethod("()LSystem/String;")
    public static native String endRun();

    @ClrMethod("()LSystem/String;")
    public static native String continueDebugMode();

    @ClrMethod("()LSystem/String;")
    public static native String GetTestData();

    @ClrMethod("()LSystem/String;")
    public static native String ActionAfterValidation();

    @ClrMethod("(LSystem/String;)LSystem/String;")
    public static native String GetExpressionValue(String p0);

    /**
     * All ten parameters are Strings matched to the CLR parameters by position, so the compiler
     * cannot catch two arguments passed in the wrong order.
     */
    @ClrMethod("(LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;)LSystem/String;")
    public static native String SendTestResults(String p0, String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9);

    /**
     * The second parameter is typed System.Object, so any CLR proxy fits there; the other nine are
     * Strings matched by position.
     */
    @ClrMethod("(LSystem/String;LSystem/Object;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;)LSystem/String;")
    public static native String ValidationActual(String p0, system.Object p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9);

    /**
     * Generic CLR collections have no Java type here, so the dictionary is passed as
     * system.Object; it can come from JsonDataHandling.NewDictionary or from another CLR call.
     */
    @ClrMethod("([[[LSystem/Collections/Generic/Dictionary`2;)LSystem/String;")
    public static native String UpdateVariableValue(system.Object p0);

    /**
     * This overload differs from the next one only in its third parameter, a List proxy instead of
     * a String. A literal null third argument therefore matches both overloads and fails to
     * compile unless it is cast.
     */
    @ClrMethod("(LSystem/String;LSystem/String;[[LSystem/Collections/Generic/List`1;)[[[LSystem/Collections/Generic/Dictionary`2;")
    public static native system.Object GetTranslation(String p0, String p1, system.Object p2);

    @ClrMethod("(LSystem/String;LSystem/String;LSystem/String;)[[[LSystem/Collections/Generic/Dictionary`2;")
    public static native system.Object GetTranslation(String p0, String p1, String p2);

    @ClrMethod("(LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;)LSystem/String;")
    public static native String monitorDownload(String p0, String p1, String p2, String p3, String p4, String p5);

    @ClrMethod("()V")
    public static native void resetWatches();

    @ClrMethod("()LSystem/String;")
    public static native String getLastWatchAction();

    @ClrMethod("(LSystem/String;LSystem/String;)LSystem/String;")
    public static native String watch(String p0, String p1);

    @ClrMethod("()LSystem/String;")
    public static native String restoreWatch();

    @ClrMethod("(LSystem/String;LSystem/String;)LSystem/String;")
    public static native String addToWatch(String p0, String p1);

    @ClrMethod("(LSystem/String;)[[[LSystem/Collections/Generic/Dictionary`2;")
    public static native system.Object getAgentProperties(String p0);

    @ClrMethod("(LSystem/String;LSystem/String;LSystem/String;LSystem/String;LSystem/String;)LSystem/String;")
    public static native String evaluateCondition(String p0, String p1, String p2, String p3, String p4);

    @ClrMethod("([[LSystem/Collections/Generic/List`1;)LSystem/String;")
    public static native String getUploadFiles(system.Object p0);

    /**
     * Takes two CLR List proxies and returns a Dictionary proxy, each typed as system.Object, so
     * the compiler does not check their element types.
     */
    @ClrMethod("(LSystem/String;[[LSystem/Collections/Generic/List`1;[[LSystem/Collections/Generic/List`1;Z)[[[LSystem/Collections/Generic/Dictionary`2;")
    public static native system.Object performStandardValidations(String p0, system.Object p1, system.Object p2, boolean p3);

    @ClrMethod("(LSystem/String;LSystem/String;)LSystem/String;")
    public static native String takeScreenshot(String p0, String p1);

    /**
     * The third argument must be a CLR List proxy, for example one from JsonDataHandling.NewList.
     */
    @ClrMethod("(LSystem/String;LSystem/String;[[LSystem/Collections/Generic/List`1;)LSystem/String;")
    public static native String blockUntilManualInput(String p0, String p1, system.Object p2);

    /**
     * The result is a CLR Dictionary proxy returned as system.Object.
     */
    @ClrMethod("()[[[LSystem/Collections/Generic/Dictionary`2;")
    public static native system.Object checkIfManualInputRequired();

    /**
     * Returns the Type recorded by InitJNI, or null if registration has not happened yet.
     */
    public static Type typeof() { return staticType; }

    /**
     * The bridge reaches this private method during registration; it only stores the Type and
     * ignores the environment.
     */
    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
