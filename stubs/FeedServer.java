/************************************************************************
 * FeedServer: a small working replacement of the stock-information
 * server behind YY1LINK's code base, for the tests and the example.
 * It is not part of the applet. It answers the id lists of
 * stubs/tseid.txt and stubs/otcid.txt as P03 replies, and keeps a
 * session table for login (k6), heartbeat (k7) and logout (k8).
 * From the project's root: java -cp target/test-classes FeedServer [port]
 ***********************************************************************/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedServer {
    int tickQ[] = {5, 1, 5, 20, 20};	//台帳格式：本伺服器的設定
    Map<String, String> sessions = new HashMap<>();	//s（券商＋使用者）→ 金鑰；只由伺服器的單一執行緒存取
    SecureRandom random = new SecureRandom();

    //+++++++++++++++++++++++++++++++++
    // 在 127.0.0.1 的 port 上啟動（0 表示任一空閒的 port）。
    //+++++++++++++++++++++++++++++++++

    public static HttpServer start(int port) throws IOException {
        FeedServer fs = new FeedServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/f/", fs::handle);
        server.start();
        return server;
    }

    public static void main(String args[]) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("FeedServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    q.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        String s = q.getOrDefault("s", "");
        String p = q.getOrDefault("p", "");
        byte body[];
        switch (ex.getRequestURI().getPath()) {
            case "/f/p0.just":
                body = p03(s);
                break;
            case "/f/k6.just":
                // 已登入者被強制登出（代碼 1），下一次登入才會成功
                String key = "";
                int code = 1;
                if (sessions.remove(s) == null) {
                    key = String.format("%032x", new BigInteger(128, random));
                    sessions.put(s, key);
                    code = 0;
                }
                body = String.format("K6r  %3d%-44s", code, key).getBytes(StandardCharsets.ISO_8859_1);
                break;
            case "/f/k7.just":
                body = String.format("K7r  %3d", p.equals(sessions.get(s)) ? 0 : 5).getBytes(StandardCharsets.ISO_8859_1);
                break;
            case "/f/k8.just":
                sessions.remove(s, p);
                body = "K8r    0".getBytes(StandardCharsets.ISO_8859_1);
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    //+++++++++++++++++++++++++++++++++
    // P03：代號數、台帳格式，再依序列出每個代號（6 位元組，補空白）。
    // 沒有這份清單時回 RC=。
    //+++++++++++++++++++++++++++++++++

    byte[] p03(String s) throws IOException {
        if (!s.equals("tseid") && !s.equals("otcid"))
            return "RC=".getBytes(StandardCharsets.ISO_8859_1);
        List<String> ids = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", s + ".txt")))
            if (!line.trim().isEmpty())
                ids.add(line.trim());
        Collections.sort(ids);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeBytes("P03");
        d.writeShort(ids.size());
        d.writeShort(tickQ[0]);
        d.writeByte(tickQ[1]);
        d.writeShort(tickQ[2]);
        d.writeShort(tickQ[3]);
        d.writeShort(tickQ[4]);
        for (String id : ids)
            d.writeBytes(String.format("%-6s", id));
        return out.toByteArray();
    }
}
