/*
 * Loads a .NET assembly through the jni4net bridge and runs a console loop between
 * WindowsUtil.init and WindowsUtil.Close until the user types quit or standard input ends.
 */
import datahandling.WindowsUtil;

import java.util.NoSuchElementException;
import java.util.Scanner;

public class NoScreenLock {
	public static void main(final String[] args) throws Exception {
	    net.sf.jni4net.Bridge.init();
	    // The bridge and assembly must be ready before any datahandling class is used; the
	    // relative path resolves against the working directory.
	    net.sf.jni4net.Bridge.LoadAndRegisterAssemblyFrom(new java.io.File(
	        "DataHandling.j4n.dll"));

		System.out.println("Type quit to quit this program.");
		WindowsUtil.init();
		final Scanner s = new Scanner(System.in);
		for(;;) {
			try {
				String line = s.nextLine();
				System.out.printf("User input was: %s%n", line);
				if("quit".equalsIgnoreCase(line.trim())) {
					break;
				}
			} catch (IllegalStateException | NoSuchElementException e) {
				System.out.println("System.in was closed; exiting");
				break;
			}
		}
		WindowsUtil.Close();
	}
}
