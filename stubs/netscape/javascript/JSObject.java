/************************************************************************
 * Stand-in for the browser's JavaScript bridge, for the example and the
 * tests (no browser runs applets now): eval prints the script that the
 * page would run. The JDK's module jdk.jsobject hides this class-path
 * copy, so it is seen only where that module is left out
 * (--limit-modules, see README.md).
 ***********************************************************************/
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println("eval: " + script);
        return null;
    }
}
