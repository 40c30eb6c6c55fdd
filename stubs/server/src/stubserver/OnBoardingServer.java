/*
 * Local stand-in for the chat server's on-boarding bot (project issue "[onboarding]"), part of the stand-in server of
 * AppServer.java. The real bot's script cannot be had; this one is written in the JSON the app's ChatParser reads
 * (["actions", [...], ...]) and its requests are answered here, checking what the user sends.
 */
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class OnBoardingServer {
    private static final Map<AppServer, OnBoardingServer> SERVERS = new ConcurrentHashMap<>();

    final AppServer app;

    static OnBoardingServer of(AppServer app) {
        return SERVERS.computeIfAbsent(app, OnBoardingServer::new);
    }

    OnBoardingServer(AppServer app) {
        this.app = app;
    }

    /** the script a client without a chat session starts with */
    List<Object> rootScript() {
        return List.of("actions",
                List.of("message", "Hi! I'm the HomeSpotter assistant. Let's get you signed in to chat."));
    }
}
