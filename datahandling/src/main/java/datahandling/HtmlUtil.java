/*
 * Binds static CLR members that deal in native handles and on-screen drawing. IntPtr values cross
 * as Java long, so a handle from GetDesktopWindow can be passed to GetWindowDC or GetDC, and their
 * results can be passed to ReleaseDC. Drawing is controlled through an int property and four-int
 * rectangles.
 */
package datahandling;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class HtmlUtil extends system.Object {
    private static Type staticType;

    protected HtmlUtil(INJEnv __env, long __handle) { super(__env, __handle); }

    @ClrConstructor("()V")
    public HtmlUtil() { super((INJEnv)null, (long)0); __ctorHtmlUtil0(this); }

    @ClrMethod("()V")
    private static native void __ctorHtmlUtil0(IClrProxy thiz);

    @ClrMethod("()LSystem/IntPtr;")
    public static native long GetDesktopWindow();

    /**
     * The descriptor "(LSystem/IntPtr;)LSystem/IntPtr;" maps both the argument and the result to
     * long, so on the Java side these handles are plain numbers with no type checking.
     */
    @ClrMethod("(LSystem/IntPtr;)LSystem/IntPtr;")
    public static native long GetWindowDC(long p0);

    @ClrMethod("(LSystem/IntPtr;LSystem/IntPtr;)V")
    public static native void ReleaseDC(long p0, long p1);

    @ClrMethod("(LSystem/IntPtr;)LSystem/IntPtr;")
    public static native long GetDC(long p0);

    /**
     * This flag crosses as an int, not a boolean, so callers pass numeric values.
     */
    @ClrMethod("()I")
    public static native int getEnableDrawOnScreen();

    @ClrMethod("(I)V")
    public static native void setEnableDrawOnScreen(int p0);

    /**
     * The four ints go to the CLR method in order; they share a type, so the compiler cannot catch
     * two of them swapped.
     */
    @ClrMethod("(IIII)V")
    public static native void drawRectangle(int p0, int p1, int p2, int p3);

    @ClrMethod("()V")
    public static native void resetHighlights();

    @ClrMethod("()V")
    public static native void Close();

    public static Type typeof() { return staticType; }

    private static void InitJNI(INJEnv __env, Type __type) { staticType = __type; }
}
