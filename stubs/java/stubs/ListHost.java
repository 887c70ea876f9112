/*
 * Stand-in for the list host: serves manifest.json (the version; the lists explicito, evasion,
 * sugerente, detonantes and anuncios; allow; keywords — each with its path and the lower-case
 * SHA-256 of the file) built from the domain lists and keywords it is given, the lists gzipped
 * and the keywords as JSON.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class ListHost extends HttpsStub {

    public ListHost() throws Exception {
        super("127.0.0.1", "127.0.0.1", 0);
    }

    /** Publishes a version: lists maps each list's name to its domains, one a line. */
    public void publish(String version, Map<String, String> lists, String allow, JSONObject keywords)
            throws Exception {
        JSONObject entries = new JSONObject();
        for (String name : new String[] {"explicito", "evasion", "sugerente", "detonantes", "anuncios"}) {
            entries.put(name, file(version + "/" + name + ".txt.gz",
                    gzip(lists.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8))));
        }
        JSONObject manifest = new JSONObject()
                .put("version", version)
                .put("lists", entries)
                .put("allow", file(version + "/permitidos.txt.gz", gzip(allow.getBytes(StandardCharsets.UTF_8))))
                .put("keywords", file(version + "/palabras-clave.json", keywords.toString().getBytes(StandardCharsets.UTF_8)));
        files.put("/manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject file(String path, byte[] content) throws Exception {
        files.put("/" + path, content);
        return new JSONObject().put("path", path).put("sha256", sha256(content));
    }
}
