package unnamed;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import emu.Phone;

/** Helpers of the ReadManiac storage/net tests: a 127.0.0.1 web server, keys, menus, storage. */
final class ReadManiacNet {
    static final int UP = -1, SELECT = -5, CANCEL = -7, POUND = 35;
    static HttpServer server;
    static String base;

    static void serve(String path, HttpHandler h) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        server.createContext(path, h);
    }

    static void reply(HttpExchange x, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes("ISO-8859-1");
        x.sendResponseHeaders(code, b.length);
        OutputStream o = x.getResponseBody();
        o.write(b);
        o.close();
    }

    static void start() throws Exception {
        Phone.start("unnamed.MIDlet1");
        idle();
    }

    /** Waits until the reader shows a page and its loader rests. */
    static void idle() throws Exception {
        Phone.waitFor(() -> Displayable1.state == 0 && Displayable1.pageLoader.isIdle(), 30000);
    }

    static void key(int code) throws Exception {
        Thread.sleep(70);
        Phone.key(code);
        Phone.waitFor(() -> Displayable1.keyAction == 0, 10000);
        Thread.sleep(50);
    }

    /** From the page: main menu, File, then the given key on the given row of the File menu. */
    static void fileMenu(int row, int then) throws Exception {
        key(SELECT);
        key(SELECT);
        Phone.waitFor(() -> Displayable1.state == 3 && Displayable1.subState == 1, 10000);
        while (TMenu.cursorIndex + TMenu.scrollOffset != row) {
            key(UP);
        }
        key(then);
    }

    /** Types into the input screen and picks OK. */
    static void type(String s) throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof TextBox, 10000);
        ((TextBox) Phone.current()).setString(s);
        Phone.command("OK");
    }

    static String text(TMyFile f) {
        byte[] b = new byte[f.length];
        f.seek(0);
        f.read(b, 0, b.length);
        return new String(b, 0, b.length, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** The whole text of a file in storage that the reader does not hold open. */
    static String stored(String name) throws Exception {
        TMyFile f = TMyMMCFile.open(name);
        String s = text(f);
        f.close();
        return s;
    }

    static void put(String name, String s) throws Exception {
        TMyFile f = TMyMMCFile.open(name);
        f.writeString(s);
        f.close();
    }
}
