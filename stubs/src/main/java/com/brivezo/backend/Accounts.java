// Local replacement for the marketplace backend: accounts, sessions and the device-code sign-in.
package com.brivezo.backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Device-code sign-in: the game starts a sign-in ({@code POST /auth/device}) and shows the user code
 * and link; visiting the link ({@code GET /auth/device/verify?user_code=...&name=...}) approves it
 * for the account {@code name} (made on first use); the game's poll ({@code POST /auth/device/token})
 * then gets a bearer token. Accounts and tokens are kept in one JSON file.
 */
final class Accounts {
    private static final long TOKEN_SECONDS = 30L * 24 * 3600;
    private static final long CODE_SECONDS = 600;
    private static final int POLL_SECONDS = 1;
    private static final String CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String id;
        String username;
        String email;
        String role;
    }

    private static final class Session {
        String user;
        long expires;
    }

    private static final class Saved {
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, Session> tokens = new LinkedHashMap<>();
    }

    private static final class DeviceCode {
        String userCode;
        long expires;
        String approvedFor;
    }

    private record Poll(String deviceCode) {}

    private final Path file;
    private final Saved saved;
    private final Map<String, DeviceCode> devices = new HashMap<>();

    Accounts(Path file) throws IOException {
        this.file = file;
        Saved s = Files.exists(file) ? Exchange.GSON.fromJson(Files.readString(file), Saved.class) : null;
        this.saved = s != null ? s : new Saved();
    }

    /** The account a live token belongs to, or null for unknown and expired tokens. */
    synchronized User user(String token) {
        Session s = token == null ? null : saved.tokens.get(token);
        return s == null || s.expires < now() ? null : saved.users.get(s.user);
    }

    void handle(Exchange x) throws IOException {
        String route = x.method() + " " + x.path().replaceAll("/+$", "");
        switch (route) {
            case "POST /auth/device" -> start(x);
            case "GET /auth/device/verify" -> verify(x);
            case "POST /auth/device/token" -> poll(x);
            case "GET /auth/me" -> me(x);
            case "POST /auth/refresh" -> refresh(x);
            case "POST /auth/logout" -> logout(x);
            default -> x.error(404, "not found");
        }
    }

    private synchronized void start(Exchange x) {
        devices.values().removeIf(d -> d.expires < now());
        String deviceCode = randomToken();
        DeviceCode d = new DeviceCode();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) code.append('-');
            code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
        }
        d.userCode = code.toString();
        d.expires = now() + CODE_SECONDS;
        devices.put(deviceCode, d);
        String verify = x.origin() + "/auth/device/verify";
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("device_code", deviceCode);
        out.put("user_code", d.userCode);
        out.put("verification_uri", verify);
        out.put("verification_uri_complete", verify + "?user_code=" + d.userCode);
        out.put("expires_in", CODE_SECONDS);
        out.put("interval", POLL_SECONDS);
        x.json(200, out);
    }

    private synchronized void verify(Exchange x) throws IOException {
        String code = x.param("user_code");
        String name = x.param("name");
        name = name == null || name.isBlank() ? "player" : name.trim();
        DeviceCode d = code == null ? null : devices.values().stream()
                .filter(c -> c.userCode.equalsIgnoreCase(code.trim()) && c.expires >= now())
                .findFirst().orElse(null);
        if (d == null) {
            x.html(404, "This sign-in code is unknown or has expired. Start the sign-in again in the game.");
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!saved.users.containsKey(key)) {
            User u = new User();
            u.id = UUID.randomUUID().toString();
            u.username = name;
            u.role = "user";
            saved.users.put(key, u);
            save();
        }
        d.approvedFor = key;
        x.html(200, "Signed in as " + escape(saved.users.get(key).username) + ". You can go back to the game.");
    }

    private synchronized void poll(Exchange x) throws IOException {
        String deviceCode = x.body(Poll.class).deviceCode();
        DeviceCode d = deviceCode == null ? null : devices.get(deviceCode);
        if (d == null || d.expires < now()) {
            devices.remove(deviceCode);
            x.error(400, "expired_token");
        } else if (d.approvedFor == null) {
            x.error(400, "authorization_pending");
        } else {
            devices.remove(deviceCode);
            x.json(200, issue(d.approvedFor));
        }
    }

    private void me(Exchange x) {
        User u = user(x.bearer());
        if (u == null) x.error(401, "sign in first");
        else x.json(200, u);
    }

    private synchronized void refresh(Exchange x) throws IOException {
        Session old = saved.tokens.remove(x.bearer());
        if (old == null) {
            x.error(401, "sign in first");
            return;
        }
        x.json(200, issue(old.user));
    }

    private synchronized void logout(Exchange x) throws IOException {
        if (saved.tokens.remove(x.bearer()) == null) {
            x.error(401, "sign in first");
            return;
        }
        save();
        x.send(204, null, new byte[0]);
    }

    /** A new session for the account: {@code access_token}, {@code token_type}, {@code expires_in}. */
    private Map<String, Object> issue(String user) throws IOException {
        String token = randomToken();
        Session s = new Session();
        s.user = user;
        s.expires = now() + TOKEN_SECONDS;
        saved.tokens.put(token, s);
        save();
        return Map.of("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_SECONDS);
    }

    private void save() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, Exchange.GSON.toJson(saved));
    }

    private static String randomToken() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
