/*
 * Changes the screen resolution with ScreenResUtil, after loading its .NET assembly through
 * jni4net, using width and height taken from the first two arguments.
 */
import datahandling.ScreenResUtil;

public class ScreenRes {
	public static void main(final String[] args) throws Exception {
	    net.sf.jni4net.Bridge.init();
	    net.sf.jni4net.Bridge.LoadAndRegisterAssemblyFrom(new java.io.File(
	        "DataHandling.j4n.dll"));

	    // With fewer than two arguments, both values stay 0, which the usage text describes as
	    // auto-picking the maximum resolution.
	    int width = 0, height = 0;
		if(args.length >= 2) {
			// Non-numeric input throws NumberFormatException out of main; arguments past the
			// second are ignored.
			width = Integer.parseInt(args[0]);
			height = Integer.parseInt(args[1]);
			System.out.println("Changing the resolution to " + width + "x" +
				height);
		} else {
			System.out.println("Usage: java -cp .;DataHandling.j4n.jar;jni4net." +
				"j-0.8.8.0.jar ScreenRes <width> <height>");
			System.out.println("If width and height are not specified, the " +
				"maximum possible resolution is auto-picked.");
		}
		new ScreenResUtil().changeResolution(width, height);
	}
}
