/*
 * A plain stand-in of the SDK server's H5 resource update services (update.match.check and
 * update.package.down) for local runs and tests. It holds one project (seeded from
 * stubs/update/project.json and the node files beside it): update.match.check compares the
 * client's project number and node versions with it and answers its project number and nodes,
 * with a package file name for each node the client lacks or has in another version (all of them
 * when the project number differs); update.package.down answers the named node's files zipped at
 * request time, with a node.json listing the node's deletions. Tests may change the project.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.uc.gamesdk.util.IoUtils;

public class UpdateServices {

    /** A node of the stand-in's project. */
    public static class Node {
        public String nbr;
        public String ver;
        public String entry;
        /** File path inside the node (may contain "/") to content. */
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        /** Paths (relative to the node) the client is told to delete, written to node.json. */
        public final List<String> deletes = new ArrayList<String>();
        /** The package file name given to the client; null: "<nbr>_<ver>.zip". */
        public String file;

        public String fileName() {
            return file != null ? file : nbr + "_" + ver + ".zip";
        }
    }

    public volatile String projectNbr;
    /** The project's nodes by number, in order. */
    public final Map<String, Node> nodes = new LinkedHashMap<String, Node>();

    public static void install(SdkServerStub server) {
        final UpdateServices update = new UpdateServices();
        update.load("/stubs/update/");
        server.putComponent(update);
        server.register("update.match.check", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return update.matchCheck(request.optJSONObject("data"));
            }
        });
        server.register("update.package.down", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return update.packageDown(request.optJSONObject("data"));
            }
        });
    }

    public synchronized Node node(String nbr) {
        return nodes.get(nbr);
    }

    private synchronized JSONObject matchCheck(JSONObject data) throws SdkServerStub.Failure {
        try {
            Map<String, String> clientVers = new HashMap<String, String>();
            JSONArray clientNodes = data == null ? null : data.optJSONArray("nodes");
            for (int i = 0; clientNodes != null && i < clientNodes.length(); i++) {
                JSONObject n = clientNodes.getJSONObject(i);
                clientVers.put(n.optString("nbr"), n.optString("ver"));
            }
            boolean sameProject = data != null && projectNbr.equals(data.optString("projectNbr"));
            JSONArray answerNodes = new JSONArray();
            for (Node node : nodes.values()) {
                boolean upToDate = sameProject && node.ver.equals(clientVers.get(node.nbr));
                answerNodes.put(new JSONObject().put("nbr", node.nbr).put("ver", node.ver).put("entry", node.entry)
                        .put("file", upToDate ? "" : node.fileName()));
            }
            return new JSONObject().put("projectNbr", projectNbr).put("nodes", answerNodes);
        } catch (JSONException e) {
            throw new SdkServerStub.Failure(-2, "bad nodes: " + e.getMessage());
        }
    }

    private synchronized byte[] packageDown(JSONObject data) throws SdkServerStub.Failure {
        String file = data == null ? "" : data.optString("file");
        for (Node node : nodes.values()) {
            if (node.fileName().equals(file)) {
                return zip(node);
            }
        }
        throw new SdkServerStub.Failure(-2, "no such package: " + file);
    }

    private static byte[] zip(Node node) {
        try {
            JSONArray deletes = new JSONArray();
            for (String path : node.deletes) {
                deletes.put(new JSONObject().put("file", path).put("action", "D"));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (Map.Entry<String, byte[]> f : node.files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("node.json"));
            zip.write(new JSONObject().put("files", deletes).toString().getBytes("UTF-8"));
            zip.closeEntry();
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(String dir) {
        try {
            JSONObject project = new JSONObject(new String(read(dir + "project.json"), "UTF-8"));
            projectNbr = project.getString("projectNbr");
            JSONArray list = project.getJSONArray("nodes");
            for (int i = 0; i < list.length(); i++) {
                JSONObject n = list.getJSONObject(i);
                Node node = new Node();
                node.nbr = n.getString("nbr");
                node.ver = n.getString("ver");
                node.entry = n.getString("entry");
                JSONArray files = n.getJSONArray("files");
                for (int j = 0; j < files.length(); j++) {
                    node.files.put(files.getString(j), read(dir + node.nbr + "/" + files.getString(j)));
                }
                JSONArray deletes = n.optJSONArray("deletes");
                for (int j = 0; deletes != null && j < deletes.length(); j++) {
                    node.deletes.add(deletes.getString(j));
                }
                nodes.put(node.nbr, node);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(String resource) throws IOException {
        InputStream in = UpdateServices.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("missing " + resource);
        }
        try {
            return IoUtils.readBytes(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
