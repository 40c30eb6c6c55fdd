/*
 * Part of the local stand-in server (see AppServer): the listing-details paths.
 * Answers are computed from AppServer's listings (listings.json, through its own loader) and the amenities, schools
 * and MLS disclosures of data/listing-details.json:
 *   /listing/details/{mlsId}/{mls}.json       ListingDetailsActivity (RetryingFetchTask -> ListingDetailsFactory):
 *                                             the header and the server-defined tabs of widgets
 *   /listing/amenities/{mlsId}/{mls}          AmenityDataTask: amenities within 3 km, grouped by category
 *   /listing/boundaries/{mlsId}/{mls}         BoundaryPolygonTask: the area boundaries that hold the listing
 *   /listing/walkscore/{mlsId}/{mls}          WalkScoreWidget: a score from the amenities around the listing
 *   /listing/docs/{mlsId}/{mls}.pdf           PDFViewerFragment: a one-page PDF fact sheet of the listing
 *   /listings/request-info|request-showing/{mlsId}/{mls}   ShowingRequestTask (ResponseStatusMapper)
 *   /mortgage/request/{mlsId}/{mls}           MortgageRequestFormFragment.LeadSubmitTask (ResponseStatusMapper)
 * Posted requests are kept in memory (requests) and checked as a server would: a known listing, a valid email.
 * The Matrix API an agent brand saves listings to carts with (SaveToCartTask -> ApiManager -> MatrixRetryApi/MatrixHttpApi),
 * its agents those of agents.json (matrix id = the agent's first MLS agent id), app id, salt and carts data "matrix":
 *   /matrix/saml                               MatrixHttpApi.login: username/password -> a SAML token and its date
 *   /matrix/v2/Account/Login/{appId}/{md5(appId+date+salt)+date}   the signed login with the token -> the agent
 *   /matrix/v2/GeneralCarts/Add/{matrixId}/{cartId}   ListingKey (a listing uid) into one of the agent's carts (matrixCarts)
 *   /matrix/v2/Contacts/Index/{matrixId}, /Contacts/Details/{id}   the agent's contacts ("contacts"), a contact with its auto-emails
 *   /matrix/v2/AutoEmails/Results/{id}         the listing keys an auto-email sends (MatrixContactParser, ListingKeysParser)
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import stubserver.AppServer.Listing;
import stubserver.AppServer.Req;
import stubserver.AppServer.Resp;

/**
 * Serves these paths as static methods over one lazily loaded, shared copy of listing-details.json
 * and AppServer's listings; most listing paths look the listing up by mlsId and mls and answer 404
 * when it is unknown, while request answers with an error status in JSON instead. details builds
 * the Overview, Facts and More tabs, whose widgets only link to the amenities, boundaries,
 * walkscore and PDF paths the client fetches later. The Matrix calls must come in order:
 * matrixSaml stores a token for the agent, and matrixLogin removes it once the signature checks
 * out and records the agent's matrix id in matrixSessions, which the cart, contact and auto-email
 * paths then require.
 */
public final class ListingDetailsServer {
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    static final String[] CATEGORIES = {"COFFEE", "FOOD", "FUN", "SCHOOLS", "SHOPPING"};

    /** every accepted request-info, showing and mortgage request: kind, listing key and the posted fields */
    public static final List<Map<String, Object>> requests = new CopyOnWriteArrayList<>();
    private static Map<String, Object> data;
    /** Matrix: SAML tokens and signed-in matrix ids to their agents; the listing uids in each cart id */
    static final Map<String, Map<String, Object>> samlTokens = new java.util.concurrent.ConcurrentHashMap<>(), matrixSessions = new java.util.concurrent.ConcurrentHashMap<>();
    public static final Map<String, List<String>> matrixCarts = new java.util.concurrent.ConcurrentHashMap<>();

    private ListingDetailsServer() {
    }

    @SuppressWarnings("unchecked")
    static synchronized Map<String, Object> data() throws Exception {
        if (data == null) {
            Path file = Path.of(System.getProperty("server.data", "stubs/server/data"), "listing-details.json");
            data = (Map<String, Object>) AppServer.Json.parse(Files.readString(file));
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) data().get(key);
    }

    static String money(double v) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(v).replace(".00", "");
    }

    static Map<String, Object> widget(String type, String title) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("type", type);
        if (title != null) w.put("title", title);
        return w;
    }

    static Map<String, Object> row(String label, Object value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("label", label);
        r.put("value", String.valueOf(value));
        return r;
    }

    static Map<String, Object> tab(String name, List<Map<String, Object>> widgets) {
        return Map.of("name", name, "widgets", widgets);
    }

    /** the listing's header and tabs in the widget JSON of ListingDetailsFactory */
    static Resp details(AppServer s, Req r, int mlsId, String mls) throws Exception {
        Listing l = s.listing(mlsId, mls);
        if (l == null) return AppServer.error(404, "There is no such listing.", mlsId + "/" + mls);
        String base = r.base + "/listing/";
        String key = mlsId + "/" + mls;

        Map<String, Object> header = widget("HeaderWidget", null);
        header.put("title", l.address);
        header.put("labels", List.of(row("Price", money(l.price) + (l.type == 4 ? "/mo" : "")), row("Beds", l.beds),
                row("Baths", AppServer.Json.text(l.baths)), row("Sq Ft", NumberFormat.getIntegerInstance(Locale.US).format(l.sqft))));

        List<Map<String, Object>> overview = new ArrayList<>();
        Map<String, Object> remarks = widget("RemarksWidget", null);
        remarks.put("public_remarks_title", "Remarks");
        remarks.put("public_remarks", l.d.get("remarks"));
        overview.add(remarks);
        List<String> openHouses = l.openHouses();
        if (!openHouses.isEmpty()) {
            Map<String, Object> oh = widget("OpenHouseWidget", null);
            oh.put("open_house_title", "Open Houses");
            List<Object> values = new ArrayList<>();
            for (String o : openHouses) {                  // "yyyy-MM-dd HH:mm-HH:mm" -> "Sat Dec 12", "1:00PM - 3:00PM"
                String[] dayTime = o.split(" ", 2);
                String[] times = dayTime[1].split("-");
                values.add(Map.of("date", LocalDate.parse(dayTime[0]).format(DateTimeFormatter.ofPattern("EEE MMM dd", Locale.US)),
                        "time", clock(times[0]) + " - " + clock(times[1])));
            }
            oh.put("open_house_values", values);
            overview.add(oh);
        }
        Map<String, Object> request = widget("RequestWidget", "Request Info");
        request.put("info_request_enabled", true);
        request.put("showing_request_enabled", !"Sold".equals(l.status));
        request.put("mortgage_checkbox_enabled", true);
        overview.add(request);
        overview.add(widget("CommuteTimeWidget", "Commute Times"));
        overview.add(widget("EstimatedPaymentWidget", "Estimated Payment"));
        Map<String, Object> map = widget("MapDirectionsWidget", "Map & Directions");
        map.put("amenities_url", base + "amenities/" + key);
        map.put("boundaries_url", base + "boundaries/" + key);
        overview.add(map);
        Map<String, Object> agent = s.agentById(l.agentId);
        if (agent != null) {
            Map<String, Object> a = widget("AgentWidget", "Listing Agent");
            a.put("name", agent.get("first_name") + " " + agent.get("last_name"));
            a.put("initials", String.valueOf(agent.get("first_name")).charAt(0) + "" + String.valueOf(agent.get("last_name")).charAt(0));
            a.put("photo", r.base + "/agents/" + agent.get("agent_id") + "/photo.jpg");
            a.put("office", l.broker);
            a.put("license", agent.get("license"));
            a.put("phone1_label", "Office");
            a.put("phone1_display", agent.get("phone"));
            a.put("phone1_action", "tel:" + agent.get("phone"));
            a.put("email", agent.get("email"));
            overview.add(a);
        }

        List<Map<String, Object>> facts = new ArrayList<>();
        Map<String, Object> rows = widget("DetailsWidget", "Property Details");
        rows.put("values", List.of(row("MLS #", l.mls), row("Status", l.status), row("Type", AppServer.TYPES[l.type - 1][2]),
                row("Year Built", l.year), row("Lot", l.acres + " acres"), row("Taxes", money(AppServer.Listing.num(l.d, "taxes").doubleValue())),
                row("HOA Dues", money(AppServer.Listing.num(l.d, "dues").doubleValue()) + "/mo"), row("Listed By", l.broker)));
        facts.add(rows);
        Map<String, Object> history = widget("HistoryWidget", "Price & Status History");
        history.put("header", "Listing History");
        List<Object> events = new ArrayList<>();
        events.add(Map.of("date", l.listed().toString(), "event", "Listed", "price", money(l.price),
                "dot_type", l.sold() == null ? "Single" : "Start", "dot_color", "#43A047"));
        if (l.sold() != null) events.add(0, Map.of("date", l.sold().toString(), "event", "Sold", "price", money(l.price),
                "dot_type", "End", "dot_color", "#E53935"));
        history.put("history", events);
        facts.add(history);
        List<Object> schools = new ArrayList<>();
        for (Map<String, Object> sc : list("schools")) {
            double km = AppServer.Geo.km(l.lat, l.lng, num(sc, "lat"), num(sc, "lon"));
            if (km <= 5) {
                Map<String, Object> out = new LinkedHashMap<>(sc);
                out.remove("lat");
                out.remove("lon");
                out.put("distance", String.format(Locale.US, "%.1f mi", km / 1.609));
                schools.add(out);
            }
        }
        if (!schools.isEmpty()) {
            Map<String, Object> w = widget("SchoolInfoWidget", "Schools");
            w.put("disclaimer", "School ratings are given on a scale of 1 to 10.");
            w.put("schools", schools);
            facts.add(w);
        }
        Map<String, Object> walk = widget("WalkScoreWidget", "Walk Score");
        walk.put("url", base + "walkscore/" + key);            // the widget fetches the score when it shows
        facts.add(walk);

        List<Map<String, Object>> more = new ArrayList<>();
        Map<String, Object> actions = widget("ActionsWidget", "Documents & Links");
        List<Map<String, Object>> values = new ArrayList<>(List.of(
                Map.of("title", "Listing Web Page", "action", "web-view", "url", r.base + "/listing/view/" + key, "icon", "desktop"),
                Map.of("title", "Fact Sheet", "action", "pdf-view", "url", base + "docs/" + key + ".pdf", "icon", "pdf"),
                Map.of("title", "Mortgage Pre-Approval", "action", "mortgage-request-form", "url", "", "icon", "funds")));
        if (EditPhotosServer.action(s, r, l) != null) values.add(EditPhotosServer.action(s, r, l));   // [edit-photos]: the listing agent's own
        actions.put("values", values);
        more.add(actions);
        Map<String, Object> button = widget("ButtonActionWidget", null);
        button.put("title", "Email the Agent");
        button.put("action", "mailto:" + (agent != null ? agent.get("email") : "info@example.com"));
        button.put("url", "mailto:" + (agent != null ? agent.get("email") : "info@example.com"));
        more.add(button);
        Object disclosure = ((Map<?, ?>) data().get("disclosures")).get(String.valueOf(mlsId));
        if (disclosure != null) {
            Map<String, Object> w = widget("MLSDisclosureWidget", "Disclosure");
            w.put("value", disclosure);
            more.add(w);
        }

        return AppServer.json(Map.of("header", header,
                "tabs", List.of(tab("Overview", overview), tab("Facts", facts), tab("More", more))));
    }

    static String clock(String hhmm) {
        String[] p = hhmm.trim().split(":");
        int h = Integer.parseInt(p[0]);
        return (h % 12 == 0 ? 12 : h % 12) + ":" + p[1] + (h < 12 ? "AM" : "PM");
    }

    static double num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    /** {score, score_color, score_description, score_detail}: from the amenities within 1.5 km (WalkScoreWidget) */
    static Resp walkScore(AppServer s, int mlsId, String mls) throws Exception {
        Listing l = s.listing(mlsId, mls);
        if (l == null) return AppServer.error(404, "There is no such listing.", mlsId + "/" + mls);
        int nearby = 0;
        for (Map<String, Object> a : list("amenities")) if (AppServer.Geo.km(l.lat, l.lng, num(a, "lat"), num(a, "lon")) <= 1.5) nearby++;
        int score = Math.min(100, 30 + 12 * nearby);
        return AppServer.json(Map.of("score", String.valueOf(score),
                "score_color", score >= 70 ? "#43A047" : score >= 50 ? "#FB8C00" : "#E53935",
                "score_description", score >= 70 ? "Very Walkable" : score >= 50 ? "Somewhat Walkable" : "Car-Dependent",
                "score_detail", nearby + " amenities within a mile"));
    }

    /** {"COFFEE": [{name, lat, lon}], ...}: every category, its amenities within 3 km of the listing */
    static Resp amenities(AppServer s, int mlsId, String mls) throws Exception {
        Listing l = s.listing(mlsId, mls);
        if (l == null) return AppServer.error(404, "There is no such listing.", mlsId + "/" + mls);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String c : CATEGORIES) {
            List<Object> in = new ArrayList<>();
            for (Map<String, Object> a : list("amenities")) {
                if (c.equals(a.get("category")) && AppServer.Geo.km(l.lat, l.lng, num(a, "lat"), num(a, "lon")) <= 3) {
                    in.add(Map.of("name", a.get("name"), "lat", a.get("lat"), "lon", a.get("lon")));
                }
            }
            out.put(c, in);
        }
        return AppServer.json(out);
    }

    /** {"boundaries": [{"name", "geometry"}]}: the areas of boundaries.json that hold the listing */
    static Resp boundaries(AppServer s, int mlsId, String mls) {
        Listing l = s.listing(mlsId, mls);
        if (l == null) return AppServer.error(404, "There is no such listing.", mlsId + "/" + mls);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : s.boundaries) {
            Map<String, Object> geometry = AppServer.boundaryGeometry(b);
            if (AppServer.Geo.contains(AppServer.Geo.polygons(geometry), l.lng, l.lat)) {
                out.add(Map.of("name", b.get("name"), "geometry", geometry));
            }
        }
        return AppServer.json(Map.of("boundaries", out));
    }

    /** a one-page PDF (PDF 1.4, Helvetica) with the listing's address, facts and remarks */
    static Resp factSheet(AppServer s, int mlsId, String mls) {
        Listing l = s.listing(mlsId, mls);
        if (l == null) return AppServer.error(404, "There is no such listing.", mlsId + "/" + mls);
        List<String> lines = List.of(l.fullAddress(), money(l.price) + " - " + l.beds + " beds - " + AppServer.Json.text(l.baths)
                + " baths - " + l.sqft + " sq ft", "MLS# " + l.mls + " - " + l.status + " - " + l.broker, String.valueOf(l.d.get("remarks")));
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 740 Td 16 TL");
        for (String line : lines) text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Resp(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** a request for info or a showing, or a mortgage lead: stored when the listing is known and the email valid */
    static Resp request(AppServer s, Req r, String kind, int mlsId, String mls) {
        Listing l = s.listing(mlsId, mls);
        if (l == null) return AppServer.json(Map.of("status", "error", "message", "There is no such listing."));
        String email = r.p("email");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return AppServer.json(Map.of("status", "error", "message", "Please enter a valid email address."));
        }
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("kind", kind);
        stored.put("listing", l.key());
        r.params.forEach((k, v) -> stored.put(k, v.size() == 1 ? v.get(0) : v));
        requests.add(stored);
        return AppServer.json(Map.of("status", "success", "message", "Your request for " + l.address + " was sent to the agent."));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Matrix API
    // ---------------------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static Map<String, Object> matrix() throws Exception {
        return (Map<String, Object>) data().get("matrix");
    }

    static Resp matrixError(int code, String message) {
        return AppServer.json(Map.of("Error", Map.of("ErrorCode", code, "ErrorNumber", code, "Message", message)));
    }

    static String matrixId(Map<String, Object> agent) {
        return String.valueOf(AppServer.mlsOf(agent).get(0).get("mls_agent_id"));
    }

    /** POST username, password: a one-time SAML token and the date the login URL is signed with */
    static Resp matrixSaml(AppServer app, Req r) {
        Map<String, Object> agent = app.agentByCredentials(new String[]{r.p("username"), r.p("password")});
        if (agent == null) return matrixError(403, "The MLS username or password is not correct.");
        String token = java.util.UUID.randomUUID().toString();
        samlTokens.put(token, agent);
        return AppServer.json(Map.of("SAMLResponse", token, "DateTime", java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
    }

    /** POST SAMLResponse to the URL signed with md5(appId + date + salt) + date: the agent (AgentInfoParser) */
    static Resp matrixLogin(AppServer app, Req r, String appId, String signed) throws Exception {
        Map<String, Object> m = matrix();
        String date = signed.length() > 32 ? signed.substring(32) : "";
        String hash = AppServer.md5((m.get("app_id") + date + m.get("salt")).getBytes(StandardCharsets.ISO_8859_1));
        if (!appId.equals(m.get("app_id")) || !signed.equals(hash + date)) return AppServer.error(400, "Bad signature", signed);
        Map<String, Object> agent = r.p("SAMLResponse") == null ? null : samlTokens.remove(r.p("SAMLResponse"));
        if (agent == null) return AppServer.error(403, "Forbidden", "No such SAML response");
        matrixSessions.put(matrixId(agent), agent);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("AgentID", matrixId(agent));
        j.put("agent_id", agent.get("agent_id"));
        j.put("FirstName", agent.get("first_name"));
        j.put("LastName", agent.get("last_name"));
        j.put("EmailAddress", agent.get("email"));
        j.put("username", agent.get("username"));
        j.put("mls_ids", AppServer.mlsOf(agent));
        j.put("search_context", agent.get("search_context"));
        return AppServer.json(j);
    }

    /** POST ListingKey: adds a listing to one of the signed-in agent's carts */
    @SuppressWarnings("unchecked")
    static Resp matrixCartAdd(AppServer app, Req r, String matrixId, String cartId) throws Exception {
        if (!matrixSessions.containsKey(matrixId)) return AppServer.error(403, "Forbidden", "Not signed in");
        List<Map<String, Object>> carts = (List<Map<String, Object>>) ((Map<String, Object>) matrix().get("carts")).getOrDefault(matrixId, List.of());
        if (carts.stream().noneMatch(c -> String.valueOf(Listing.num(c, "id").intValue()).equals(cartId))) return matrixError(8030, "The cart was not found.");
        String key = r.p("ListingKey");
        if (app.listings.stream().noneMatch(l -> l.uid.equals(key))) return matrixError(8010, "The listing was not found.");
        List<String> cart = matrixCarts.computeIfAbsent(cartId, k -> new CopyOnWriteArrayList<>());
        if (!cart.contains(key)) cart.add(key);
        return AppServer.json(Map.of("Success", true, "TotalInCart", cart.size()));
    }

    /** the contacts of the signed-in agents, by contact ID */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> matrixContacts() throws Exception {
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        ((Map<String, List<Map<String, Object>>>) matrix().get("contacts")).forEach((agent, contacts) -> {
            if (matrixSessions.containsKey(agent)) contacts.forEach(c -> found.put(String.valueOf(Listing.num(c, "ID").intValue()), c));
        });
        return found;
    }

    /** the contact's fields, and with its details the ID and Subject of each of its auto-emails */
    @SuppressWarnings("unchecked")
    static Map<String, Object> matrixContact(Map<String, Object> c, boolean details) {
        Map<String, Object> j = new LinkedHashMap<>(c);
        j.remove("AutoEmails");
        if (!details) return j;
        List<Map<String, Object>> emails = new ArrayList<>();
        for (Map<String, Object> e : (List<Map<String, Object>>) c.get("AutoEmails")) emails.add(Map.of("ID", e.get("ID"), "Subject", e.get("Subject")));
        j.put("AutoEmails", emails);
        return j;
    }

    /** {"Contacts": [...]} of a signed-in agent */
    @SuppressWarnings("unchecked")
    static Resp matrixContactIndex(String matrixId) throws Exception {
        if (!matrixSessions.containsKey(matrixId)) return AppServer.error(403, "Forbidden", "Not signed in");
        List<Object> contacts = new ArrayList<>();
        for (Map<String, Object> c : ((Map<String, List<Map<String, Object>>>) matrix().get("contacts")).getOrDefault(matrixId, List.of())) contacts.add(matrixContact(c, false));
        return AppServer.json(Map.of("Contacts", contacts));
    }

    static Resp matrixContactDetails(String id) throws Exception {
        Map<String, Object> c = matrixContacts().get(id);
        return c == null ? matrixError(8010, "The contact was not found.") : AppServer.json(matrixContact(c, true));
    }

    /** {"ListingKeys": [...]}: the stand-in's listings an auto-email of a signed-in agent's contact sends */
    @SuppressWarnings("unchecked")
    static Resp matrixAutoEmailResults(AppServer app, String id) throws Exception {
        for (Map<String, Object> c : matrixContacts().values()) {
            for (Map<String, Object> e : (List<Map<String, Object>>) c.get("AutoEmails")) {
                if (!String.valueOf(Listing.num(e, "ID").intValue()).equals(id)) continue;
                List<String> keys = new ArrayList<>((List<String>) e.get("ListingKeys"));
                keys.removeIf(k -> app.listings.stream().noneMatch(l -> l.uid.equals(k)));
                return AppServer.json(Map.of("ListingKeys", keys));
            }
        }
        return matrixError(8030, "The auto email was not found.");
    }
}
