// Stand-in for the product server's workflow services: SSA method calls and job submits, answered as zips from the profile data.
package com.velralio.standin.server;

import static com.velralio.standin.server.StandInServer.children;
import static com.velralio.standin.server.StandInServer.code;
import static com.velralio.standin.server.StandInServer.esc;
import static com.velralio.standin.server.StandInServer.text;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowService {

    /** A Request.xml received at submitJob, with the user it came from and all parts sent. */
    public static class SubmittedJob {
        public String user;
        public String projectId;
        public String submissionId;
        public String requestXml;
        /** "metadata.<property>" and "<serviceId>.<property>", decrypted; lists joined with ";". */
        public final Map<String, String> values = new LinkedHashMap<>();
        public final List<String> services = new ArrayList<>();
        public final List<StandInServer.Part> images = new ArrayList<>();
        public List<StandInServer.Part> parts;
    }

    final List<SubmittedJob> submitted = new CopyOnWriteArrayList<>();
    private final StandInServer server;
    private final Element profile;

    WorkflowService(StandInServer server) {
        this.server = server;
        this.profile = server.profile;
    }

    /** A profile key wrapped as the client's EncryptUtil.decryptKey unwraps it (PBE, zero salt, 10 rounds). */
    byte[] wrapKey(String keyAttribute, String passwordAttribute) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(profile.getAttribute(passwordAttribute).toCharArray());
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(spec),
                new PBEParameterSpec(new byte[8], 10));
        return cipher.doFinal(HexFormat.of().parseHex(profile.getAttribute(keyAttribute)));
    }

    /** Hex of Blowfish/CBC as the client's EncryptUtil.decryptBlowfish reads it. */
    String blowfish(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(profile.getAttribute("bfKey")), "Blowfish"),
                new IvParameterSpec(HexFormat.of().parseHex(profile.getAttribute("bfIv"))));
        return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    byte[] callSsaMethod(Document req) throws Exception {
        Element root = req.getDocumentElement();
        String method = root.getAttribute("name");
        switch (method) {
            case "getDistSettingItemProp":
                if (!text(root, "itemId").equals(profile.getAttribute("id"))) {
                    return response(code("response", 3));
                }
                return response("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"
                        + "<errorCode>0</errorCode><result type=\"map\">"
                        + "<key id=\"itemId\" type=\"string\">" + esc(profile.getAttribute("id")) + "</key>"
                        + "<key id=\"version\" type=\"string\">" + esc(profile.getAttribute("version")) + "</key>"
                        + "<key id=\"systemVersion\" type=\"string\">" + esc(profile.getAttribute("systemVersion")) + "</key>"
                        + "</result></response>");
            case "changeScreen":
                return changeScreen(screenId(root), text(root, "fileid"));
            case "getUI": {
                Element service = service(text(root, "currentProjectId"), text(root, "pluginId"), text(root, "pluginIndex"));
                return service == null ? response(code("response", 3))
                        : screenFile(text(root, "currentProjectId"), text(root, "screenId"));
            }
            case "getParameters":
                return getParameters(service(text(root, "currentProjectId"), text(root, "pluginId"), text(root, "pluginIndex")));
            default:
                return response(code("response", 3));
        }
    }

    private static String screenId(Element root) {
        for (Element key : children((Element) root.getElementsByTagName("targetid").item(0), "key")) {
            if (key.getAttribute("id").equals("screenId")) {
                return key.getTextContent().trim();
            }
        }
        return "";
    }

    private byte[] changeScreen(String screenId, String file) throws Exception {
        if (screenId.equals(profile.getAttribute("id")) && file.equals("ProjectSelector")) {
            return StandInServer.zip(Collections.singletonMap(file, projectSelector().getBytes(StandardCharsets.UTF_8)));
        }
        Element project = project(screenId);
        if (project == null) {
            return response(code("response", 3));
        }
        if (file.equals("ServiceHome")) {
            return StandInServer.zip(Collections.singletonMap(file, serviceHome(project).getBytes(StandardCharsets.UTF_8)));
        }
        return screenFile(screenId, file);
    }

    /** A screen of a project, stored as screens/<projectId>/<name>.xml, zipped under its name. */
    private byte[] screenFile(String projectId, String name) throws Exception {
        File f = new File(new File(new File(server.getDataDir(), "screens"), projectId), name + ".xml");
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            return response(code("response", 3));
        }
        return StandInServer.zip(Collections.singletonMap(name, Files.readAllBytes(f.toPath())));
    }

    private String projectSelector() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><screen id=\"ProjectSelector\">");
        for (Element group : children(profile, "group")) {
            sb.append("<window id=\"").append(esc(group.getAttribute("id"))).append("\" type=\"ScrollWindow\" label=\"")
                    .append(esc(group.getAttribute("label"))).append("\">");
            for (Element p : children(group, "project")) {
                sb.append("<part id=\"").append(esc(p.getAttribute("id"))).append("\" type=\"ImageButton\" label=\"")
                        .append(esc(p.getAttribute("label"))).append("\" height=\"").append(esc(p.getAttribute("height")))
                        .append("\" width=\"100\"><option pjType=\"").append(esc(p.getAttribute("pjType"))).append('"');
                for (String a : new String[] {"workflowId", "aplSpecifiedKey"}) {
                    if (p.hasAttribute(a)) {
                        sb.append(' ').append(a).append("=\"").append(esc(p.getAttribute(a))).append('"');
                    }
                }
                sb.append("/></part>");
            }
            sb.append("</window>");
        }
        return sb.append("</screen>").toString();
    }

    private String serviceHome(Element project) {
        String pid = esc(project.getAttribute("id"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><screen id=\"ServiceHome\">"
                + "<window id=\"ServiceHomeWindow\" type=\"ScrollWindow\">");
        int y = 0;
        for (Element s : children(project, "service")) {
            sb.append("<part id=\"").append(esc(s.getAttribute("tagId"))).append("\" type=\"ImageButton\" label=\"")
                    .append(esc(s.getAttribute("label"))).append("\" x=\"0\" y=\"").append(y).append("\" height=\"80\" width=\"100\">")
                    .append("<action id=\"onClick\"><invokeMethod methodName=\"changeScreen\" target=\"\" parameters=\"'dist-setting','")
                    .append(pid).append("','Service','").append(esc(s.getAttribute("id"))).append("'\"/></action>")
                    .append("<action id=\"onInit\"><invokeMethod methodName=\"callPluginMethod\" target=\"\" parameters=\"'output','")
                    .append(pid).append("','isAvailable','").append(esc(s.getAttribute("pluginId"))).append("','")
                    .append(esc(s.getAttribute("pluginIndex"))).append("'\"/></action></part>");
            y += 80;
        }
        return sb.append("</window></screen>").toString();
    }

    private byte[] getParameters(Element service) throws Exception {
        if (service == null) {
            return response(code("response", 3));
        }
        StringBuilder required = new StringBuilder();
        for (Element r : children(service, "required")) {
            required.append("<element type=\"string\">").append(esc(r.getTextContent().trim())).append("</element>");
        }
        StringBuilder encrypted = new StringBuilder("<parameters>");
        for (Element e : children(service, "encrypted")) {
            encrypted.append("<parameter id=\"").append(esc(e.getTextContent().trim())).append("\"/>");
        }
        encrypted.append("</parameters>");
        String withEncryption = Boolean.parseBoolean(service.getAttribute("encryptParameters"))
                ? "<SimpleResult_parameterData_parameter_with_encryption encrypt=\"true\"><data>" + blowfish(encrypted.toString())
                        + "</data></SimpleResult_parameterData_parameter_with_encryption>"
                : encrypted.toString().replace("<parameters>", "").replace("</parameters>", "")
                        .replace("<parameter ", "<SimpleResult_parameterData_parameter_with_encryption encrypt=\"false\" ");
        return response("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode>"
                + "<SimpleResult_parameterData_requiredParameter>" + required + "</SimpleResult_parameterData_requiredParameter>"
                + withEncryption + "</response>");
    }

    /** Request.xml at the job-submit path: doAction, getConfirmText or submitJob. */
    byte[] submitJob(List<StandInServer.Part> parts) throws Exception {
        StandInServer.Part request = StandInServer.part(parts, "Request.xml");
        String user = server.userFor(StandInServer.partText(parts, "Request.CredentialID"));
        if (user == null || request == null) {
            return response(code("response", 1400));
        }
        Element root = StandInServer.parse(request.data).getDocumentElement();
        switch (root.getAttribute("name")) {
            case "doAction":
                return doAction(root);
            case "getConfirmText": {
                Element service = service(text(root, "currentProjectId"), text(root, "pluginId"), text(root, "pluginIndex"));
                if (service == null) {
                    return response(code("response", 3));
                }
                return response("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode><SimpleResult_confirmText>"
                        + esc(service.getAttribute("confirmText").replace("{user}", user)) + "</SimpleResult_confirmText></response>");
            }
            case "submitJob":
                return storeJob(root, user, parts, new String(request.data, StandardCharsets.UTF_8));
            default:
                return response(code("response", 3));
        }
    }

    private byte[] storeJob(Element root, String user, List<StandInServer.Part> parts, String xml) throws Exception {
        Element project = project(text(root, "currentProjectId"));
        if (project == null || !server.mayRun(user, project.getAttribute("workflowId"))) {
            return response(code("response", 3));
        }
        SubmittedJob job = new SubmittedJob();
        job.user = user;
        job.projectId = project.getAttribute("id");
        job.submissionId = text(root, "submissionId");
        job.requestXml = xml;
        job.parts = parts;
        Element metadata = StandInServer.first(root, "metadata");
        if (metadata != null) {
            readKeys(metadata, "metadata.", job.values);
        }
        Element services = StandInServer.first(root, "services");
        for (Element e : services == null ? Collections.<Element>emptyList() : children(services, "element")) {
            String pluginId = "";
            String pluginIndex = "";
            Element properties = null;
            for (Element key : children(e, "key")) {
                if (key.getAttribute("id").equals("pluginId")) {
                    pluginId = key.getTextContent().trim();
                } else if (key.getAttribute("id").equals("pluginIndex")) {
                    pluginIndex = key.getTextContent().trim();
                } else if (key.getAttribute("id").equals("properties")) {
                    properties = key;
                }
            }
            Element service = service(job.projectId, pluginId, pluginIndex);
            if (service == null) {
                return response(code("response", 3));
            }
            String prefix = service.getAttribute("id") + ".";
            if (properties != null) {
                readKeys(properties, prefix, job.values);
            }
            for (Element r : children(service, "required")) {
                if (job.values.getOrDefault(prefix + r.getTextContent().trim(), "").isEmpty()) {
                    return response(code("response", 3));
                }
            }
            job.services.add(service.getAttribute("id"));
        }
        Element files = StandInServer.first(root, "fileid");
        for (Element e : files == null ? Collections.<Element>emptyList() : children(files, "element")) {
            StandInServer.Part image = StandInServer.part(parts, e.getTextContent().trim());
            if (image == null) {
                return response(code("response", 3));
            }
            job.images.add(image);
        }
        submitted.add(job);
        return response(code("response", 0));
    }

    /** Typed keys into values: strings decrypted when encrypt="true", lists joined with ";". */
    private void readKeys(Element map, String prefix, Map<String, String> values) throws Exception {
        for (Element key : children(map, "key")) {
            String value;
            if (key.getAttribute("type").equals("list")) {
                StringBuilder sb = new StringBuilder();
                for (Element element : children(key, "element")) {
                    sb.append(sb.length() > 0 ? ";" : "").append(element.getTextContent().trim());
                }
                value = sb.toString();
            } else {
                value = key.getTextContent().trim();
                if (key.getAttribute("encrypt").equals("true")) {
                    value = decrypt(value);
                }
            }
            values.put(prefix + key.getAttribute("id"), value);
        }
    }

    /** Inverse of the client's EncryptUtil.encrypt: "1-PERPETUATION:" + AES hex, else Blowfish hex. */
    String decrypt(String value) throws Exception {
        boolean aes = value.startsWith("1-PERPETUATION:");
        Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/PKCS5Padding" : "Blowfish/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(HexFormat.of().parseHex(profile.getAttribute(aes ? "aesKey" : "bfKey")), aes ? "AES" : "Blowfish"),
                new IvParameterSpec(HexFormat.of().parseHex(profile.getAttribute(aes ? "aesIv" : "bfIv"))));
        return new String(cipher.doFinal(HexFormat.of().parseHex(value.substring(aes ? 15 : 0))), StandardCharsets.UTF_8);
    }

    /** A control's server event, answered from directory.xml by the control's type in the project's screens. */
    private byte[] doAction(Element root) throws Exception {
        String controlId = text(root, "controlId");
        Element control = control(text(root, "currentProjectId"), controlId);
        if (control == null) {
            return response(code("response", 3));
        }
        String event = text(root, "eventID");
        String keyword = text(root, "keyword").toLowerCase();
        String value = text(root, "value");
        Element directory = server.directory;
        StringBuilder values = new StringBuilder();
        String parameters = "";
        switch (control.getAttribute("type")) {
            case "FolderSelector": {
                Element folders = StandInServer.first(directory, "folders");
                if (event.equalsIgnoreCase("onSearch")) {
                    for (Element f : StandInServer.descendants(folders, "folder")) {
                        if (f.getAttribute("label").toLowerCase().contains(keyword)) {
                            values.append(folder(f));
                        }
                    }
                } else if (event.equalsIgnoreCase("onSelect")) {
                    Element f = folderByValue(folders, value);
                    if (f == null) {
                        return response(code("response", 3));
                    }
                    parameters = "<parameter id=\"folderId\" type=\"1\" encrypt=\"false\">" + esc(f.getAttribute("id")) + "</parameter>";
                } else {
                    Element parent = event.equalsIgnoreCase("onNodeOpen") ? folderByValue(folders, value) : folders;
                    if (parent == null) {
                        return response(code("response", 3));
                    }
                    for (Element f : children(parent, "folder")) {
                        values.append(folder(f));
                    }
                }
                break;
            }
            case "EmailSelector":
                for (Element a : children(StandInServer.first(directory, "addresses"), "address")) {
                    if ((a.getAttribute("name") + " " + a.getAttribute("email")).toLowerCase().contains(keyword)) {
                        values.append("<element id=\"").append(esc(a.getAttribute("email"))).append("\" label=\"")
                                .append(esc(a.getAttribute("name"))).append("\" isLeaf=\"true\">").append(esc(a.getAttribute("email")))
                                .append("</element>");
                    }
                }
                break;
            case "ItemSelector":
                for (Element i : children(StandInServer.first(directory, "items"), "item")) {
                    if (i.getAttribute("label").toLowerCase().contains(keyword)) {
                        values.append("<element id=\"").append(esc(i.getAttribute("value"))).append("\" label=\"")
                                .append(esc(i.getAttribute("label"))).append("\" isLeaf=\"true\">").append(esc(i.getAttribute("value")))
                                .append("</element>");
                    }
                }
                break;
            default:
                return response(code("response", 0));
        }
        return response("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>0</errorCode>"
                + (parameters.isEmpty() ? "<SimpleResult_modAttributes><attribute id=\"" + esc(controlId) + "\" name=\"values\">"
                        + values + "</attribute></SimpleResult_modAttributes>"
                        : "<SimpleResult_parameterData>" + parameters + "</SimpleResult_parameterData>")
                + "</response>");
    }

    private static String folder(Element f) {
        return "<element id=\"" + esc(f.getAttribute("id")) + "\" label=\"" + esc(f.getAttribute("label")) + "\" isLeaf=\""
                + children(f, "folder").isEmpty() + "\" path=\"" + esc(f.getAttribute("value")) + "\">" + esc(f.getAttribute("value"))
                + "</element>";
    }

    private static Element folderByValue(Element folders, String value) {
        for (Element f : StandInServer.descendants(folders, "folder")) {
            if (f.getAttribute("value").equals(value)) {
                return f;
            }
        }
        return null;
    }

    /** The element with this id in any screen file of the project. */
    private Element control(String projectId, String controlId) throws Exception {
        File[] screens = new File(new File(server.getDataDir(), "screens"), projectId).listFiles();
        if (project(projectId) == null || screens == null || controlId.isEmpty()) {
            return null;
        }
        for (File f : screens) {
            for (Element e : StandInServer.descendants(StandInServer.parse(Files.readAllBytes(f.toPath())).getDocumentElement(), null)) {
                if (e.getAttribute("id").equals(controlId) && e.hasAttribute("type")) {
                    return e;
                }
            }
        }
        return null;
    }

    private Element project(String id) {
        for (Element g : children(profile, "group")) {
            for (Element p : children(g, "project")) {
                if (p.getAttribute("id").equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    private Element service(String projectId, String pluginId, String pluginIndex) {
        Element project = project(projectId);
        if (project != null) {
            for (Element s : children(project, "service")) {
                if (s.getAttribute("pluginId").equals(pluginId) && s.getAttribute("pluginIndex").equals(pluginIndex)) {
                    return s;
                }
            }
        }
        return null;
    }

    static byte[] response(String xml) throws java.io.IOException {
        return StandInServer.zip(Collections.singletonMap("Response.xml", xml.getBytes(StandardCharsets.UTF_8)));
    }
}
