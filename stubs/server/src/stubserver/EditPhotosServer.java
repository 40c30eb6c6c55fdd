/*
 * Part of the local stand-in for the app's backend (see AppServer): the listing photo editor
 * (EditListingPhotosFragment, EditPhotoFragment, EditPhotoTask through ApiManager/MraApiService).
 * The listing agent's details of an own listing carry an "Edit Photos" action, photoupload://{guid}, where the guid
 * names the listing (guid(listing)); the paths under it:
 *   GET  /mls-update/images/{guid}            MraApiService.getPhotoOptions (PhotoOptionsParser): the photos in their
 *                                             order, the caption and description fields, the action paths below
 *   POST /mls-update/images/{guid}/add        MraApiService.uploadImage: multipart (file, title, description) with
 *                                             the listing agent's Basic credentials; a file that isn't a JPEG
 *                                             image (a PNG, or nothing ImageIO reads) is refused with 422
 *   POST /mls-update/images/{guid}/edit       JSON id, title, description (an empty description keeps the old one)
 *   POST /mls-update/images/{guid}/delete     JSON id
 *   POST /mls-update/images/{guid}/rearrange  JSON order: every photo id of the listing, comma separated
 *   GET  /mls-update/photo/{id}.jpg           an uploaded photo
 * A listing's photos start as its listing images (captions from data/edit-photos.json); what the app posts is kept
 * in memory.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import stubserver.AppServer.Listing;
import stubserver.AppServer.Req;
import stubserver.AppServer.Resp;

public final class EditPhotosServer {
    /** one photo of a listing; bytes null for a listing image */
    public static final class Photo {
        public final String id;
        public String title, description;
        final byte[] bytes;

        Photo(String id, String title, String description, byte[] bytes) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.bytes = bytes;
        }
    }

    final AppServer app;
    final Map<String, Object> data;
    final Map<String, List<Photo>> photos = new ConcurrentHashMap<>();     // listing key -> photos in their order
    int nextId = 1;

    private static final Map<AppServer, EditPhotosServer> SERVERS = new ConcurrentHashMap<>();

    public static EditPhotosServer of(AppServer app) {
        return SERVERS.computeIfAbsent(app, EditPhotosServer::new);
    }

    @SuppressWarnings("unchecked")
    EditPhotosServer(AppServer app) {
        this.app = app;
        try {
            Path dir = Path.of(System.getProperty("server.data", "stubs/server/data"));
            data = (Map<String, Object>) AppServer.Json.parse(Files.readString(dir.resolve("edit-photos.json")));
        } catch (Exception e) {
            throw new IllegalStateException("edit-photos.json", e);
        }
    }

    /** the token of the listing's photo editor, given only to its agent */
    static String guid(Listing l) {
        return UUID.nameUUIDFromBytes(("edit-photos:" + l.key()).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** the details' "Edit Photos" action, for the listing's own agent only (null for anyone else) */
    static Map<String, Object> action(AppServer s, Req r, Listing l) {
        Map<String, Object> agent = s.mlsAgent(r);
        if (agent == null || !l.agentId.equals(agent.get("agent_id"))) return null;
        return Map.of("title", "Edit Photos", "action", "edit-photos", "url", "photoupload://" + guid(l), "icon", "edit-photos");
    }

    Listing listing(String guid) {
        for (Listing l : app.listings) if (guid(l).equals(guid)) return l;
        return null;
    }

    /** the listing's photos, in their order */
    @SuppressWarnings("unchecked")
    public synchronized List<Photo> photos(Listing l) {
        return photos.computeIfAbsent(l.key(), k -> {
            List<Object> titles = (List<Object>) data.get("seed_titles");
            List<Photo> list = new ArrayList<>();
            for (int n = 1; n <= l.photos; n++) list.add(new Photo(l.mls + "-" + n, (String) titles.get((n - 1) % titles.size()), "", null));
            return list;
        });
    }

    public List<Photo> photos(int mlsId, String mls) {
        return photos(app.listing(mlsId, mls));
    }

    static Resp refused(int status, String message) {
        return AppServer.json(status, Map.of("success", false, "error-messages", List.of(message)));
    }

    synchronized Resp options(Req r, String guid) {
        Listing l = listing(guid);
        if (l == null) return AppServer.error(404, "There is no such listing.", guid);
        List<Object> images = new ArrayList<>();
        for (Photo p : photos(l)) {
            Map<String, Object> img = new LinkedHashMap<>();
            img.put("id", p.id);
            img.put("url", p.bytes != null ? r.base + "/mls-update/photo/" + p.id + ".jpg" : l.imageUrl(r.base, "m", Integer.parseInt(p.id.substring(p.id.lastIndexOf('-') + 1))));
            img.put("title", p.title);
            img.put("description", p.description);
            images.add(img);
        }
        String base = "/mls-update/images/" + guid + "/";
        Map<String, Object> actions = new LinkedHashMap<>();
        for (String a : new String[]{"add", "edit", "delete", "rearrange"}) actions.put(a, base + a);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("images", images);
        out.put("fields", data.get("fields"));
        out.put("actions", actions);
        return AppServer.json(out);
    }

    synchronized Resp change(Req r, String guid, String action) throws Exception {
        Listing l = listing(guid);
        if (l == null) return AppServer.error(404, "There is no such listing.", guid);
        if (!"POST".equals(r.method)) return AppServer.error(405, "Method not allowed", r.method);
        List<Photo> list = photos(l);
        if (action.equals("add")) return add(r, l, list);
        Map<?, ?> body = r.json instanceof Map ? (Map<?, ?>) r.json : Map.of();
        String id = (String) body.get("id");
        Photo photo = list.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
        switch (action) {
            case "edit":
                if (photo == null) return AppServer.error(404, "There is no such photo.", String.valueOf(id));
                String title = (String) body.get("title"), description = (String) body.get("description");
                if (title == null || title.isBlank()) return refused(400, "A photo needs a caption.");
                photo.title = title.trim();
                if (description != null && !description.isEmpty()) photo.description = description;
                break;
            case "delete":
                if (photo == null) return AppServer.error(404, "There is no such photo.", String.valueOf(id));
                list.remove(photo);
                break;
            default: {                                          // rearrange
                List<String> order = Arrays.asList(String.valueOf(body.get("order")).split(","));
                List<String> ids = list.stream().map(p -> p.id).toList();
                if (order.size() != ids.size() || !new HashSet<>(order).equals(new HashSet<>(ids))) {
                    return refused(400, "The order must name every photo of the listing once.");
                }
                list.sort((a, b) -> order.indexOf(a.id) - order.indexOf(b.id));
            }
        }
        return AppServer.json(Map.of("success", true, "error-messages", List.of()));
    }

    /** multipart form: file, title, description (MraApiService.postImageFile), by the listing's agent */
    Resp add(Req r, Listing l, List<Photo> list) throws Exception {
        Map<String, Object> agent = app.agentByCredentials(r.credentials());
        if (agent == null || !l.agentId.equals(agent.get("agent_id"))) return refused(403, "Only the listing agent may add photos.");
        Map<String, byte[]> parts = multipart(r);
        if (parts == null) return refused(400, "The photo must be sent as a multipart form.");
        byte[] file = parts.get("file");
        if (file == null || file.length < 3 || (file[0] & 0xff) != 0xff || (file[1] & 0xff) != 0xd8
                || ImageIO.read(new ByteArrayInputStream(file)) == null) {
            return refused(422, "The file is not a JPEG image. Listing photos must be JPEG photos.");
        }
        String title = parts.containsKey("title") ? new String(parts.get("title"), StandardCharsets.UTF_8) : "";
        if (title.isBlank()) return refused(422, "A photo needs a caption.");
        String description = parts.containsKey("description") ? new String(parts.get("description"), StandardCharsets.UTF_8) : "";
        list.add(new Photo("u" + nextId++, title, description, file));
        return AppServer.json(Map.of("success", true, "error-messages", List.of()));
    }

    /** the parts of a multipart/form-data request by field name; null when it is not one */
    static Map<String, byte[]> multipart(Req r) {
        String type = String.valueOf(r.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) return null;
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String s = new String(r.bytes, StandardCharsets.ISO_8859_1);    // one char per byte
        String delimiter = "--" + type.substring(at + 9).replace("\"", "");
        int start = s.indexOf(delimiter);
        while (start >= 0) {
            int headersAt = start + delimiter.length();
            if (s.startsWith("--", headersAt)) break;                 // the closing delimiter
            int headersEnd = s.indexOf("\r\n\r\n", headersAt);
            int next = s.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = s.substring(headersAt, headersEnd);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                String field = headers.substring(name + 6, headers.indexOf('"', name + 6));
                parts.put(field, s.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return parts;
    }

    synchronized Resp photo(String id) {
        for (List<Photo> list : photos.values()) {
            for (Photo p : list) if (p.id.equals(id) && p.bytes != null) return new Resp(200, "image/jpeg", p.bytes);
        }
        return AppServer.error(404, "No such photo", id);
    }
}
