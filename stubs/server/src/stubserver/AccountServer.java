/*
 * Part of the local stand-in server (see AppServer): the consumer-account paths
 * (brand.xml keys in brackets). Consumers are AppServer's users (users.json); registrations add to them in memory,
 * so a registered user then signs in through /account/login with the password given at registration.
 *   POST /account/register [mraUserRegistrationUrl]     RegisterDialogFragment.RegisterTask (ResponseStatusMapper):
 *                                                       first_name, last_name, email_address, password (phone,
 *                                                       agent_id optional); a valid, unused email and a password
 *   GET  /account/forgot-password [mraForgotPasswordUrl] ForgotPasswordHttpApi: email_address of a known user; the
 *                                                       reset mail is recorded in resetRequests
 *   POST /account/feedback [mraAppFeedbackUrl]          AppFeedbackHttpApi: feedback text, recorded in feedback
 *   GET  /account/vow [mraVowRequestUrl]                VowService: the X-Auth credentials' user accepts the VOW terms
 *   GET  /info/askforreview                            NetworkServiceAPI.askForReview (AskForReviewViewModel): only a
 *                                                       user who said the app is liked (user_likes_app=true) is asked
 * Answers are {"status": "success"|"error", "error", "agentId"} as ResponseStatusMapper reads them.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import stubserver.AppServer.Req;
import stubserver.AppServer.Resp;
import stubserver.AppServer.User;

public final class AccountServer {
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

    /** the emails registered, in order */
    public static final List<String> registered = new CopyOnWriteArrayList<>();
    /** the emails a password reset was sent to, in order */
    public static final List<String> resetRequests = new CopyOnWriteArrayList<>();
    /** the emails whose user accepted the VOW terms (at registration or later), in order */
    public static final List<String> vowAccepted = new CopyOnWriteArrayList<>();
    /** every feedback text received, in order */
    public static final List<String> feedback = new CopyOnWriteArrayList<>();

    private AccountServer() {
    }

    static Resp status(String error) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", error == null ? "success" : "error");
        if (error != null) out.put("error", error);
        return AppServer.json(out);
    }

    static String email(Req r) {
        String email = r.p("email_address");
        if (email == null) email = r.p("email_address_1");
        return email == null ? "" : email.trim();
    }

    static Resp register(AppServer s, Req r) {
        String email = email(r), password = r.p("password");
        if (!EMAIL.matcher(email).matches()) return status("Please enter a valid email address.");
        if (password == null || password.isEmpty()) return status("Please enter a password.");
        String agentId = r.p("agent_id");
        if (agentId != null && s.agentById(agentId) == null) agentId = "";
        synchronized (s.users) {
            String key = email.toLowerCase(Locale.ROOT);
            if (s.users.containsKey(key)) return status("An account already exists for " + email + ".");
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("email", email);
            d.put("password", password);
            d.put("first_name", r.p("first_name"));
            d.put("last_name", r.p("last_name"));
            d.put("phone", r.p("phone"));
            d.put("agent_id", agentId == null ? "" : agentId);
            d.put("vow_registered", "1".equals(r.p("termsofuse")));
            d.put("favorites", new ArrayList<>());
            d.put("hidden", new ArrayList<>());
            s.users.put(key, new User(d));
        }
        registered.add(email);
        if ("1".equals(r.p("termsofuse"))) vowAccepted.add(email);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "success");
        if (agentId != null && !agentId.isEmpty()) out.put("agentId", agentId);
        return AppServer.json(out);
    }

    static Resp forgotPassword(AppServer s, Req r) {
        String email = email(r);
        User u;
        synchronized (s.users) {
            u = s.users.get(email.toLowerCase(Locale.ROOT));
        }
        if (u == null) return status("There is no account for that email address.");
        resetRequests.add(u.email);
        return status(null);
    }

    static Resp feedback(Req r) {
        String text = r.p("feedback");
        if (text == null || text.isBlank()) return status("Please enter your feedback.");
        feedback.add(text);
        return status(null);
    }

    static Resp askForReview(Req r) {
        return AppServer.json(Map.of("askforreview", "true".equals(r.p("user_likes_app"))));
    }

    static Resp vow(AppServer s, Req r) {
        User u;
        synchronized (s.users) {
            u = s.consumer(r.credentials());
        }
        if (u == null) return status("The email address or password is not correct.");
        u.d.put("vow_registered", true);
        vowAccepted.add(u.email);
        return status(null);
    }
}
