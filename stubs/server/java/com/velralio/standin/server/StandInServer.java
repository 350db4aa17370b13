// Stand-in for the product's XML-over-HTTP server (print and workflow services), answering from the files in its data dir.
package com.velralio.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer {

    /** One print job held for a user; fields mirror the job list answer. */
    public static class PrintJob {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public byte[] data;

        public String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }
    }

    /** One multipart part. */
    public static class Part {
        public String name;
        public String fileName;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    static final String[] ATTRIBUTE_FIELDS = {"name", "pageCount", "color", "colorDetail", "copies", "copiesType",
            "dataSize", "duplex", "layout", "paperSize", "pdl", "xscJobId", "processName"};
    static final String[] SPOOL_FIELDS = {"driverName", "portType", "vendor"};

    private final File dataDir;
    private HttpServer http;
    private final Element users;
    private final Element devices;
    private final Element queues;
    final Element profile;
    final Element directory;
    private final List<PrintJob> printJobs = new CopyOnWriteArrayList<>();
    private final List<PrintJob> releasedJobs = new CopyOnWriteArrayList<>();
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private final WorkflowService workflow;
    private int nextJobId = 1;

    public StandInServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        users = load("users.xml");
        devices = load("devices.xml");
        queues = load("queues.xml");
        profile = load("profile.xml");
        directory = load("directory.xml");
        for (Element e : children(load("printjobs.xml"), "job")) {
            PrintJob job = new PrintJob();
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                Node a = e.getAttributes().item(i);
                job.fields.put(a.getNodeName(), a.getNodeValue());
            }
            job.fields.put("id", String.valueOf(nextJobId++));
            printJobs.add(job);
        }
        workflow = new WorkflowService(this);
    }

    public static StandInServer start(int port, File dataDir) throws Exception {
        StandInServer server = new StandInServer(dataDir);
        server.http = HttpServer.create(new InetSocketAddress(port), 0);
        server.http.createContext("/rest/", server::handle);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10100;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StandInServer server = start(port, dir);
        System.out.println("Stand-in server on port " + server.getPort() + " with data " + dir.getAbsolutePath());
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Print jobs currently held, of every user. */
    public List<PrintJob> getPrintJobs() {
        return printJobs;
    }

    /** Print jobs released to a printer, with requestHost set to it. */
    public List<PrintJob> getReleasedJobs() {
        return releasedJobs;
    }

    /** Workflow jobs received at submitJob. */
    public List<WorkflowService.SubmittedJob> getSubmittedJobs() {
        return workflow.submitted;
    }

    File getDataDir() {
        return dataDir;
    }

    /** Whether the user's workflow permissions allow this workflow id. */
    boolean mayRun(String userName, String workflowId) {
        for (Element u : children(users, "user")) {
            if (u.getAttribute("name").equals(userName)) {
                if (Boolean.parseBoolean(u.getAttribute("wfAllowAll"))) {
                    return true;
                }
                for (Element w : children(u, "workflow")) {
                    if (w.getAttribute("id").equals(workflowId) && Boolean.parseBoolean(w.getAttribute("allow"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The user a credential id was issued to, or null. */
    String userFor(String credentialId) {
        return credentialId == null ? null : credentials.get(credentialId.trim());
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = ex.getRequestURI().getPath();
        String answer;
        try {
            switch (path) {
                case "/rest/printservices/login": answer = login(parse(body)); break;
                case "/rest/workflowservices/getConfiguration": answer = getConfiguration(); break;
                case "/rest/printservices/getDeviceListForMobile": answer = deviceList(parse(body)); break;
                case "/rest/printservices/getPrintJobList": answer = printJobList(parse(body), ex); break;
                case "/rest/printservices/releasePrintData": answer = releaseJob(parse(body)); break;
                case "/rest/printservices/deletePrintJobs": answer = deleteJobs(parse(body)); break;
                case "/rest/printservices/getPrintQueueNames": answer = queueNames(); break;
                case "/rest/printservices/getQueueInfo": answer = queueInfo(ex.getRequestURI().getRawQuery()); break;
                case "/rest/printservices/postbinarydata":
                    answer = postBinaryData(multipart(body, ex.getRequestHeaders().getFirst("Content-Type")), ex);
                    break;
                case "/rest/workflowservices/callSsaMethod":
                    send(ex, 200, "application/octet-stream", workflow.callSsaMethod(parse(body)));
                    return;
                case "/rest/workflowservices/submitJob":
                    send(ex, 200, "application/octet-stream",
                            workflow.submitJob(multipart(body, ex.getRequestHeaders().getFirst("Content-Type"))));
                    return;
                default:
                    send(ex, 404, "text/plain", ("no such call " + path).getBytes(StandardCharsets.UTF_8));
                    return;
            }
        } catch (HttpError e) {
            send(ex, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (path.startsWith("/rest/workflowservices/") && !path.endsWith("getConfiguration")) {
                send(ex, 200, "application/octet-stream", WorkflowService.response(code("response", 1)));
                return;
            }
            answer = code("response", 1);
        }
        send(ex, 200, "application/xml", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---- login and configuration

    private String login(Document req) throws Exception {
        String name = decryptLogin(text(req.getDocumentElement(), "username"));
        String password = decryptLogin(text(req.getDocumentElement(), "password"));
        if (name.isEmpty()) {
            return code("response", 1201);
        }
        Element user = null;
        for (Element u : children(users, "user")) {
            if (u.getAttribute("name").equals(name)) {
                user = u;
            }
        }
        if (user == null || !user.getAttribute("password").equals(password)) {
            return code("response", 1400);
        }
        if (Boolean.parseBoolean(user.getAttribute("locked"))) {
            return code("response", 1206);
        }
        String credentialId = UUID.randomUUID().toString();
        credentials.put(credentialId, name);
        StringBuilder wf = new StringBuilder();
        for (Element w : children(user, "workflow")) {
            wf.append("<wf wfid=\"").append(esc(w.getAttribute("id"))).append("\" allow=\"")
                    .append(esc(w.getAttribute("allow"))).append("\"/>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode>"
                + "<credentialid>" + credentialId + "</credentialid>"
                + "<aes>" + esc(profile.getAttribute("aes")) + "</aes>"
                + "<permissions printBW=\"" + esc(user.getAttribute("printBW")) + "\" printColor=\""
                + esc(user.getAttribute("printColor")) + "\"/>"
                + "<wfpermissions allowAll=\"" + esc(user.getAttribute("wfAllowAll")) + "\">" + wf + "</wfpermissions>"
                + "</response>";
    }

    /** Inverse of the client's EncryptUtil.encryptMsg plus Base64: AES/ECB with the login key. */
    private String decryptLogin(String b64) throws Exception {
        if (b64.isEmpty()) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(users.getAttribute("loginKey").getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    private String getConfiguration() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("contents/cm_1-PERPETUATION.key", workflow.wrapKey("aesKey", "productVersionTag"));
        entries.put("contents/iv_1-PERPETUATION.key", workflow.wrapKey("aesIv", "platformTag"));
        entries.put("contents/cm.key", workflow.wrapKey("bfKey", "productVersionTag"));
        entries.put("contents/iv.key", workflow.wrapKey("bfIv", "platformTag"));
        String dir = "DataStore/DistSetting/Profile/" + profile.getAttribute("id") + "/";
        File[] icons = new File(dataDir, "icons").listFiles();
        if (icons != null) {
            for (File icon : icons) {
                entries.put(dir + icon.getName(), Files.readAllBytes(icon.toPath()));
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode><binary>"
                + Base64.getEncoder().encodeToString(zip(entries)) + "</binary></response>";
    }

    // ---- printers and print jobs

    private String deviceList(Document req) {
        String key = text(req.getDocumentElement(), "key").toLowerCase();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode><devices>");
        for (Element d : children(devices, "device")) {
            boolean match = key.isEmpty();
            for (String a : new String[] {"name", "ip", "ipv6", "devAddress"}) {
                match |= !key.isEmpty() && d.getAttribute(a).toLowerCase().contains(key);
            }
            if (match) {
                sb.append("<device");
                for (String a : new String[] {"name", "ip", "ipv6", "devAddress"}) {
                    sb.append(' ').append(a).append("=\"").append(esc(d.getAttribute(a))).append('"');
                }
                sb.append("/>");
            }
        }
        return sb.append("</devices></response>").toString();
    }

    private String printJobList(Document req, HttpExchange ex) {
        String user = userFor(text(req.getDocumentElement(), "credentialId"));
        if (user == null) {
            return code("getPrintJobListResponse", 1400);
        }
        StringBuilder jobs = new StringBuilder();
        int count = 0;
        for (PrintJob job : printJobs) {
            if (!job.get("owner").equals(user)) {
                continue;
            }
            count++;
            jobs.append("<printJobs><id>").append(esc(job.get("id"))).append("</id><owner>").append(esc(user))
                    .append("</owner><creationTime>").append(esc(job.get("creationTime"))).append("</creationTime><printCount>")
                    .append(esc(job.get("printCount"))).append("</printCount><status>").append(esc(job.get("status")))
                    .append("</status><spoolInfo>");
            for (String f : SPOOL_FIELDS) {
                jobs.append('<').append(f).append('>').append(esc(job.get(f))).append("</").append(f).append('>');
            }
            jobs.append("</spoolInfo><printJobAttribute>");
            for (String f : ATTRIBUTE_FIELDS) {
                jobs.append('<').append(f).append('>').append(esc(job.get(f))).append("</").append(f).append('>');
            }
            String host = ex.getLocalAddress().getAddress().getHostAddress();
            jobs.append("</printJobAttribute><storageInfo><httpPort>").append(getPort()).append("</httpPort><httpsPort>")
                    .append("</httpsPort><type>server</type><hostInfo><hostName>").append(esc(ex.getLocalAddress().getHostName()))
                    .append("</hostName><v4Address>").append(host.contains(":") ? "" : host).append("</v4Address><v6Address>")
                    .append(host.contains(":") ? host : "").append("</v6Address></hostInfo></storageInfo></printJobs>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><getPrintJobListResponse><errorCode>0</errorCode><totalCount>"
                + count + "</totalCount>" + jobs + "</getPrintJobListResponse>";
    }

    /** The user's job with this id, or null. */
    private PrintJob ownJob(String user, String id) {
        for (PrintJob job : printJobs) {
            if (job.get("id").equals(id) && job.get("owner").equals(user)) {
                return job;
            }
        }
        return null;
    }

    private String releaseJob(Document req) {
        Element root = req.getDocumentElement();
        String user = userFor(text(root, "credentialId"));
        if (user == null) {
            return code("releasePrintDataResponse", 1400);
        }
        Element target = first(root, "targetJob");
        PrintJob job = target == null ? null : ownJob(user, text(target, "id"));
        if (job == null) {
            return code("releasePrintDataResponse", 3);
        }
        printJobs.remove(job);
        job.fields.put("requestHost", text(root, "requestHost"));
        job.fields.put("printCount", String.valueOf(Integer.parseInt("0" + job.get("printCount")) + 1));
        releasedJobs.add(job);
        return code("releasePrintDataResponse", 0);
    }

    private String deleteJobs(Document req) {
        Element root = req.getDocumentElement();
        String user = userFor(text(root, "credentialId"));
        if (user == null) {
            return code("deletePrintJobsResponse", 1400);
        }
        List<PrintJob> targets = new ArrayList<>();
        for (Element t : children(root, "targetJobs")) {
            PrintJob job = ownJob(user, text(t, "id"));
            if (job == null) {
                return code("deletePrintJobsResponse", 3);
            }
            targets.add(job);
        }
        printJobs.removeAll(targets);
        return code("deletePrintJobsResponse", targets.isEmpty() ? 3 : 0);
    }

    private String queueNames() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode>");
        for (Element q : children(queues, "printerInfo")) {
            sb.append("<queue id=\"").append(esc(q.getAttribute("id"))).append("\" name=\"")
                    .append(esc(q.getAttribute("name"))).append("\"/>");
        }
        return sb.append("</response>").toString();
    }

    private String queueInfo(String query) throws Exception {
        String id = query == null ? "" : java.net.URLDecoder.decode(query.replaceFirst("^id=", ""), "UTF-8");
        Element q = queue(id);
        if (q == null) {
            return code("response", 3);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode>" + serialize(q) + "</response>";
    }

    private Element queue(String id) {
        for (Element q : children(queues, "printerInfo")) {
            if (q.getAttribute("id").equals(id)) {
                return q;
            }
        }
        return null;
    }

    private String postBinaryData(List<Part> parts, HttpExchange ex) throws Exception {
        String user = userFor(partText(parts, "credentials"));
        if (user == null) {
            throw new HttpError(401, "unknown credentials");
        }
        Element q = queue(partText(parts, "id"));
        if (q == null || part(parts, "input") == null) {
            throw new HttpError(400, "unknown queue or no document");
        }
        byte[] data = part(parts, "input").data;
        PrintJob job = new PrintJob();
        synchronized (this) {
            job.fields.put("id", String.valueOf(nextJobId++));
        }
        job.fields.put("owner", user);
        job.fields.put("creationTime", String.valueOf(System.currentTimeMillis()));
        job.fields.put("printCount", "0");
        job.fields.put("status", "stored");
        job.fields.put("driverName", q.getAttribute("driverName"));
        job.fields.put("portType", "http");
        job.fields.put("vendor", q.getAttribute("vendor"));
        job.fields.put("name", partText(parts, "joblabel"));
        Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(data, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (m.find()) {
            pages++;
        }
        job.fields.put("pageCount", String.valueOf(Math.max(pages, 1)));
        boolean color = partText(parts, "colorModes").equalsIgnoreCase("COLOR_MODE_COLOR");
        job.fields.put("color", color ? "color" : "mono");
        job.fields.put("colorDetail", color ? "fullColor" : "blackAndWhite");
        job.fields.put("copies", partText(parts, "copies").isEmpty() ? "1" : partText(parts, "copies"));
        job.fields.put("copiesType", "collate");
        job.fields.put("dataSize", String.valueOf(data.length));
        job.fields.put("duplex", "simplex");
        job.fields.put("layout", Boolean.parseBoolean(partText(parts, "portrait")) ? "portrait" : "landscape");
        job.fields.put("paperSize", partText(parts, "mediaSizes"));
        job.fields.put("pdl", "pdf");
        job.fields.put("xscJobId", UUID.randomUUID().toString());
        job.fields.put("processName", "mobilePrint");
        job.fields.put("queue", q.getAttribute("id"));
        job.fields.put("resolution", partText(parts, "resolutions[hDpi]") + "x" + partText(parts, "resolutions[vDpi]"));
        job.data = data;
        printJobs.add(job);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode><jobId>" + job.get("id")
                + "</jobId></response>";
    }

    // ---- helpers

    static Part part(List<Part> parts, String name) {
        for (Part p : parts) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    static String partText(List<Part> parts, String name) {
        Part p = part(parts, name);
        return p == null ? "" : p.text();
    }

    static String code(String root, int code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><errorCode>" + code + "</errorCode></" + root + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Element load(String name) throws Exception {
        return parse(Files.readAllBytes(new File(dataDir, name).toPath())).getDocumentElement();
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String serialize(Node node) throws Exception {
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** Descendant elements with this name (any name when null), in document order. */
    static List<Element> descendants(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(name == null ? "*" : name);
        for (int i = 0; i < nl.getLength(); i++) {
            list.add((Element) nl.item(i));
        }
        return list;
    }

    static Element first(Element parent, String name) {
        NodeList nl = parent.getElementsByTagName(name);
        return nl.getLength() == 0 ? null : (Element) nl.item(0);
    }

    /** Trimmed text of the first descendant with this name, or "". */
    static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /** Parts of a multipart/form-data body, in order. */
    static List<Part> multipart(byte[] body, String contentType) throws HttpError {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) {
            throw new HttpError(400, "not multipart");
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = next - 2;
            Part p = new Part();
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            p.name = nm.find() ? nm.group(1) : "";
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            p.fileName = fm.find() ? fm.group(1) : null;
            p.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
