/************************************************************************
 * YY1LINK 的測試：每個工作一個，經由 AppletHost 的 AppletStub 對
 * FeedServer 執行；其後是對一個回覆指定位元組的小伺服器測試規則。
 ***********************************************************************/
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class YY1LINKTest {
    List<YY1LINK> applets = new ArrayList<>();
    List<HttpServer> servers = new ArrayList<>();
    List<String> asked = new ArrayList<>();	//小伺服器被請求的路徑
    String feed;

    @Rule
    public Timeout timeout = Timeout.seconds(30);	//重試不止時失敗，不會卡住

    @Before
    public void startFeed() throws Exception {
        // FeedServer.start(0) takes any free port, and base records the server so stopAll stops
        // it; every test that logs in shares this one session table.
        feed = base(FeedServer.start(0));
    }

    @After
    public void stopAll() {
        // Applets stop before the servers because stop() ends the login session, as stopLogsOut
        // checks, while the server is still up.
        for (YY1LINK a : applets)
            a.stop();
        for (HttpServer s : servers)
            s.stop(0);
    }

    // 伺服器在測試後停止；回傳它的網址，作為 applet 的 code base
    String base(HttpServer server) {
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * setStub has to come before init, since the applet's getParameter and getCodeBase go through
     * the stub; each applet is kept for stopAll.
     */
    YY1LINK applet(String base, String... params) throws Exception {
        YY1LINK a = new YY1LINK();
        a.setStub(new AppletHost(new URL(base), params));
        applets.add(a);
        a.init();
        a.start();
        return a;
    }

    /**
     * Polls at most 50 times, 100 ms apart, so about 5 s; on timeout it just returns and the
     * caller's assertion fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    /**
     * Status 1 is left once the login reply is handled; the resulting status is returned unchecked
     * for the caller to assert.
     */
    YY1LINK loggedIn(String user) throws Exception {
        YY1LINK a = applet(feed);
        a.askLogin("9A00", user);
        waitFor(() -> a.getStatus() != 1);
        return a;
    }

    // 小伺服器：p0 與 k6 各依序回覆指定的內容，最後一個一再重複；
    // '|' 之後的位元組只算進長度，不送出（回覆被截斷）
    String given(String p0[], String k6[]) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Every other path under /f/, k7 and k8 included, is answered from k6.
            String r[] = path.equals("/f/p0.just") ? p0 : k6;
            // n counts earlier requests for the same path, so the first gets r[0]; Math.min
            // repeats the last, e.g. with three replies the fourth request (n=3) gets r[2].
            int n = (int) asked.stream().filter(path::equals).count();
            asked.add(path);
            String reply = r[Math.min(n, r.length - 1)];
            // ISO_8859_1 turns each char into one byte, so \0 and \1 go out as such; for "P03|abc"
            // the header says 6 bytes but only the 3 before '|' are written.
            byte body[] = reply.replace("|", "").getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body, 0, reply.contains("|") ? reply.indexOf('|') : body.length);
            ex.close();
        });
        server.start();
        return base(server);
    }

    @Test
    public void initLoadsBothListsForIdChk() throws Exception {
        YY1LINK a = applet(feed);
        // Padding spaces around a listed id still count as found.
        assertEquals(1, a.idChk(" 00632r "));
        assertEquals(1, a.idChk("3105"));	//上櫃代號，不在 4 到 8 開頭：第二次搜尋
        assertEquals(0, a.idChk("9999"));
    }

    @Test
    public void askLoginLogsInOnceAUser() throws Exception {
        YY1LINK a = loggedIn("A123");
        assertEquals(2, a.getStatus());
        assertEquals("A123", a.getUserID());
        assertEquals("9A00", a.getBrokerID());
        // The same user logging in again gets FeedServer's code 1, shown as status 9, and
        // FeedServer drops the first session.
        assertEquals(9, loggedIn("A123").getStatus());
    }

    @Test
    public void heartbeatKeepsSessionAndNoticesForcedLogout() throws Exception {
        YY1LINK a = loggedIn("A123");
        // Zeroing countdown and waiting for it to rise again runs one heartbeat round without
        // waiting out its interval.
        a.countdown = 0;
        waitFor(() -> a.countdown > 0);
        assertEquals(2, a.getStatus());
        assertTrue(a.countdown > 0);

        // This second login removes a's session, so a's next k7 gets code 5 and a turns to status
        // 7.
        loggedIn("A123");
        a.countdown = 0;
        waitFor(() -> a.getStatus() == 7);
        assertEquals(7, a.getStatus());
    }

    @Test
    public void askLogoutDropsTheSession() throws Exception {
        YY1LINK a = loggedIn("A123");
        a.askLogout();
        assertEquals(0, a.getStatus());
        // After logout FeedServer has no session for A123, so a new login succeeds (2) rather than
        // giving 9.
        assertEquals(2, loggedIn("A123").getStatus());
    }

    @Test
    public void stopLogsOut() throws Exception {
        YY1LINK a = loggedIn("A123");
        a.stop();
        assertEquals(0, a.getStatus());
        assertEquals(2, loggedIn("A123").getStatus());
    }

    @Test
    public void paintFillsWithBgcolor() throws Exception {
        for (YY1LINK a : new YY1LINK[] {applet(feed, "BGCOLOR=ffcc00"), applet(feed)}) {
            a.setSize(20, 10);
            BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
            a.paint(img.getGraphics());
            // getRGB includes alpha, so the mask keeps only RGB; the bottom-right pixel shows the
            // whole 20x10 area was filled, with 0xe1ebf4 where BGCOLOR is not given.
            assertEquals(a.getParameter("BGCOLOR") == null ? 0xe1ebf4 : 0xffcc00, img.getRGB(19, 9) & 0xffffff);
        }
    }

    @Test
    public void initEvalsLoad() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            applet(feed, "LOAD=loaded()");
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("eval: loaded()"));
    }

    @Test
    public void p0RetriesATruncatedReplyOrAnUnexpectedHeadButNotRc() throws Exception {
        // A 20-byte reply: "P03", count 1 as two bytes, 9 zero bytes of tick format (2+1+2+2+2)
        // and "2330" padded to 6.
        String p03 = "P03\0\1" + "\0\0\0\0\0\0\0\0\0" + "2330  ";
        // p0 gets, in turn, a truncated reply, a wrong head, the full reply, then "RC=" for the
        // second list; k6 is never asked.
        YY1LINK a = applet(given(new String[] {"P03|" + p03.substring(3), "XYZ", p03, "RC="}, null));
        assertEquals(4, asked.size());	//上市三次，上櫃一次
        assertEquals(1, a.idChk("2330"));
        // "RC=" is not retried, so the second list stays empty.
        assertEquals(0, a.otcId.length);
    }

    @Test
    public void loginCodesGiveTheirStatus() throws Exception {
        // 44 spaces, the width FeedServer pads its key to.
        String key = String.format("%44s", "");
        YY1LINK a = applet(given(new String[] {"RC="},
                new String[] {"K6r    4" + key, "K6r    7" + key, "K6r    3" + key}));
        // k6 codes 4, 7 and 3 come back in order and show as statuses 4, 8 and 5.
        for (int st : new int[] {4, 8, 5}) {
            a.askLogin("9A00", "A123");
            waitFor(() -> a.getStatus() != 1);
            assertEquals(st, a.getStatus());
        }
    }
}
