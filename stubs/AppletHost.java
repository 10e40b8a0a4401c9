/************************************************************************
 * AppletHost: a short stand-in for the browser, for the example and the
 * tests. As the Java plug-in would, it creates YY1LINK, hands it this
 * AppletStub (code base and parameters from the arguments), shows it in
 * a 200x100 frame and calls init() and start(); as the page's JavaScript
 * would, it calls the applet's public methods, one input line each
 * ("method arg..."), and prints what they return. At the end of input
 * it calls stop() and destroy().
 * java --limit-modules java.desktop -cp target/classes:target/test-classes
 *      AppletHost http://127.0.0.1:8080/ BGCOLOR=ffcc00 'LOAD=alert(1)'
 ***********************************************************************/
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppletHost implements AppletStub {
    URL codeBase;
    Map<String, String> params;

    // 參數寫成 NAME=VALUE
    public AppletHost(URL codeBase, String... nameValues) {
        this.codeBase = codeBase;
        params = new HashMap<>();
        for (String nv : nameValues) {
            int eq = nv.indexOf('=');
            params.put(nv.substring(0, eq), nv.substring(eq + 1));
        }
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }

    public static void main(String args[]) throws Exception {
        YY1LINK applet = new YY1LINK();
        applet.setStub(new AppletHost(new URL(args[0]), Arrays.copyOfRange(args, 1, args.length)));
        applet.setPreferredSize(new Dimension(200, 100));
        Frame frame = new Frame("YY1LINK");
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();

        // 如網頁的 JavaScript：以名稱與字串參數呼叫 applet 的公開方法
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String w[] = line.trim().split("\\s+");
            Object a[] = Arrays.copyOfRange(w, 1, w.length);
            Method call = null;
            for (Method m : YY1LINK.class.getMethods())
                if (m.getName().equals(w[0]) && m.getParameterCount() == a.length)
                    call = m;
            if (call == null)
                System.out.println(w[0] + ": no such call");
            else
                System.out.println(w[0] + ": " + call.invoke(applet, a));
        }
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
    }
}
