/*
 * Part of the local stand-in server (see AppServer): the paths of the main screen's menus and links
 * (brand.xml keys in brackets).
 *   POST /account/contact [mraContactUrl]           ContactHttpApi (UserAccountView's contact form, ResponseStatusMapper):
 *                                                   name, email_address, message; a valid email and a message are
 *                                                   required; accepted messages are recorded in contactMessages
 *   GET  /pages/{name} [EULA, mraTermsOfUseUrl, mraPrivacyPolicyUrl, mraDisclosureUrl ...]   the brand's web pages
 *                                                   (WebActivity / BaseWebFragment), from data/menus.json
 *   GET  /l/{mls_id}/{mls}[?agent_id=]              a listing's share link (its "eu" in the search answers, which
 *                                                   ListingUtils shares): redirects to the app link
 *                                                   homespotter://listing/detail?mls_num=&mls_id=[&agent_id=]
 *                                                   that DeepLinkHandlerActivity resolves (DeepLinks.resolveDeepLink)
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.AppServer.Req;
import stubserver.AppServer.Resp;

public final class MenusServer {
    /** every contact-form message accepted, in order: {name, email, message} */
    public static final List<Map<String, String>> contactMessages = new CopyOnWriteArrayList<>();
    private static Map<String, Object> pages;

    private MenusServer() {
    }

    static Resp contact(Req r) {
        String name = r.p("name"), email = r.p("email_address"), message = r.p("message");
        if (email == null || !AccountServer.EMAIL.matcher(email.trim()).matches()) return AccountServer.status("Please enter a valid email address.");
        if (message == null || message.isBlank()) return AccountServer.status("Please enter a message.");
        contactMessages.add(Map.of("name", name == null ? "" : name, "email", email.trim(), "message", message));
        return AccountServer.status(null);
    }

    @SuppressWarnings("unchecked")
    static Resp page(String name) throws Exception {
        synchronized (MenusServer.class) {
            if (pages == null) {
                Path file = Path.of(System.getProperty("server.data", "stubs/server/data"), "menus.json");
                pages = (Map<String, Object>) ((Map<String, Object>) AppServer.Json.parse(Files.readString(file))).get("pages");
            }
        }
        Map<String, Object> page = (Map<String, Object>) pages.get(name);
        if (page == null) return new Resp(404, "text/html; charset=utf-8", "<h1>Page not found</h1>".getBytes(StandardCharsets.UTF_8));
        String title = AppServer.esc((String) page.get("title"));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1>");
        for (Object paragraph : (List<Object>) page.get("body")) html.append("<p>").append(AppServer.esc((String) paragraph)).append("</p>");
        return new Resp(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp shareLink(AppServer s, Req r, int mlsId, String mls) {
        if (s.listing(mlsId, mls) == null) return new Resp(404, "text/html; charset=utf-8", "<h1>Listing not found</h1>".getBytes(StandardCharsets.UTF_8));
        String link = "homespotter://listing/detail?mls_num=" + mls + "&mls_id=" + mlsId;
        String agent = r.p("agent_id");
        if (agent != null && !agent.isBlank()) link += "&agent_id=" + URLEncoder.encode(agent.trim(), StandardCharsets.UTF_8);
        return new Resp(302, null, null).with("Location", link);
    }
}
