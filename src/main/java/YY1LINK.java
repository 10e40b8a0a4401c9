/*
 * An applet that keeps a stock-information session alive with its host server and lets page
 * scripts check listed and over-the-counter stock codes. On init it fetches both code lists over
 * HTTP relative to the applet's code base, retrying each until it gets a usable reply, then
 * evaluates the LOAD parameter as JavaScript. start launches a background thread that advances the
 * login state held in logSt once per second. askLogin sets state 1, the thread then calls login,
 * and states 2, 5 and 8 count seconds down before sending a heartbeat or another login. Every
 * network call sets rtExc to 1 on failure, and callers loop with a random pause until it is 0.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import netscape.javascript.JSObject;

/************************************************************************
 * 上市、上櫃連線程式
 * Purpose: 股票線上資訊系統連線程式
 * Library : Applet
 *
 ***********************************************************************/
public class YY1LINK extends Applet implements Runnable {
    /**
     * Counts seconds until chkLog sends the next heartbeat or login. It drops by one per pass of
     * run, which sleeps about a second, and the action fires once it goes below zero, so a value
     * of 600 fires after 601 passes, about ten minutes.
     */
    int countdown;
    /**
     * Beyond the values getStatus describes, the code also sets 5 (retrying login), 6 (heartbeat
     * code 3), 7 (forced logout), 8 (demo login) and 9 (already logged in). Only 1, 2, 5 and 8
     * make chkLog do anything.
     */
    int logSt = 0; //系統是否已連線

    //登入參數
    String sCookieKey = "";
    /**
     * Joined directly with sUID to form the s= query value of every k request.
     */
    String sBrokerID = "";
    String sUID = "";
    String sUPW = "";


    Color BGColor;
    /**
     * parseK and parseP0 reset it to 0 on a usable reply. The retry loops and chkExc read it right
     * after each call.
     */
    int rtExc = 0;				//上次網路存取結果，1 表示失敗

    /**
     * run keeps looping only while this field still refers to its own thread, so clearing it is
     * how stop ends the loop.
     */
    Thread runner = null;
    String tseId[];			//上市代號
    String otcId[];			//上櫃代號
    /**
     * Both parseP0 calls pass this same array, so the OTC reply overwrites the values the TSE
     * reply stored.
     */
    int tickQ[] = new int[5];			//台帳格式
    //(1)扣打筆數
    //(2)扣押資訊長度
    //(3)排列數
    //(4)成交資訊長度
    //(5)試撮資訊長度

    //+++++++++++++++++++++++++++++++++
    // 請求登入，實際的登入由背景執行緒進行。
    //+++++++++++++++++++++++++++++++++

    public int askLogin(String broker, String userId) {
        sUID = userId;
        sBrokerID = broker;
        // Only records the request. The background thread sees state 1 on its next pass and logs
        // in, so callers poll getStatus for the outcome. The return value is always 0.
        logSt = 1;
        return 0;
    }
    //+++++++++++++++++++++++++++++++++
    // 索取狀態，0=尚未登入，1=正在請求登入，
    // 2=已經登入，3=其他狀態，4=沒有網路。
    //+++++++++++++++++++++++++++++++++

    public int getStatus() {
        return logSt;
    }
    //+++++++++++++++++++++++++++++++++
    // 索取使用者識別碼。
    //+++++++++++++++++++++++++++++++++

    public String getUserID() {
        return sUID;
    }
    //+++++++++++++++++++++++++++++++++
    // 索取證券商識別碼。
    //+++++++++++++++++++++++++++++++++

    public String getBrokerID() {
        return sBrokerID;
    }

    //+++++++++++++++++++++++++++++++++
    // 檢查證券代號是否存在，存在回傳 1，否則回傳 0。
    //+++++++++++++++++++++++++++++++++
    public int idChk(String id) {
        int p;
        // The code is trimmed and upper-cased first, so " 2330" and "2330" match the same entry.
        p = idPos(id.trim().toUpperCase());
        if (p == -1)
            return 0;
        else
            return 1;
    }




    /*********************************************************************
    /	請求接收持股資料封包
    /	p0：collect stock's data
    /	rtExc : smart value of executing command
    /			0 : success job
    /			1 : fail comport lost or some exception
    /		int tickQ
    /		(1)扣打筆數
    /		(2)扣押資訊長度
    /		(3)排列數
    /		(4)成交資訊長度
    /		(5)試撮資訊長度
    /
    /	return string : stock no
     *********************************************************************/
    private String[] parseP0(String targetUrl, int tickQ[]) {
        // Returns null when the body is shorter than its declared length. It returns an empty
        // array on an RC= reply or an unknown head, and whatever ids holds if an exception is
        // thrown. Callers decide whether to retry only from rtExc.
        String ids[] = null;

        byte st_all[] = null;
        InputStream feedStream = null;

        try {

            URL feedPage = new URL(getCodeBase(), targetUrl);

            // Get pipe..
            URLConnection feedPipe;
            feedPipe = feedPage.openConnection();

            // Prohibit caching behavior
            feedPipe.setUseCaches(false);

            // Wire in and start reading parse buffer
            feedStream = feedPipe.getInputStream();
            int contentLen = feedPipe.getContentLength();

            // The buffer is sized from Content-Length. If the server sends no length,
            // getContentLength gives -1, the allocation throws, and the catch sets rtExc to 1.
            st_all = new byte[contentLen];
            int bufPtr = 0;
            int thisRead = 0;
            byte tempBuf[] = new byte[8192];

            // 依檔案長度讀入 buffer 內
            while (-1 != (thisRead = feedStream.read(tempBuf))) {
                // 防止 thisRead 會大於 contentLen 的值
                if (bufPtr + thisRead > contentLen)
                    break;
                else
                    System.arraycopy(tempBuf, 0, st_all, bufPtr, thisRead);
                bufPtr += thisRead;
            }
            feedStream.close();

            if (bufPtr != contentLen) {
                rtExc = 1;	//回覆不完整，重試
                return null;
            }

            String oldStyle = "<P03>";
            if (oldStyle.compareTo("") == 0) {
                // 舊格式處理（已停用）
                ids = new String[0];
                return ids;
            } else {
                // new style, using MyReader

                MyReader mr = new MyReader();
                mr.setBuffer(st_all);

                // "RC=" means the server reported an error or no data: the result is an empty list
                // with rtExc 0, so the caller stops retrying. "P03" carries the list. Any other
                // head gives an empty list with rtExc 1, so the caller tries again.
                String head = mr.getChar(3);
                if (head.compareTo("RC=") == 0) {
                    // error, ex : fail or no data
                    ids = new String[0];
                    feedStream.close();
                    rtExc = 0;
                    return ids;
                } else if (head.compareTo("P03") == 0) {
                    // every thing ok!
                    int count = mr.getShort();

                    // After the entry count come five header values for tickQ, then count
                    // six-character codes, each trimmed. idPos binary-searches these arrays, so
                    // its lookups depend on the codes arriving in ascending order.
                    ids = new String[count];
                    tickQ[0] = mr.getShort(); //扣抵
                    tickQ[1] = mr.getByte(); //格式
                    tickQ[2] = mr.getShort(); //排隊長度
                    tickQ[3] = mr.getShort(); //成交長度
                    tickQ[4] = mr.getShort(); //試撮長度

                    for (int loop = 0; loop < count; loop++) {
                        ids[loop] = "";
                        ids[loop] = mr.getChar(6);
                        ids[loop] = ids[loop].trim();
                    }
                    feedStream.close();
                    rtExc = 0;
                    return ids;
                } else {
                    feedStream.close();
                    ids = new String[0];
                    rtExc = 1;
                    return ids;
                }
            }

        } catch (Exception ex) {
            // Exit quietly
            rtExc = 1;
            try {
                if (feedStream != null)
                    feedStream.close();	//失敗時也關閉連線
            } catch (Exception w) {
            }
        }
        return ids;
    }




    //+++++++++++++++++++++++++++++++++
    // 請求登出。
    //+++++++++++++++++++++++++++++++++

    public int askLogout() {
        // Blocks the caller until a logout request gets a usable reply, because logout keeps
        // retrying on network failure.
        return logout();
    }


    public void stop() {
        // Clearing runner makes run exit after its current sleep. An active session (state 2 or 8)
        // is logged out synchronously on the calling thread.
        if (runner != null) {
            // 急停
            runner = null;
            if (logSt == 2 || logSt == 8)
                logout();
        }
    }

    //+++++++++++++++++++++++++++++++++
    // 登入，回傳伺服器傳回的代碼，
    // 失敗時會重試直到網路存取成功。
    //+++++++++++++++++++++++++++++++++

    private int login() {
        //          +++++++++++++++++++++++++++++++++
        //          // 0 : success job
        //          // 1 : fail comport lost or some exception
        //          +++++++++++++++++++++++++++++++++
        int code;
        do {
            // The loop repeats, pausing up to two seconds each time, until the server gives a
            // usable reply. The switch then maps the code to a state. For example, code 0 gives
            // state 2 with countdown 600, so the first heartbeat goes out after about ten minutes.
            // Code 3 falls to the default: state 5 with countdown 5, so login is tried again after
            // about six passes.
            code = parseK(6, "/f/k6.just?s=" + sBrokerID + sUID);
            chkExc();
        } while (rtExc == 1);

        switch (code) {
            case 0:
                // 登入成功
                logSt = 2;	// 2=已經登入
                countdown = 10 * 60;	// 約十分鐘後送出心跳
                break;
            case 1:
                // 使用者已經登入或正在被強制登出中
                logSt = 9;
                break;
            case 2:
                // 內部錯誤
                logSt = 3;	// 3=其他狀態
                break;
            case 4:
                // 系統尚未準備完妥
                logSt = 4;	// 4=沒有網路。
                break;
            case 7:
                // 演示客戶已經登入
                logSt = 8;	// 8=試玩的身分連線
                countdown = 10 * 60;	// 約十分鐘後送出心跳
                break;
            default:
                logSt = 5;	// 5=正在嘗試重新登入
                countdown = 5;	// 數秒後再登入一次
                break;
        }
        return code;
    }
    //+++++++++++++++++++++++++++++++++
    // 初始化背景色並載入上市、上櫃代號。
    //+++++++++++++++++++++++++++++++++

    public void init() {
        // BGCOLOR is read as a hexadecimal RGB value, so "FFFFFF" gives white. A value that is not
        // hex throws NumberFormatException out of init.
        if (getParameter("BGCOLOR") == null) {
            BGColor = new Color(0xe1ebf4);
        } else {
            String BGColorStr;
            BGColorStr = getParameter("BGCOLOR");
            BGColor = new Color(Integer.parseInt(BGColorStr, 16));
        }

        // inId blocks until both lists have loaded, so the LOAD script runs only once idChk can
        // find codes.
        inId();
        notifyLoaded();

    }

    public void paint(Graphics g) {
        g.setColor(BGColor);
        // The whole applet area is filled with the background colour and nothing else is drawn.
        g.fillRect(0, 0, size().width, size().height);
    }

    //+++++++++++++++++++++++++++++++++
    // 登出。
    //+++++++++++++++++++++++++++++++++

    private int logout() {
        //          +++++++++++++++++++++++++++++++++
        //          // 0 : success job
        //          // 1 : fail comport lost or some exception
        //          +++++++++++++++++++++++++++++++++
        int code;
        do {
            // Sends the cookie key captured at login. logSt returns to 0 whatever code the server
            // sends back.
            code = parseK(8, "/f/k8.just?s=" + sBrokerID + sUID + "&p=" + sCookieKey);
            chkExc();
        } while (rtExc == 1);
        logSt = 0;
        return code;
    }

    private void inId() {

        //          +++++++++++++++++++++++++++++++++
        //          // 0 : success job
        //          // 1 : fail comport lost or some exception
        //          +++++++++++++++++++++++++++++++++

        do {
            // TSE codes load first, then OTC. Each loop repeats until parseP0 leaves rtExc at 0,
            // so while the server is unreachable init keeps waiting.
            tseId = parseP0("/f/p0.just?s=tseid", tickQ);
            chkExc();
        } while (rtExc == 1);

        do {
            otcId = parseP0("/f/p0.just?s=otcid", tickQ);
            chkExc();
        } while (rtExc == 1);

    }
    //+++++++++++++++++++++++++++++++++
    // call the java script...
    //+++++++++++++++++++++++++++++++++

    private void notifyLoaded() {
        String onLoad;

        // The LOAD parameter is evaluated as JavaScript in the page window. Any failure is printed
        // rather than thrown, so init still completes.
        onLoad = getParameter("LOAD");

        if (onLoad != null) {
            try {
                JSObject win = JSObject.getWindow(this);
                win.eval(onLoad);
            } catch (Exception f) {
                System.out.println(f);
            }
        }
    }

    //+++++++++++++++++++++++++++++++++
    // 不清除背景，直接重畫。
    //+++++++++++++++++++++++++++++++++

    public void update(Graphics g) {
        paint(g);
    }


    private void alive() {
        //          +++++++++++++++++++++++++++++++++
        //          // 0 : success job
        //          // 1 : fail comport lost or some exception
        //          +++++++++++++++++++++++++++++++++
        int code;
        do {
            // Code 0 keeps the session for another 600 passes, and 7 does the same in demo state.
            // A server-sent -1 keeps state 2 and tries again after about five passes. Codes 3, 4
            // and 5 move to states chkLog ignores, so nothing more happens until askLogin is
            // called again. Any other code schedules a fresh login after 30 passes.
            code = parseK(7, "/f/k7.just?s=" + sBrokerID + sUID + "&p=" + sCookieKey);
            chkExc();
        } while (rtExc == 1);

        switch (code) {
            case -1:
                logSt = 2;	// 2=已經登入
                countdown = 5;	// 約五秒後再試一次
                break;
            case 0:
                logSt = 2;	// 2=已經登入
                countdown = 10 * 60;	// 約十分鐘後送出心跳
                break;
            case 3:
                logSt = 6;
                break;
            case 4:
                // 系統尚未準備完妥
                logSt = 4;
                break;
            case 5:
                // 被強制登出
                logSt = 7;
                break;
            case 7:
                logSt = 8;	// 8=試玩的身分連線
                countdown = 10 * 60;	// 約十分鐘後送出心跳
                break;
            default:
                logSt = 5;	// 5=正在嘗試重新登入
                countdown = 30;	// 半分鐘後，我會再登入一次
                break;
        }
    }

    /**
     * Reads the reply one byte at a time. The first three characters decide the format, and every
     * early end of stream sets rtExc to 1 and returns -1.
     */
    private int parseK(int kn, String targetUrl) {
        InputStream feedStream = null;

        try {

            URL feedPage = new URL(getCodeBase(), targetUrl);

            // Get pipe..
            URLConnection feedPipe;
            feedPipe = feedPage.openConnection();

            // Prohibit caching behavior
            feedPipe.setUseCaches(false);

            // Wire in and start reading parse buffer
            feedStream = feedPipe.getInputStream();

            int ch;

            String head = "";
            int x = 0;
            do {
                ch = feedStream.read();
                if (ch == -1) {
                    // stream error!
                    feedStream.close();
                    rtExc = 1;
                    return -1;
                }
                head = head + (char) ch;
                x++;
            } while (x < 3);

            // After "RC=" come three characters, trimmed and parsed, so "RC=  4" returns 4 with
            // rtExc 0. Text that is not a number throws into the catch, giving rtExc 1 and -1.
            if (head.compareTo("RC=") == 0) {
                // error.. ex: fail or no data
                String errcode = "";
                x = 0;

                do {
                    ch = feedStream.read();
                    if (ch == -1) {
                        // stream error!
                        feedStream.close();
                        rtExc = 1;
                        return -1;
                    }
                    errcode = errcode + (char) ch;
                    x++;
                } while (x < 3);
                feedStream.close();
                rtExc = 0;
                return Integer.parseInt(errcode.trim());
            } else if (head.compareTo("K" + Integer.toString(kn) + "r") == 0) {

                // ok lets get return int
                String errcode = "";
                // The head must be "K" followed by kn and "r", such as "K7r" for a heartbeat. The
                // next two bytes are skipped, and the following three characters hold the reply
                // code.
                feedStream.read();
                feedStream.read();
                x = 0;
                do {
                    ch = feedStream.read();
                    if (ch == -1) {
                        feedStream.close();
                        rtExc = 1;
                        return -1;
                    }
                    errcode = errcode + (char) ch;
                    x++;
                } while (x < 3);

                // For a login reply, the next 44 characters, trimmed, become the cookie key that
                // heartbeats and logout send as p=.
                if (kn == 6) {
                    sCookieKey = "";
                    x = 0;
                    do {
                        ch = feedStream.read();
                        if (ch == -1) {
                            feedStream.close();
                            rtExc = 1;
                            return -1;
                        }
                        sCookieKey = sCookieKey + (char) ch;
                        x++;
                    } while (x < 44);
                    sCookieKey = sCookieKey.trim();

                }
                if ((kn == 0) || (kn == 3)) {
                    sCookieKey = "";
                    x = 0;
                    do {
                        ch = feedStream.read();
                        if (ch == -1) {
                            feedStream.close();
                            rtExc = 1;
                            return -1;
                        }
                        sCookieKey = sCookieKey + (char) ch;
                        x++;
                    } while (x < 40);
                    sCookieKey = sCookieKey.trim();
                    x = 0;
                    do {
                        ch = feedStream.read();
                        if (ch == -1) {
                            feedStream.close();
                            rtExc = 1;
                            return -1;
                        }
                        sBrokerID = sBrokerID + (char) ch;
                        x++;
                    } while (x < 3);

                }

                feedStream.close();
                rtExc = 0;
                return Integer.parseInt(errcode.trim());

            } else {
                // 非預期的回應
                feedStream.close();
                rtExc = 1;
                return -1;
            }


        } catch (Exception ex) {
            // 網路或解析錯誤
            rtExc = 1;
            System.out.println(ex);
            try {
                if (feedStream != null)
                    feedStream.close();	//失敗時也關閉連線
            } catch (Exception w) {
            }
            return -1;
        }
    }


    /**
     * After a failure, waits a random time from 0 up to just under two seconds, which spaces out
     * the retry loops. An interrupt only cuts the wait short.
     */
    void chkExc() {
        if (rtExc == 1) {
            try {
                Thread.sleep((int) (Math.random() * 2000));
            } catch (java.lang.InterruptedException w) {
            }
        }
    }

    private void chkLog() {
        // Runs on the runner thread once per pass. State 1 logs in at once, while states 2, 5 and
        // 8 act only when countdown drops below zero.
        switch (logSt) {
            case 1:
                // 請求登入。
                login();
                break;
            case 2: // 2=已經登入
                countdown--;
                if (countdown < 0)
                    alive();
                break;
            case 5: // 5=正在嘗試重新登入
                countdown--;
                if (countdown < 0)
                    login();
                break;
            case 8: // 8=試玩的身分連線
                countdown--;
                if (countdown < 0)
                    alive();
                break;
            default:
                break;
        }
    }

    //+++++++++++++++++++++++++++++++++
    // 索引 id 所處該市場的哪一個格子？
    //+++++++++++++++++++++++++++++++++

    private int idPos(String s) {

        // Binary Search
        int i = 0;
        String ids[];

        // The comparison is on strings, so "5347" lies between "4" and "9" and is searched in the
        // OTC list first. "2330", "4" itself and codes starting with "9" go to the TSE list first.
        if ((s.compareTo("4") > 0) && (s.compareTo("9") < 0)) {
            ids = otcId;
            // i only records which list was searched first, so the fallback below can pick the
            // other one. The returned index is a position within whichever list matched.
            i = 10000;
        } else
            ids = tseId;

        // Example: with ids ["1101","2330","2412"] and s "2412", c=1 gives "2330", which is below
        // s, so a becomes 2. Then c=2 matches and 2 is returned.
        int a = 0, b = ids.length - 1, c;
        int comp;

        while (a <= b) {
            c = (a + b) / 2;
            comp = ids[c].compareTo(s);
            if (comp == 0)
                return c;
            else if (comp < 0)
                a = c + 1;
            else
                b = c - 1;
        }

        // 找不到時改查另一個市場
        if (i != 0)
            ids = tseId;
        else
            ids = otcId;


        // Searches the other market's list with the same bounds, starting again from the full
        // range.
        a = 0;
        b = ids.length - 1;

        while (a <= b) {
            c = (a + b) / 2;
            comp = ids[c].compareTo(s);
            if (comp == 0)
                return c;
            else if (comp < 0)
                a = c + 1;
            else
                b = c - 1;
        }


        // Reached only when neither list contains the code.
        return -1;
    }

    public void start() {
        if (runner == null) {
            // runner is assigned before the thread starts, so run's identity check succeeds from
            // its first pass.
            runner = new Thread(this);
            runner.start();
        }
    }
    //+++++++++++++++++++++++++++++++++
    // 每秒檢查連線狀態並重畫。
    //+++++++++++++++++++++++++++++++++

    public void run() {

        Thread me = Thread.currentThread();

        // Network calls in chkLog can make a pass take much longer than a second, which stretches
        // the countdown timings in real time.
        while (runner == me) {
            chkLog();
            repaint();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException w) {
            }
        }
    }

}
