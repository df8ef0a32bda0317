// A stand-in for the DM server, which commands devices and is not rebuilt: on 127.0.0.1 it answers the client's SyncML DM messages with the server messages it is given, and serves files.
package dmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.xmlpull.v1.XmlPullParser;

public class DmServer {
    static final String XML = "application/vnd.syncml.dm+xml", WBXML = "application/vnd.syncml.dm+wbxml";
    private final HttpServer mServer;
    private final String mCred;
    private final List<String> mMessages;
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, String> mPosted = new ConcurrentHashMap<>();
    private int mNext, mMsgId;
    private static boolean sPrint;

    /**
     * Listens on port (0: any free one). Each DM message of the client is answered with the next of
     * messages (SyncBody commands, e.g. "<Get>...</Get><Final/>"), with the header, a basic Cred of
     * serverId:secret (./DMAcc/x/ServerID, AppAuth/APPSRV/AAuthSecret) and the SyncHdr Status added.
     */
    public DmServer(int port, String serverId, String secret, List<String> messages) throws IOException {
        mCred = Base64.getEncoder().encodeToString((serverId + ":" + secret).getBytes("UTF-8"));
        mMessages = messages;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The client's DM messages, as XML text. */
    public List<String> received() {
        return mReceived;
    }

    /** Bodies POSTed to other paths, by path (the last one). */
    public Map<String, String> posted() {
        return mPosted;
    }

    /** Serves body at path (GET, with ETag and Range). */
    public void put(String path, byte[] body) {
        mFiles.put(path, body);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = x.getRequestHeaders().getFirst("Content-Type");
        byte[] in = x.getRequestBody().readAllBytes();
        try {
            if (!"POST".equals(x.getRequestMethod())) {
                serve(x, mFiles.get(path));
            } else if (XML.equals(type) || WBXML.equals(type)) {
                String msg = WBXML.equals(type) ? xml(in) : new String(in, "UTF-8");
                mReceived.add(msg);
                String out = reply(msg, "http://127.0.0.1:" + getPort() + path);
                print("<< " + msg + "\n>> " + out);
                x.getResponseHeaders().set("Content-Type", type);
                send(x, 200, WBXML.equals(type) ? wbxml(out) : out.getBytes("UTF-8"));
            } else {
                mPosted.put(path, new String(in, "UTF-8"));
                print("<< " + path + " " + mPosted.get(path));
                send(x, 200, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, new byte[0]);
        }
    }

    private void serve(HttpExchange x, byte[] f) throws IOException {
        if (f == null) {
            send(x, 404, new byte[0]);
            return;
        }
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(f)) + "\"";
        String range = x.getRequestHeaders().getFirst("Range"), match = x.getRequestHeaders().getFirst("If-Match");
        x.getResponseHeaders().set("ETag", etag);
        // The If-Match value must equal this one tag exactly, so the HTTP forms * and a
        // comma-separated list of tags get 412 here.
        if (match != null && !match.equals(etag)) {
            send(x, 412, new byte[0]);
        } else if (range != null) {
            // Only the start offset of the Range is read: an end offset or a suffix range such as
            // bytes=-N, which HTTP allows, is not honoured, and the reply always runs to the last
            // byte.
            int from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.length - 1) + "/" + f.length);
            send(x, 206, Arrays.copyOfRange(f, from, f.length));
        } else {
            send(x, 200, f);
        }
    }

    private static void print(String s) {
        if (sPrint) {
            System.out.println(s);
        }
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private synchronized String reply(String msg, String uri) {
        String msgRef = find(msg, "<MsgID>(.*?)</MsgID>");
        if ("1".equals(msgRef)) {
            mMsgId = 0;
        }
        // The next scripted body goes out whatever the client reported, and any Cred it sent is
        // answered with 212 (authentication accepted) without being checked, where a DM server
        // checks credentials and can refuse them, for example with 401.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr>"
                + "<VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>" + find(msg, "<SessionID>(.*?)</SessionID>")
                + "</SessionID><MsgID>" + ++mMsgId + "</MsgID><Target><LocURI>" + find(msg, "<Source><LocURI>(.*?)</LocURI>")
                + "</LocURI></Target><Source><LocURI>" + uri + "</LocURI></Source><Cred><Meta><Format>b64</Format>"
                + "<Type>syncml:auth-basic</Type></Meta><Data>" + mCred + "</Data></Cred></SyncHdr><SyncBody><Status>"
                + "<CmdID>1</CmdID><MsgRef>" + msgRef + "</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>"
                + (msg.contains("<Cred>") ? 212 : 200) + "</Data></Status>"
                + (mNext < mMessages.size() ? mMessages.get(mNext++) : "<Final/>") + "</SyncBody></SyncML>";
    }

    private static String find(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    /** WBXML to XML text, as the client's parser reads it: SyncML tag tables, texts in OPAQUE. */
    static String xml(byte[] in) throws Exception {
        WbxmlParser p = new WbxmlParser();
        p.setTagTable(0, SyncML.TAG_TABLE_0);
        p.setTagTable(1, SyncML.TAG_TABLE_1);
        p.setInput(new ByteArrayInputStream(in), null);
        StringBuilder sb = new StringBuilder();
        for (int t; (t = p.nextToken()) != XmlPullParser.END_DOCUMENT;) {
            if (t == XmlPullParser.START_TAG) {
                sb.append('<').append(p.getName()).append('>');
            } else if (t == XmlPullParser.END_TAG) {
                sb.append("</").append(p.getName()).append('>');
            } else if (t == WbxmlParser.WAP_EXTENSION && p.getWapCode() == Wbxml.OPAQUE) {
                sb.append(new String((byte[]) p.getWapExtensionData(), "UTF-8").replace("&", "&amp;").replace("<", "&lt;"));
            }
        }
        return sb.toString();
    }

    /** XML text to WBXML, every text as OPAQUE; attributes are dropped. */
    static byte[] wbxml(String xml) throws Exception {
        KXmlParser p = new KXmlParser();
        p.setInput(new StringReader(xml));
        WbxmlSerializer s = new WbxmlSerializer();
        s.setTagTable(0, SyncML.TAG_TABLE_0);
        s.setTagTable(1, SyncML.TAG_TABLE_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.setOutput(out, "UTF-8");
        s.startDocument("UTF-8", null);
        for (int t; (t = p.next()) != XmlPullParser.END_DOCUMENT;) {
            if (t == XmlPullParser.START_TAG) {
                s.startTag(null, p.getName());
            } else if (t == XmlPullParser.END_TAG) {
                s.endTag(null, p.getName());
            } else if (!p.isWhitespace()) {
                s.writeWapExtension(Wbxml.OPAQUE, p.getText().getBytes("UTF-8"));
            }
        }
        s.endDocument();
        return out.toByteArray();
    }

    /** port, folder of server messages (one file each, in name order), optional file to serve at its name; -DserverId, -Dsecret. */
    public static void main(String[] args) throws Exception {
        sPrint = true;
        List<String> messages = new ArrayList<>();
        File[] files = new File(args[1]).listFiles();
        Arrays.sort(files);
        for (File f : files) {
            messages.add(new String(Files.readAllBytes(f.toPath()), "UTF-8").trim());
        }
        DmServer server = new DmServer(Integer.parseInt(args[0]), System.getProperty("serverId", "AsusCMServer"),
                System.getProperty("secret", ""), messages);
        if (args.length > 2) {
            File f = new File(args[2]);
            server.put("/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
        System.out.println("DM server on 127.0.0.1:" + server.getPort());
    }
}
