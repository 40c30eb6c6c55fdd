/*
 * Part of the local stand-in for the app's backend (see AppServer): the MLS API's agent tools that the app reaches
 * through MraApiService when the brand enables the MRA API (mraApiEnabled): the signed-in agent's contacts
 * (/mlsapi/contacts/{sc}/index|add|update/{id}, MatrixContactParser) and general carts, one per property type
 * (/mlsapi/generalCarts/{sc}/contents|add, CartInfoListParser and ListingKeysParser) and the agent's profile
 * (/exampleco/update_profile_info/{sc}, EditProfileData) and photo (/listingsapp/update_profile_photo/{sc}, multipart
 * agent_photo, served back at /listingsapp/agent_photo/{agent id}). Seeded from
 * stubs/server/data/agent-tools.json; what the app posts is kept in memory, per agent.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class AgentToolsServer {
    static final String[] CONTACT_FIELDS = {"FirstName", "LastName", "Email", "PhoneHome", "PhoneMobile", "PhoneOffice"};
    static final String[] CART_TABLES = {"", "RES", "MUL", "LND", "RNT", "COM"};          // by listing type

    final AppServer app;
    final Map<String, List<Map<String, Object>>> contacts = new ConcurrentHashMap<>();   // agent id -> contacts
    final Map<String, Map<String, List<String>>> carts = new ConcurrentHashMap<>();      // agent id -> table -> uids
    final Map<String, Map<String, Object>> profiles = new ConcurrentHashMap<>();             // agent id -> profile
    final Map<String, byte[]> photos = new ConcurrentHashMap<>();                             // agent id -> uploaded photo
    int nextContactId = 9001;

    private static final Map<AppServer, AgentToolsServer> SERVERS = new ConcurrentHashMap<>();

    static AgentToolsServer of(AppServer app) {
        return SERVERS.computeIfAbsent(app, AgentToolsServer::new);
    }

    @SuppressWarnings("unchecked")
    AgentToolsServer(AppServer app) {
        this.app = app;
        Path dir = Path.of(System.getProperty("server.data", "stubs/server/data"));
        try {
            Map<String, Object> data = (Map<String, Object>) AppServer.Json.parse(Files.readString(dir.resolve("agent-tools.json")));
            ((Map<String, Object>) data.get("contacts")).forEach((agent, list) -> {
                List<Map<String, Object>> copy = new ArrayList<>();
                for (Object c : (List<Object>) list) copy.add(new LinkedHashMap<>((Map<String, Object>) c));
                contacts.put(agent, copy);
            });
            ((Map<String, Object>) data.get("carts")).forEach((agent, tables) -> {
                Map<String, List<String>> copy = new LinkedHashMap<>();
                ((Map<String, Object>) tables).forEach((t, uids) -> copy.put(t, new ArrayList<>((List<String>) uids)));
                carts.put(agent, copy);
            });
        } catch (Exception e) {
            throw new IllegalStateException("agent-tools.json", e);
        }
    }

    private Map<String, Object> agent(AppServer.Req r, String shortCode) {
        return app.isCustomer(shortCode) ? app.mlsAgent(r) : null;
    }

    private static AppServer.Resp signIn() {
        return AppServer.error(401, "Please sign in.", "401 Authorization Required");
    }

    /** {"Contacts": [...]} of the signed-in agent */
    AppServer.Resp contacts(AppServer.Req r, String shortCode) {
        Map<String, Object> a = agent(r, shortCode);
        if (a == null) return signIn();
        return AppServer.json(Map.of("Contacts", contacts.getOrDefault((String) a.get("agent_id"), List.of())));
    }

    /** POST FirstName, LastName, Email, PhoneHome, PhoneMobile, PhoneOffice: adds (id null) or updates a contact */
    synchronized AppServer.Resp saveContact(AppServer.Req r, String shortCode, String id) {
        Map<String, Object> a = agent(r, shortCode);
        if (a == null) return signIn();
        if (!"POST".equals(r.method)) return AppServer.error(405, "Method not allowed", r.method);
        String first = r.p("FirstName"), last = r.p("LastName"), email = r.p("Email");
        if ((first == null || first.isBlank()) && (last == null || last.isBlank())) {
            return AppServer.error(422, "A contact needs a name.", "FirstName or LastName is required");
        }
        if (email != null && !email.isBlank() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return AppServer.error(422, "The email address is not valid.", email);
        }
        List<Map<String, Object>> list = contacts.computeIfAbsent((String) a.get("agent_id"), k -> new ArrayList<>());
        Map<String, Object> contact = null;
        if (id == null) {
            contact = new LinkedHashMap<>();
            contact.put("ID", nextContactId++);
            list.add(contact);
        } else {
            for (Map<String, Object> c : list) if (String.valueOf(AppServer.Listing.num(c, "ID").intValue()).equals(id)) contact = c;
            if (contact == null) return AppServer.error(404, "There is no such contact.", id);
        }
        for (String f : CONTACT_FIELDS) contact.put(f, r.p(f) == null ? "" : r.p(f));
        return AppServer.json(contact);
    }

    /** {"Carts": [{TableID, TableName, TotalInCart}], "Listings": [{TableID, ListingKeys}]} */
    AppServer.Resp cartContents(AppServer.Req r, String shortCode) {
        Map<String, Object> a = agent(r, shortCode);
        if (a == null) return signIn();
        List<Object> cartList = new ArrayList<>(), listings = new ArrayList<>();
        carts.getOrDefault((String) a.get("agent_id"), Map.of()).forEach((table, uids) -> {
            cartList.add(Map.of("TableID", table, "TableName", table, "TotalInCart", uids.size()));
            listings.add(Map.of("TableID", table, "ListingKeys", uids));
        });
        return AppServer.json(Map.of("Carts", cartList, "Listings", listings));
    }

    /** POST ListingKey (a listing uid): adds the listing to the cart of its property type */
    synchronized AppServer.Resp addToCart(AppServer.Req r, String shortCode) {
        Map<String, Object> a = agent(r, shortCode);
        if (a == null) return signIn();
        String key = r.p("ListingKey");
        AppServer.Listing l = app.listings.stream().filter(x -> x.uid.equals(key)).findFirst().orElse(null);
        if (l == null) return AppServer.error(404, "There is no such listing.", String.valueOf(key));
        List<String> cart = carts.computeIfAbsent((String) a.get("agent_id"), k -> new LinkedHashMap<>())
                .computeIfAbsent(CART_TABLES[l.type], k -> new ArrayList<>());
        if (!cart.contains(key)) cart.add(key);
        return AppServer.json(Map.of("status", "success", "TableID", CART_TABLES[l.type], "TotalInCart", cart.size()));
    }

    /** POST JSON first_name, last_name, office_name, phone_number, email_address (EditProfileFragment, EditProfileData) */
    synchronized AppServer.Resp updateProfile(AppServer.Req r, String shortCode) {
        Map<String, Object> a = agent(r, shortCode);
        if (a == null) return signIn();
        @SuppressWarnings("unchecked")
        Map<String, Object> body = r.json instanceof Map ? (Map<String, Object>) r.json : Map.of();
        String email = String.valueOf(body.getOrDefault("email_address", ""));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return AppServer.json(Map.of("status", "error", "error", "The email address is not valid."));
        }
        Map<String, Object> profile = profiles.computeIfAbsent((String) a.get("agent_id"), k -> new LinkedHashMap<>());
        for (String f : new String[]{"first_name", "last_name", "office_name", "phone_number", "email_address"}) {
            profile.put(f, String.valueOf(body.getOrDefault(f, profile.getOrDefault(f, ""))));
        }
        Map<String, Object> out = new LinkedHashMap<>(profile);
        out.put("status", "success");
        out.put("success", "Your profile has been updated.");
        return AppServer.json(out);
    }

    /** POST multipart agent_photo (CropImageFragment.PhotoUploadTask): keeps the image as the agent's photo, answers its URL */
    synchronized AppServer.Resp updatePhoto(AppServer.Req r, String shortCode) throws Exception {
        Map<String, Object> a = agent(r, shortCode);
        if (a == null) return signIn();
        Map<String, byte[]> parts = EditPhotosServer.multipart(r);
        byte[] file = parts == null ? null : parts.get("agent_photo");
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (image == null) return AppServer.json(Map.of("status", "error", "error", "The photo is not an image."));
        String id = (String) a.get("agent_id");
        photos.put(id, file);
        Map<String, Object> profile = profiles.computeIfAbsent(id, k -> new LinkedHashMap<>());
        profile.put("photo_url", r.base + "/listingsapp/agent_photo/" + id);
        profile.put("photo_width", String.valueOf(image.getWidth()));
        profile.put("photo_height", String.valueOf(image.getHeight()));
        Map<String, Object> out = new LinkedHashMap<>(profile);
        out.put("status", "success");
        return AppServer.json(out);
    }

    AppServer.Resp photo(String agentId) throws Exception {
        byte[] b = photos.get(agentId);
        if (b == null) return AppServer.error(404, "No such photo", agentId);
        return new AppServer.Resp(200, URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b)), b);
    }
}
