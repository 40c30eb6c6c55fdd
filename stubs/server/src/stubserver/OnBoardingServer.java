/*
 * Local stand-in for the chat server's on-boarding bot, part of the stand-in server of
 * AppServer.java. The real bot's script cannot be had; this one is written in the JSON the app's ChatParser reads
 * (["actions", [...], ...]) and its requests are answered here, checking what the user sends. Each answer carries
 * the next part of the script; the app runs it and posts what the user entered to the next path.
 *
 *   POST /chat/chat/profile              with a chat session: the profile; else the first script (ask the phone)
 *   POST /chat/chat/onboarding/phone     {sms}              a US number; texts a 4-digit code to it (textsTo)
 *   POST /chat/chat/onboarding/verify    {sms, code}        the code texted last to that number, else 400 errors
 *   POST /chat/chat/onboarding/mls       {sms, mls}         a verified number and an MLS of mls.json
 *   POST /chat/chat/onboarding/login     {sms, mls, email, password}   an agent's MLS user name (or email) and
 *                                        password who is a member of that MLS: opens a chat session (cookie
 *                                        PHPSESSID, "php-session-id") and ends with a deep link into chat; else the
 *                                        credentials step again with an error
 *
 * There is no SMS gateway: texts go to an outbox that the phone's owner (a test) reads with textsTo(number).
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class OnBoardingServer {
    private static final Map<AppServer, OnBoardingServer> SERVERS = new ConcurrentHashMap<>();

    final AppServer app;
    final Map<String, String> codes = new ConcurrentHashMap<>();            // number -> code texted last
    final Set<String> verified = ConcurrentHashMap.newKeySet();              // numbers whose code was entered
    final Map<String, List<String>> texts = new ConcurrentHashMap<>();      // number -> texts sent to it
    final SecureRandom random = new SecureRandom();

    static OnBoardingServer of(AppServer app) {
        return SERVERS.computeIfAbsent(app, OnBoardingServer::new);
    }

    OnBoardingServer(AppServer app) {
        this.app = app;
    }

    /** the texts the server sent to the number (digits only), oldest first */
    public static List<String> textsTo(AppServer app, String number) {
        return new ArrayList<>(of(app).texts.getOrDefault(number, List.of()));
    }

    /** the script a client without a chat session starts with */
    List<Object> rootScript() {
        return List.of("actions",
                List.of("message", "Hi! I'm the HomeSpotter assistant. Let's get you signed in to chat."),
                List.of("message", "What's your mobile number? I'll text you a code to check it's yours."),
                List.of("action-sheet", "phone-number"),
                List.of("dictionary", List.of("sms", List.of("identity"))),
                List.of("http", "post", "/chat/onboarding/phone"));
    }

    AppServer.Resp profile(AppServer.Req r) {
        ChatServer chat = ChatServer.of(app);
        String id = chat.user(r);
        if (id != null) return AppServer.json(Map.of("success", true, "value", chat.profileValue(id, r.cookie("PHPSESSID"))));
        return AppServer.json(422, Map.of("success", false, "value", Map.of(), "script", rootScript()));
    }

    @SuppressWarnings("unchecked")
    AppServer.Resp step(AppServer.Req r, String step) {
        Map<String, Object> body = r.json instanceof Map ? (Map<String, Object>) r.json : Map.of();
        String sms = ChatServer.digits(String.valueOf(body.getOrDefault("sms", "")));
        switch (step) {
            case "phone": {
                if (sms.length() != 10) return rejected("That doesn't look like a US mobile number. Enter all 10 digits.");
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(sms, code);
                verified.remove(sms);
                texts.computeIfAbsent(sms, k -> new ArrayList<>()).add("Your HomeSpotter code is " + code);
                return next(Map.of("sms", sms),
                        List.of("message", "I texted a code to " + sms + ". Enter it here."),
                        List.of("action-sheet", "enter-verification"),
                        List.of("dictionary", List.of("code", List.of("identity")), List.of("sms", List.of("constant", sms))),
                        List.of("http", "post", "/chat/onboarding/verify"));
            }
            case "verify": {
                String code = codes.get(sms);
                if (code == null || !code.equals(body.get("code"))) return rejected("That code isn't right. Check the text and try again.");
                codes.remove(sms);
                verified.add(sms);
                return next(Map.of("sms", sms),
                        List.of("message", "Thanks, your number is checked. Which MLS are you a member of?"),
                        List.of("action-sheet", "choose-mls"),
                        List.of("dictionary", List.of("mls", List.of("identity")), List.of("sms", List.of("constant", sms))),
                        List.of("http", "post", "/chat/onboarding/mls"));
            }
            case "mls": {
                if (!verified.contains(sms)) return rejected("Check your mobile number first.");
                Map<String, Object> mls = mls(body.get("mls"));
                if (mls == null) return rejected("Choose an MLS from the list.");
                return next(Map.of("mls", String.valueOf(mls.get("id"))), credentialsStep(mls, sms, null).toArray());
            }
            case "login": {
                if (!verified.contains(sms)) return rejected("Check your mobile number first.");
                Map<String, Object> mls = mls(body.get("mls"));
                if (mls == null) return rejected("Choose an MLS from the list.");
                ChatServer chat = ChatServer.of(app);
                String id = chat.profileByCredentials((String) body.get("email"), (String) body.get("password"));
                Map<String, Object> agent = id == null ? null : chat.profiles.get(id);
                if (agent == null || !"agent".equals(agent.get("kind")) || !memberOf(agent, mls)) {
                    // no "success": the app keeps its on-boarding user and runs the script
                    List<Object> script = new ArrayList<>(List.of("actions",
                            List.of("message", "That user name and password didn't sign you in to " + mls.get("name") + ".")));
                    script.addAll(credentialsStep(mls, sms, "Check your MLS user name and password."));
                    return AppServer.json(400, Map.of("value", Map.of(), "script", script));
                }
                agent.put("phone_verified", sms);
                String session = chat.openSession(id);
                return AppServer.json(Map.of("success", true, "value", chat.profileValue(id, session), "script", List.of("actions",
                        List.of("message", "Welcome, " + agent.get("first_name") + "! You're signed in to chat."),
                        List.of("deep-link-when-complete", "homespotter://chat/conversation"))))
                        .with("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
            }
            default:
                return AppServer.error(404, "Not found", step);
        }
    }

    /** the credentials sheet for the MLS (with an error line), then the login request with what was entered */
    List<Object> credentialsStep(Map<String, Object> mls, String sms, String error) {
        Map<String, Object> sheet = new LinkedHashMap<>();
        sheet.put("title", mls.get("name"));
        sheet.put("username-label", "MLS user name");
        sheet.put("password-label", "Password");
        if (error != null) sheet.put("error-message", error);
        List<Object> steps = new ArrayList<>();
        if (error == null) steps.add(List.of("message", "Sign in with your " + mls.get("name") + " user name and password."));
        steps.add(List.of("action-sheet", "mls-credentials", List.of("constant", sheet)));
        steps.add(List.of("dictionary", List.of("email", List.of("get-field", List.of("agent"))),
                List.of("password", List.of("get-field", List.of("auth"))),
                List.of("mls", List.of("constant", String.valueOf(mls.get("id")))), List.of("sms", List.of("constant", sms))));
        steps.add(List.of("http", "post", "/chat/onboarding/login"));
        return steps;
    }

    Map<String, Object> mls(Object id) {
        for (Map<String, Object> m : app.mlses) if (String.valueOf(m.get("id")).equals(String.valueOf(id))) return m;
        return null;
    }

    @SuppressWarnings("unchecked")
    static boolean memberOf(Map<String, Object> agent, Map<String, Object> mls) {
        for (Object o : (List<Object>) agent.getOrDefault("mls", List.of())) {
            if (String.valueOf(((Map<String, Object>) o).get("mls_id")).equals(String.valueOf(mls.get("id")))) return true;
        }
        return false;
    }

    static AppServer.Resp next(Map<String, Object> value, Object... steps) {
        List<Object> script = new ArrayList<>(List.of("actions"));
        script.addAll(List.of(steps));
        return AppServer.json(Map.of("success", true, "value", value, "script", script));
    }

    /** an answer the app shows as the error of the current step (ChatParser.parseErrors) */
    static AppServer.Resp rejected(String message) {
        return AppServer.json(400, Map.of("value", Map.of(), "errors", List.of(List.of(message))));
    }
}
