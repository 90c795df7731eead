/*
 * Stand-in for the company's API server and for the host of the bootstrap files (vayos.txt,
 * vayos_trs.txt), neither of which can be reached here. It runs on 127.0.0.1, keeps members,
 * positions, push tokens, uploaded voice files and calls in memory, computes every answer from
 * what it was sent, and prints one line per request. Fields that the app encrypts with
 * Aes128CargomanImpl are decrypted with the same key.
 */
package ktc.dairi.stub;

import cargoman.aes128.Aes128CargomanImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    /** Methods whose fields the app sends encrypted. */
    private static final List<String> ENCRYPTED = Arrays.asList("Login3", "KtcMemberRegist3", "SaveFCMID");
    private static final String DRIVER = "기사";

    public static class Member {
        public String cwnum, hp, name, level1, level2, token, poix, poiy, address;
    }

    public static class Call {
        public String regdate, cwnum, idx, address;
        public List<String> drivers;
    }

    public final List<Member> members = Collections.synchronizedList(new ArrayList<Member>());
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** One line per request: its path and the fields it carried, decrypted. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> versions;
    private final HttpServer http;

    public StandInServer(int port, Map<String, String> versions) throws IOException {
        this.versions = versions;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The bootstrap root, for the SITE_ROOT preference. */
    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public Member member(String hp, String level2) {
        synchronized (members) {
            for (Member m : members) if (m.hp.equals(hp) && m.level2.equals(level2)) return m;
        }
        return null;
    }

    public Member member(String cwnum) {
        synchronized (members) {
            for (Member m : members) if (m.cwnum.equals(cwnum)) return m;
        }
        return null;
    }

    /** Registers a new member and gives it the next member number. */
    public synchronized Member register(String hp, String name, String level1, String level2) {
        Member m = new Member();
        m.cwnum = String.valueOf(1001 + members.size());
        m.hp = hp;
        m.name = name;
        m.level1 = level1;
        m.level2 = level2;
        members.add(m);
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (IOException | RuntimeException e) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 500 " + e);
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        String answer = null;
        byte[] raw = null;
        String sent = "";
        boolean found;
        synchronized (this) {
            if (path.equals("/vayos.txt")) {
                answer = root() + "api/";
            } else if (path.equals("/vayos_trs.txt")) {
                answer = root() + "voice/";
            } else if (path.startsWith("/voice/")) {
                raw = files.get(path.substring(7));
            } else if (path.startsWith("/api/")) {
                String method = path.substring(5).replaceAll("/$", "");
                boolean file = method.equals("UploadFile_Ver3");
                Map<String, String> f = file ? new HashMap<String, String>() : fields(ex, body, ENCRYPTED.contains(method));
                sent = " " + (file ? body.length + " bytes" : f);
                answer = api(method, f, body);
            }
            found = answer != null || raw != null;
            String line = ex.getRequestMethod() + " " + path + sent + (found ? "" : " -> 404");
            log.add(line);
            System.out.println(line);
        }
        byte[] out = raw != null ? raw : answer != null ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", path.startsWith("/api/") ? "text/xml; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(found ? 200 : 404, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String api(String method, Map<String, String> f, byte[] body) {
        Member m;
        switch (method) {
            case "Login3":
            case "Login2":
                m = member(f.get("hp"), f.get("level2"));
                Map<String, String> info = new LinkedHashMap<String, String>();
                if (m != null) {
                    info.put("cwnum", m.cwnum);
                    info.put("name", m.name);
                    info.put("phone", m.hp);
                    info.put("addr01", m.address == null ? "" : m.address);
                    info.put("addr02", "");
                    info.put("push", m.token == null ? "" : m.token);
                }
                return xml("OwnerInfo", info);
            case "KtcMemberRegist3":
                if (member(f.get("hp"), f.get("level2")) != null) return common("9");
                register(f.get("hp"), f.get("name"), f.get("level1"), f.get("level2"));
                return common("1");
            case "SaveFCMID":
            case "SaveGCMID":
                m = member(String.valueOf(f.get("cwnum")));
                if (m == null) return common("0");
                m.token = f.containsKey("fcmid") ? f.get("fcmid") : f.get("GCMID");
                return common("1");
            case "KtcCarPositionUpdate":
                m = member(String.valueOf(f.get("cwnum")));
                if (m == null) return common("0");
                m.poix = coordinate(f.get("poix"));
                m.poiy = coordinate(f.get("poiy"));
                m.address = f.get("address").replace("!", " ");
                return common("1");
            case "GetCarPos":
                List<Map<String, String>> cars = new ArrayList<Map<String, String>>();
                for (Member d : driversNear(f.get("poix"), f.get("poiy"), f.get("distance"))) {
                    Map<String, String> car = new LinkedHashMap<String, String>();
                    car.put("cwnum", d.cwnum);
                    car.put("hp", d.hp);
                    car.put("name", d.name);
                    car.put("poix", d.poix);
                    car.put("poiy", d.poiy);
                    cars.add(car);
                }
                return xmlList("ArrayOfTaxiPos", "TaxiPos", cars);
            case "UploadFile_Ver3":
                String idx = String.valueOf(files.size() + 1);
                files.put(idx + ".mp4", body);
                return common(idx);
            case "UploadFileInfo_Group_Ver3_1":
                m = member(String.valueOf(f.get("cwnum")));
                if (m == null || !files.containsKey(f.get("idx") + ".mp4")) return common("-1");
                List<String> drivers = new ArrayList<String>();
                for (Member d : driversNear(f.get("poix"), f.get("poiy"), f.containsKey("distance") ? f.get("distance") : "10000")) {
                    drivers.add(d.cwnum);
                }
                if (drivers.isEmpty()) return common("-2");
                Call call = new Call();
                call.regdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                call.cwnum = m.cwnum;
                call.idx = f.get("idx");
                call.address = f.containsKey("address") ? f.get("address").replace("!", " ") : m.address;
                call.drivers = drivers;
                calls.add(call);
                return common("1");
            case "TRSHistory":
                m = member(String.valueOf(f.get("cwnum")));
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                synchronized (calls) {
                    for (Call c : calls) {
                        if (m == null || !(DRIVER.equals(m.level2) ? c.drivers.contains(m.cwnum) : c.cwnum.equals(m.cwnum))) continue;
                        Member caller = member(c.cwnum);
                        Map<String, String> row = new LinkedHashMap<String, String>();
                        row.put("regdate", c.regdate);
                        row.put("name", caller.name);
                        row.put("hp", caller.hp);
                        row.put("address", c.address == null ? "" : c.address);
                        rows.add(row);
                    }
                }
                return xmlList("ArrayOfTRSHistory", "TRSHistory", rows);
            case "KtcApplicationVersion":
                Map<String, String> version = new LinkedHashMap<String, String>();
                if (versions.containsKey(f.get("code"))) version.put("versionName", versions.get(f.get("code")));
                return xml("ApplicationVersion", version);
            default:
                return null;
        }
    }

    /** The drivers whose kept position lies within distance metres of the given point ("!" for "."). */
    private List<Member> driversNear(String poix, String poiy, String distance) {
        List<Member> near = new ArrayList<Member>();
        try {
            double lon = Double.parseDouble(coordinate(poix));
            double lat = Double.parseDouble(coordinate(poiy));
            double max = Double.parseDouble(distance);
            synchronized (members) {
                for (Member d : members) {
                    if (DRIVER.equals(d.level2) && d.poix != null && d.poiy != null
                            && metres(lat, lon, Double.parseDouble(d.poiy), Double.parseDouble(d.poix)) <= max) near.add(d);
                }
            }
        } catch (RuntimeException e) {
            // no position or no distance: nobody is near
        }
        return near;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String coordinate(String value) {
        return value == null ? null : value.replace("!", ".");
    }

    /** Query parameters, then the form or multipart fields of the body. */
    private static Map<String, String> fields(HttpExchange ex, byte[] body, boolean encrypted) throws IOException {
        Map<String, String> f = new LinkedHashMap<String, String>();
        decodeForm(ex.getRequestURI().getRawQuery(), f);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), f);
        } else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0])) {
                int nameAt = part.indexOf("name=\"");
                int split = part.indexOf("\r\n\r\n");
                if (nameAt < 0 || split < 0) continue;
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(split + 4).replaceAll("\r\n$", "");
                f.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (encrypted) {
            for (Map.Entry<String, String> e : f.entrySet()) e.setValue(decrypt(e.getValue()));
        }
        return f;
    }

    private static void decodeForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String decrypt(String base64) throws IOException {
        try {
            byte[] key = Aes128CargomanImpl.KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("cannot decrypt " + base64, e);
        }
    }

    private static String common(String rtnValue) {
        return xml("Common", Collections.singletonMap("rtnValue", rtnValue));
    }

    private static String xml(String root, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">");
        appendFields(sb, fields);
        return sb.append("</").append(root).append('>').toString();
    }

    private static String xmlList(String root, String item, List<Map<String, String>> items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">");
        for (Map<String, String> fields : items) {
            sb.append('<').append(item).append('>');
            appendFields(sb, fields);
            sb.append("</").append(item).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    private static void appendFields(StringBuilder sb, Map<String, String> fields) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String text = String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append('<').append(e.getKey()).append('>').append(text).append("</").append(e.getKey()).append('>');
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Runs the server alone: port (default 8080) and the version table file (default stubs/versions.properties). */
    public static void main(String[] args) throws IOException {
        Properties table = new Properties();
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/versions.properties")) {
            table.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Map<String, String> versions = new HashMap<String, String>();
        for (String code : table.stringPropertyNames()) versions.put(code, table.getProperty(code));
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, versions);
        System.out.println("Stand-in server at " + server.root() + " (SITE_ROOT)");
    }
}
