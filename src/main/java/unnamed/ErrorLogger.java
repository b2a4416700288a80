package unnamed;

import java.util.Vector;

/**
 * Keeps the events that scripts log ('0') and prints them when a script ends.
 */
public class ErrorLogger {
	static Vector events = new Vector();

	static void logEvent(int a, int b) {
		events.addElement(a + "," + b);
	}

	static void flush() {
		for (int i = 0; i < events.size(); i++) {
			System.out.println("event " + events.elementAt(i));
		}
		reset();
	}

	static void reset() {
		events.removeAllElements();
	}
}
