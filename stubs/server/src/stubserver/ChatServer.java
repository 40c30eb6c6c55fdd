/*
 * Local stand-in for the app's chat server, part of the stand-in server of AppServer.java.
 * The chat service of the real product cannot be had here; this answers the paths ChatApiClient calls below its chat
 * root (string chat_root_url + "/chat"), in the formats the app's parsers read (JsonWrapperParser, ChatParser,
 * ConversationListParser, ConversationMessagesParser, MessageParser).
 *
 * Participants are the consumers of users.json and the agents of agents.json (their "chat_id"); conversations and
 * their messages start from data/chat.json and then keep what is posted, in memory. A session (cookie PHPSESSID, also
 * returned as "php-session-id") is opened by /login with an email and password the server holds; every other path
 * answers 401 without one, so the app logs in again with its saved credentials. Without valid credentials /login
 * answers the on-boarding script of OnBoardingServer.
 *
 * Pushes: the server cannot reach Firebase. When a message is posted, every other member with a registered push
 * address gets a push ({"conversation": id, "message": text}) in the outbox (pushesFor(token)), which the host delivers
 * to the app's FirebaseMessagingService.
 *
 *   POST /chat/chat/login                          {email, password} -> {success, value: profile}
 *   GET  /chat/chat/conversation/list              the user's conversations, newest first, last message, unread
 *   GET  /chat/chat/contacts/recent                one entry per person the user talked with, newest first
 *   GET  /chat/chat/conversation[/{id}]            ?size=&before=|after= (ms; "after" includes the message of that
 *                                                  time, so its read state updates) [&sms=&email=&profile= without id]
 *   POST /chat/chat/message                        {content, recipients, tags} -> {success, value: message}
 *   POST /chat/chat/message/{id}/read
 *   POST /chat/chat/conversation-delete            {conversations: [ids]} (hidden for this user)
 *   POST /chat/chat/profile/me/address/push[/delete]   {push: {app, platform, token}}
 *   POST /chat/chat/profile/me/address/verify      {token}
 */
package stubserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ChatServer {
    private static final Map<AppServer, ChatServer> SERVERS = new ConcurrentHashMap<>();

    final AppServer app;
    final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();   // chat id -> profile
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();              // session -> chat id
    final Map<String, Set<String>> pushTokens = new ConcurrentHashMap<>();       // chat id -> tokens
    final Map<String, String> verificationTokens = new ConcurrentHashMap<>();    // push token -> verification token
    final List<Map<String, String>> outbox = new ArrayList<>();
    final AtomicInteger nextId = new AtomicInteger(5001);

    static ChatServer of(AppServer app) {
        return SERVERS.computeIfAbsent(app, ChatServer::new);
    }

    static final class Message {
        final String id, from;
        final long sent;
        final List<Object> content;
        final Object tags;
        final Map<String, Long> readBy = new LinkedHashMap<>();

        Message(String id, String from, long sent, List<Object> content, Object tags) {
            this.id = id;
            this.from = from;
            this.sent = sent;
            this.content = content;
            this.tags = tags;
        }

        String text() {
            for (Object o : content) if (o instanceof Map<?, ?> m && m.get("text") != null) return (String) m.get("text");
            return "";
        }
    }

    static final class Conversation {
        final String id;
        final Set<String> members = new LinkedHashSet<>();
        final List<Message> messages = new ArrayList<>();     // oldest first
        final Set<String> hiddenFor = new LinkedHashSet<>();

        Conversation(String id) {
            this.id = id;
        }

        long lastSent() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).sent;
        }
    }

    @SuppressWarnings("unchecked")
    ChatServer(AppServer app) {
        this.app = app;
        for (AppServer.User u : app.users.values()) {
            Map<String, Object> p = new LinkedHashMap<>(u.d);
            p.put("kind", "consumer");
            profiles.put((String) u.d.get("chat_id"), p);
        }
        for (Map<String, Object> a : app.agents) {
            Map<String, Object> p = new LinkedHashMap<>(a);
            p.put("kind", "agent");
            profiles.put((String) a.get("chat_id"), p);
        }
        try {
            Path file = Path.of(System.getProperty("server.data", "stubs/server/data"), "chat.json");
            Map<String, Object> data = (Map<String, Object>) AppServer.Json.parse(Files.readString(file));
            long now = System.currentTimeMillis();
            for (Object o : (List<Object>) data.get("conversations")) {
                Map<String, Object> c = (Map<String, Object>) o;
                Conversation conv = new Conversation((String) c.get("id"));
                for (Object m : (List<Object>) c.get("members")) conv.members.add((String) m);
                for (Object mo : (List<Object>) c.get("messages")) {
                    Map<String, Object> m = (Map<String, Object>) mo;
                    long sent = now - ((Number) m.get("minutes_ago")).longValue() * 60000;
                    List<Object> content = new ArrayList<>(List.of(Map.of("type", "text/plain", "text", m.get("text"))));
                    Object tags = null;
                    Map<String, Object> l = (Map<String, Object>) m.get("listing");
                    if (l != null) tags = listingTag(String.valueOf(l.get("listing")), String.valueOf(l.get("mls")), content);
                    Message msg = new Message("m-" + nextId.getAndIncrement(), (String) m.get("from"), sent, content, tags);
                    for (Object r : (List<Object>) m.get("read_by")) msg.readBy.put((String) r, sent);
                    conv.messages.add(msg);
                }
                conversations.put(conv.id, conv);
            }
        } catch (Exception e) {
            throw new IllegalStateException("chat.json: " + e, e);
        }
    }

    /** the "listings" tag of a message about a listing of listings.json, as ChatApiClient.buildPropertyJson writes it */
    Object listingTag(String mlsNumber, String mlsId, List<Object> content) {
        for (AppServer.Listing l : app.listings) {
            if (l.mls.equals(mlsNumber) && String.valueOf(l.mlsId).equals(mlsId)) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("listing", "l:" + l.mlsId);          // ChatProperty: listingId holds the MLS's id, mlsId the MLS number
                t.put("mls", "mls:" + l.mls);
                t.put("price", String.valueOf(l.price));
                t.put("beds", l.beds);
                t.put("baths", (int) l.baths);
                t.put("square-feet", l.sqft);
                t.put("city", l.city);
                t.put("state", l.state);
                t.put("address", l.address);
                t.put("shortcode", l.mls);
                t.put("agent", l.agentId);
                content.add(Map.of("type", "image/jpg", "image", l.imageUrl("http://localhost:8765", "m", 1)));
                return Map.of("listings", List.of(t));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------------
    // sessions

    /** the chat id of the request's session, or null */
    String user(AppServer.Req r) {
        String session = r.cookie("PHPSESSID");
        return session == null ? null : sessions.get(session);
    }

    static AppServer.Resp unauthorized() {
        return AppServer.error(401, "Not signed in", "Sign in to chat first.");
    }

    @SuppressWarnings("unchecked")
    AppServer.Resp login(AppServer.Req r) {
        Map<String, Object> body = r.json instanceof Map ? (Map<String, Object>) r.json : Map.of();
        String email = (String) body.get("email"), password = (String) body.get("password");
        String id = profileByCredentials(email, password);
        if (id == null) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", false);
            if (email != null) out.put("errors", List.of(List.of("The email or password is not correct.")));
            out.put("script", OnBoardingServer.of(app).rootScript());
            out.put("value", Map.of());
            return AppServer.json(422, out);
        }
        String session = openSession(id);
        return AppServer.json(Map.of("success", true, "value", profileValue(id, session)))
                .with("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
    }

    String openSession(String id) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, id);
        return session;
    }

    /** the chat id of the consumer (email and password) or agent (email or user name and password), or null */
    String profileByCredentials(String login, String password) {
        if (login == null || password == null) return null;
        for (Map.Entry<String, Map<String, Object>> e : profiles.entrySet()) {
            Map<String, Object> p = e.getValue();
            boolean named = login.equalsIgnoreCase((String) p.get("email")) || login.equalsIgnoreCase((String) p.get("username"));
            if (named && password.equals(p.get("password"))) return e.getKey();
        }
        return null;
    }

    Map<String, Object> profileValue(String id, String session) {
        Map<String, Object> p = profiles.get(id);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("uuid", id);
        v.put("php-session-id", session);
        v.put("first_name", p.get("first_name"));
        v.put("last_name", p.get("last_name"));
        v.put("phone", p.get("phone"));
        v.put("email", p.get("email"));
        v.put("source_id", p.get("kind"));
        return v;
    }

    // ------------------------------------------------------------------------------------------------------------
    // conversations

    Map<String, Object> member(String id) {
        Map<String, Object> p = profiles.getOrDefault(id, Map.of());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("profile", id);
        if (p.get("email") != null && !"".equals(p.get("email"))) m.put("email", List.of(p.get("email")));
        if (p.get("phone") != null && !"".equals(p.get("phone"))) m.put("sms", List.of(digits((String) p.get("phone"))));
        m.put("name", Map.of("givenname", p.getOrDefault("first_name", ""), "surname", p.getOrDefault("last_name", "")));
        if ("agent".equals(p.get("kind"))) m.put("avatar", "http://localhost:8765/agents/" + p.get("agent_id") + "/photo.jpg");
        return m;
    }

    static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("1") ? d.substring(1) : d;
    }

    Map<String, Object> messageJson(Conversation c, Message m, String viewer) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("message", m.id);
        v.put("content", m.content);
        v.put("sender", List.of(Map.of("profile", m.from)));
        v.put("conversation", Map.of("id", c.id));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        v.put("sent", Map.of("at", iso.format(new Date(m.sent))));
        List<Object> readBy = new ArrayList<>();
        m.readBy.forEach((who, at) -> readBy.add(Map.of("by", Map.of("profile", who), "at", iso.format(new Date(at)))));
        v.put("read-by", readBy);
        if (m.from.equals(viewer)) v.put("status_state", readBy.isEmpty() ? "delivered" : "read");
        if (m.tags != null) v.put("tags", m.tags);
        return Map.of("value", v);
    }

    Map<String, Object> conversationEntry(Conversation c, String viewer, List<String> shownMembers) {
        Map<String, Object> v = new LinkedHashMap<>();
        List<Object> members = new ArrayList<>();
        for (String id : shownMembers) members.add(member(id));
        v.put("members", members);
        v.put("url", "http://localhost:8765/chat/c/" + c.id);
        v.put("preferred", false);
        List<Object> last = new ArrayList<>();
        if (!c.messages.isEmpty()) last.add(messageJson(c, c.messages.get(c.messages.size() - 1), viewer));
        v.put("messages", last);
        v.put("conversation", Map.of("id", c.id, "hash", AppServer.md5((c.id + c.members).getBytes())));
        v.put("total", c.messages.size());
        v.put("unread", c.messages.stream().filter(m -> !m.from.equals(viewer) && !m.readBy.containsKey(viewer)).count());
        return Map.of("value", v);
    }

    List<Conversation> conversationsOf(String user) {
        List<Conversation> out = new ArrayList<>();
        synchronized (conversations) {
            for (Conversation c : conversations.values()) if (c.members.contains(user) && !c.hiddenFor.contains(user)) out.add(c);
        }
        out.sort((a, b) -> Long.compare(b.lastSent(), a.lastSent()));
        return out;
    }

    AppServer.Resp conversationList(AppServer.Req r) {
        String user = user(r);
        if (user == null) return unauthorized();
        List<Object> results = new ArrayList<>();
        for (Conversation c : conversationsOf(user)) results.add(conversationEntry(c, user, new ArrayList<>(c.members)));
        return AppServer.json(Map.of("results", results));
    }

    AppServer.Resp recentContacts(AppServer.Req r) {
        String user = user(r);
        if (user == null) return unauthorized();
        List<Object> results = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Conversation c : conversationsOf(user)) {
            for (String other : c.members) {
                if (!other.equals(user) && seen.add(other)) results.add(conversationEntry(c, user, List.of(user, other)));
            }
        }
        return AppServer.json(Map.of("results", results));
    }

    /** a page of a conversation, newest first: by id, or by the other members' addresses (none yet: no messages) */
    AppServer.Resp conversation(AppServer.Req r, String id) {
        String user = user(r);
        if (user == null) return unauthorized();
        Conversation c;
        synchronized (conversations) {
            if (id != null) {
                c = conversations.get(id);
                if (c == null || !c.members.contains(user)) return AppServer.error(404, "Not found", "No such conversation");
            } else {
                Set<String> wanted = new LinkedHashSet<>(List.of(user));
                for (String key : new String[]{"profile", "email", "sms"}) {
                    for (String address : AppServer.all(r.params, key)) wanted.add(resolve(key, address));
                }
                c = conversations.values().stream().filter(x -> x.members.equals(wanted)).findFirst().orElse(null);
            }
        }
        List<Object> page = new ArrayList<>();
        if (c != null) {
            int size = AppServer.intOr(r.p("size"), 25);
            long before = (long) AppServer.doubleOr(r.p("before"), Long.MAX_VALUE);
            long after = (long) AppServer.doubleOr(r.p("after"), -1);
            synchronized (conversations) {
                for (int i = c.messages.size() - 1; i >= 0 && page.size() < size; i--) {
                    Message m = c.messages.get(i);
                    if (m.sent < before && m.sent >= after) page.add(messageJson(c, m, user));
                }
            }
        }
        return AppServer.json(Map.of("value", Map.of("messages", page)));
    }

    /** the chat id for a recipient address; an unknown email or phone number gets a pending profile of its own */
    String resolve(String kind, String address) {
        synchronized (profiles) {
            if (kind.equals("profile")) return address;
            for (Map.Entry<String, Map<String, Object>> e : profiles.entrySet()) {
                Object mine = e.getValue().get(kind.equals("email") ? "email" : "phone");
                if (mine == null) continue;
                if (kind.equals("email") ? address.equalsIgnoreCase((String) mine) : digits(address).equals(digits((String) mine))) return e.getKey();
            }
            String id = "invite-" + nextId.getAndIncrement();
            Map<String, Object> p = new LinkedHashMap<>();
            p.put(kind.equals("email") ? "email" : "phone", address);
            p.put("kind", "invite");
            profiles.put(id, p);
            return id;
        }
    }

    @SuppressWarnings("unchecked")
    AppServer.Resp postMessage(AppServer.Req r) {
        String user = user(r);
        if (user == null) return unauthorized();
        Map<String, Object> body = (Map<String, Object>) r.json;
        List<Object> content = body == null ? null : (List<Object>) body.get("content");
        List<Object> recipients = body == null ? null : (List<Object>) body.get("recipients");
        if (content == null || recipients == null || recipients.isEmpty()) {
            return AppServer.json(422, Map.of("success", false, "errors", List.of("A message needs content and recipients.")));
        }
        Set<String> members = new LinkedHashSet<>(List.of(user));
        for (Object o : recipients) {
            Map<String, Object> rec = (Map<String, Object>) o;
            for (String key : new String[]{"profile", "email", "sms"}) {
                if (rec.get(key) != null) {
                    members.add(resolve(key, (String) rec.get(key)));
                    break;
                }
            }
        }
        Message m;
        Conversation c;
        synchronized (conversations) {
            c = conversations.values().stream().filter(x -> x.members.equals(members)).findFirst().orElse(null);
            if (c == null) {
                c = new Conversation("c-" + nextId.getAndIncrement());
                c.members.addAll(members);
                conversations.put(c.id, c);
            }
            c.hiddenFor.clear();
            m = new Message("m-" + nextId.getAndIncrement(), user, System.currentTimeMillis(), content, body.get("tags"));
            c.messages.add(m);
            for (String other : c.members) {
                if (other.equals(user)) continue;
                for (String token : pushTokens.getOrDefault(other, Set.of())) {
                    outbox.add(Map.of("token", token, "conversation", c.id, "message", m.text()));
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>(messageJson(c, m, user));
        out.put("success", true);
        return AppServer.json(out);
    }

    AppServer.Resp markRead(AppServer.Req r, String messageId) {
        String user = user(r);
        if (user == null) return unauthorized();
        synchronized (conversations) {
            for (Conversation c : conversations.values()) {
                if (!c.members.contains(user)) continue;
                for (Message m : c.messages) {
                    if (m.id.equals(messageId)) {
                        if (!m.from.equals(user)) m.readBy.putIfAbsent(user, System.currentTimeMillis());
                        return AppServer.json(Map.of("success", true));
                    }
                }
            }
        }
        return AppServer.error(404, "Not found", "No such message");
    }

    @SuppressWarnings("unchecked")
    AppServer.Resp deleteConversations(AppServer.Req r) {
        String user = user(r);
        if (user == null) return unauthorized();
        Map<String, Object> body = (Map<String, Object>) r.json;
        synchronized (conversations) {
            for (Object id : body == null ? List.of() : (List<Object>) body.getOrDefault("conversations", List.of())) {
                Conversation c = conversations.get(String.valueOf(id));
                if (c != null && c.members.contains(user)) c.hiddenFor.add(user);
            }
        }
        return AppServer.json(Map.of("success", true));
    }

    @SuppressWarnings("unchecked")
    AppServer.Resp pushAddress(AppServer.Req r, boolean delete) {
        String user = user(r);
        if (user == null) return unauthorized();
        Map<String, Object> push = r.json instanceof Map ? (Map<String, Object>) ((Map<String, Object>) r.json).get("push") : null;
        String token = push == null ? null : (String) push.get("token");
        if (token == null || token.isEmpty()) return AppServer.json(422, Map.of("success", false, "errors", List.of("No push token.")));
        Set<String> tokens = pushTokens.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
        if (delete) {
            tokens.remove(token);
        } else if (tokens.add(token)) {
            String verification = UUID.randomUUID().toString();
            verificationTokens.put(token, verification);
            synchronized (conversations) {
                outbox.add(Map.of("token", token, "verification-token", verification));
            }
        }
        return AppServer.json(Map.of("success", true));
    }

    @SuppressWarnings("unchecked")
    AppServer.Resp verifyAddress(AppServer.Req r) {
        String user = user(r);
        if (user == null) return unauthorized();
        Object token = r.json instanceof Map ? ((Map<String, Object>) r.json).get("token") : null;
        for (String push : pushTokens.getOrDefault(user, Set.of())) {
            if (verificationTokens.get(push).equals(token)) return AppServer.json(Map.of("success", true));
        }
        return AppServer.json(422, Map.of("success", false, "errors", List.of("Unknown verification token.")));
    }

    /** the pushes sent to a device's token so far, oldest first (the host delivers them to the app) */
    List<Map<String, String>> pushesFor(String token) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (conversations) {
            for (Map<String, String> p : outbox) if (p.get("token").equals(token)) out.add(p);
        }
        return out;
    }
}
