/*
 * Keeps the print service's token authentication settings in a JSON auth file, answers whether a
 * request may use a scope, and manages the user tokens. The constructor writes a default file if
 * none exists and then loads it. Every later change edits the one shared configuration object and
 * writes it back through save. require and identify read the volatile configuration without
 * locking. They pass the token they find in the request headers to identityForToken, which holds
 * the lock while it searches the enabled tokens by SHA-256 hash and records when the token was
 * last used.
 */
package de.galnevia.printservice.standalone;

import com.sun.net.httpserver.HttpExchange;

import de.galnevia.printservice.model.AuthConfigUpdateRequest;
import de.galnevia.printservice.model.AuthConfiguration;
import de.galnevia.printservice.model.AuthIdentity;
import de.galnevia.printservice.model.AuthStatus;
import de.galnevia.printservice.model.AuthToken;
import de.galnevia.printservice.model.AuthUserRequest;
import de.galnevia.printservice.model.AuthUserResponse;
import de.galnevia.printservice.service.ConfigPaths;
import de.galnevia.printservice.service.JsonFiles;
import de.galnevia.printservice.service.NameValidator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AuthService {
    /**
     * Each scope maps to one protect flag in needsAuth; protectRenderedDownload has no scope here
     * and is only reported by status.
     */
    public enum Scope { PRINT, PREVIEW, ADMIN }
    private final Path authFile = ConfigPaths.authFile();
    private final SecureRandom random = new SecureRandom();
    /**
     * Replaced as a whole by reload and save, so readers that copy this field once see a single
     * configuration for the rest of the call.
     */
    private volatile AuthConfiguration configuration;

    public AuthService() {
        // The default file has to exist before reload reads it, so this order matters.
        ensureDefaultFile();
        reload();
    }

    public synchronized void reload() {
        configuration = JsonFiles.read(authFile, AuthConfiguration.class, new AuthConfiguration());
        // Normalizing fills in the default header name and an empty token list, so later code can
        // iterate or add to c.tokens without a null check.
        normalizeConfiguration(configuration);
    }

    public synchronized AuthStatus status() {
        AuthConfiguration c = configuration;
        AuthStatus status = new AuthStatus();
        status.enabled = c.enabled;
        status.protectPrint = c.protectPrint;
        status.protectRenderedDownload = c.protectRenderedDownload;
        status.protectPreview = c.protectPreview;
        status.protectAdmin = c.protectAdmin;
        status.headerName = c.headerName;
        // tokenCount includes null entries in the list, while enabledTokenCount skips them.
        status.tokenCount = c.tokens == null ? 0 : c.tokens.size();
        status.enabledTokenCount = 0;
        if (c.tokens != null) {
            for (AuthToken token : c.tokens) {
                if (token != null && token.enabled) {
                    status.enabledTokenCount++;
                }
            }
        }
        // Printing is open when authentication is off as a whole or when only print protection is
        // off.
        status.openPrintWithoutToken = !c.enabled || !c.protectPrint;
        status.message = status.openPrintWithoutToken
                ? "Print REST API is open. Everyone who can reach /api/print can print."
                : "Print REST API requires token header " + c.headerName + " or Authorization: Bearer <token>.";
        return status;
    }

    /**
     * Only fields that are non-null in the request change, and a blank headerName is ignored. The
     * shared object is edited in place and then persisted.
     */
    public synchronized AuthStatus updateConfig(AuthConfigUpdateRequest request) {
        AuthConfiguration c = configuration;
        if (request.enabled != null) c.enabled = request.enabled;
        if (request.protectPrint != null) c.protectPrint = request.protectPrint;
        if (request.protectRenderedDownload != null) c.protectRenderedDownload = request.protectRenderedDownload;
        if (request.protectPreview != null) c.protectPreview = request.protectPreview;
        if (request.protectAdmin != null) c.protectAdmin = request.protectAdmin;
        if (request.headerName != null && !request.headerName.isBlank()) c.headerName = request.headerName.trim();
        normalizeConfiguration(c);
        save(c);
        return status();
    }

    /**
     * Returns the anonymous identity when the scope needs no token. Otherwise a missing, unknown,
     * disabled or out-of-scope token causes a SecurityException rather than a null result.
     */
    public AuthIdentity require(HttpExchange exchange, Scope scope) {
        AuthConfiguration c = configuration;
        AuthIdentity anonymous = anonymousIdentity(c.enabled);
        if (!needsAuth(c, scope)) return anonymous;
        AuthIdentity identity = identify(exchange, scope);
        if (!identity.authenticated) {
            throw new SecurityException("Authentication required for " + scope + ". Send header "
                    + c.headerName + " or Authorization: Bearer <token>.");
        }
        return identity;
    }

    /**
     * Both the configured header and "Authorization: Bearer" are accepted, and the configured
     * header takes precedence when it is non-blank. This reads the volatile configuration without
     * locking, so a concurrent reload is seen either entirely or not at all; the token lookup locks.
     */
    public AuthIdentity identify(HttpExchange exchange, Scope requiredScope) {
        AuthConfiguration c = configuration;
        if (!c.enabled) return anonymousIdentity(false);
        String token = firstHeader(exchange, c.headerName);
        if (token == null || token.isBlank()) token = bearerToken(firstHeader(exchange, "Authorization"));
        AuthIdentity identity = identityForToken(token, requiredScope, true);
        // A request without a usable token, or with one that matches no entry, comes back as
        // anonymous with authEnabled set to true.
        return identity == null ? anonymousIdentity(true) : identity;
    }

    public synchronized List<AuthUserResponse> listUsers() {
        List<AuthUserResponse> out = new ArrayList<>();
        AuthConfiguration c = configuration;
        if (c.tokens == null) return out;
        for (AuthToken token : c.tokens) {
            if (token == null) continue;
            AuthUserResponse r = new AuthUserResponse();
            r.id = token.id;
            r.userName = token.userName;
            r.displayName = token.displayName;
            r.tokenName = token.name;
            r.enabled = token.enabled;
            r.scopes = token.scopes == null ? new ArrayList<>() : new ArrayList<>(token.scopes);
            r.createdAt = token.createdAt;
            out.add(r);
        }
        return out;
    }

    public synchronized AuthUserResponse createUser(AuthUserRequest request) {
        if (request == null) throw new IllegalArgumentException("request is required");
        String userName = NameValidator.requireName(request.userName, "userName");
        // A blank or missing token gets 32 random bytes, Base64url-encoded without padding, which
        // gives 43 characters.
        String plainToken = request.token == null || request.token.isBlank() ? generateToken() : request.token.trim();
        AuthToken token = new AuthToken();
        token.id = UUID.randomUUID().toString();
        token.userName = userName;
        token.displayName = request.displayName == null || request.displayName.isBlank() ? userName : request.displayName.trim();
        token.name = request.tokenName == null || request.tokenName.isBlank() ? userName + "-print-token" : request.tokenName.trim();
        // Only the hash is kept in the file. The plain token is returned once in the response and
        // cannot be recovered later.
        token.sha256 = sha256(plainToken);
        token.token = null;
        token.enabled = request.enabled;
        token.scopes = normalizeScopes(request.scopes);
        token.createdAt = Instant.now().toString();
        AuthConfiguration c = configuration;
        // Normalizing first guarantees c.tokens is non-null before the add.
        normalizeConfiguration(c);
        c.tokens.add(token);
        save(c);
        AuthUserResponse response = new AuthUserResponse();
        response.id = token.id;
        response.userName = token.userName;
        response.displayName = token.displayName;
        response.tokenName = token.name;
        response.enabled = token.enabled;
        response.scopes = new ArrayList<>(token.scopes);
        response.createdAt = token.createdAt;
        response.token = plainToken;
        return response;
    }

    public synchronized void deleteUserToken(String idOrUserName) {
        if (idOrUserName == null || idOrUserName.isBlank()) throw new IllegalArgumentException("idOrUserName is required");
        String value = idOrUserName.trim();
        AuthConfiguration c = configuration;
        normalizeConfiguration(c);
        // Matches the id exactly or the user name ignoring case, and removes every matching entry.
        // Deleting by user name therefore drops all tokens of that user.
        boolean removed = c.tokens.removeIf(t -> t != null && (value.equals(t.id) || value.equalsIgnoreCase(nullToEmpty(t.userName))));
        if (!removed) throw new IllegalArgumentException("Auth user/token not found: " + value);
        save(c);
    }

    // Holds the lock from the lookup to the lastUsedAt write, so no user change runs during the
    // loop and no reload runs before the write, which would save the old configuration again.
    private synchronized AuthIdentity identityForToken(String provided, Scope requiredScope, boolean updateLastUsed) {
        if (provided == null || provided.isBlank()) return null;
        AuthConfiguration c = configuration;
        if (c.tokens == null) return null;
        String providedHash = sha256(provided.trim());
        AuthToken matched = null;
        for (AuthToken token : c.tokens) {
            if (token == null || !token.enabled) continue;
            // The stored hash is trimmed and lowercased because sha256 yields lowercase hex.
            // Entries that carry a plain token field are compared directly instead.
            boolean matchesHash = token.sha256 != null && constantTimeEquals(token.sha256.trim().toLowerCase(Locale.ROOT), providedHash);
            boolean matchesPlain = token.token != null && constantTimeEquals(token.token, provided.trim());
            // The first enabled entry in list order that both matches and has the scope wins. A
            // matching entry without the scope is skipped, and the search continues.
            if ((matchesHash || matchesPlain) && hasScope(token, requiredScope)) {
                matched = token;
                break;
            }
        }
        if (matched == null) return null;
        if (updateLastUsed) {
            matched.lastUsedAt = Instant.now().toString();
            // Each successful lookup rewrites the auth file to store lastUsedAt.
            save(c);
        }
        AuthIdentity identity = new AuthIdentity();
        identity.authenticated = true;
        identity.authEnabled = c.enabled;
        // Falls back to the token name when the user name is blank.
        identity.userName = matched.userName == null || matched.userName.isBlank() ? matched.name : matched.userName;
        identity.displayName = matched.displayName == null || matched.displayName.isBlank() ? identity.userName : matched.displayName;
        identity.tokenId = matched.id;
        identity.tokenName = matched.name;
        identity.scopes = matched.scopes == null ? new ArrayList<>() : new ArrayList<>(matched.scopes);
        return identity;
    }

    private boolean needsAuth(AuthConfiguration c, Scope scope) {
        if (!c.enabled) return false;
        return switch (scope) {
            case PRINT -> c.protectPrint;
            case PREVIEW -> c.protectPreview;
            case ADMIN -> c.protectAdmin;
        };
    }

    private boolean hasScope(AuthToken token, Scope required) {
        // Tokens loaded with null scopes end up with an empty list after normalizeConfiguration,
        // so they pass every scope. Tokens made by createUser always have at least PRINT.
        if (token.scopes == null || token.scopes.isEmpty()) return true; // no scopes = all scopes
        String req = required.name();
        return token.scopes.stream()
                .filter(s -> s != null)
                .map(s -> s.trim().toUpperCase(Locale.ROOT))
                .anyMatch(s -> s.equals(req) || s.equals("ALL"));
    }

    private void normalizeConfiguration(AuthConfiguration c) {
        if (c.headerName == null || c.headerName.isBlank()) c.headerName = "X-Printservice-Token";
        if (c.tokens == null) c.tokens = new ArrayList<>();
        for (AuthToken token : c.tokens) {
            if (token == null) continue;
            if (token.id == null || token.id.isBlank()) token.id = UUID.randomUUID().toString();
            if (token.userName == null || token.userName.isBlank()) token.userName = token.name == null ? "user" : token.name;
            if (token.displayName == null || token.displayName.isBlank()) token.displayName = token.userName;
            if (token.scopes == null) token.scopes = new ArrayList<>();
        }
    }

    /**
     * Example: ["print", " admin ", "x"] gives ["PRINT", "ADMIN"], and both [] and ["x"] give
     * ["PRINT"]. Duplicates are kept.
     */
    private List<String> normalizeScopes(List<String> scopes) {
        List<String> out = new ArrayList<>();
        if (scopes == null || scopes.isEmpty()) {
            out.add("PRINT");
            return out;
        }
        for (String s : scopes) {
            if (s == null || s.isBlank()) continue;
            String v = s.trim().toUpperCase(Locale.ROOT);
            if (v.equals("ALL") || v.equals("PRINT") || v.equals("PREVIEW") || v.equals("ADMIN")) out.add(v);
        }
        if (out.isEmpty()) out.add("PRINT");
        return out;
    }

    private AuthIdentity anonymousIdentity(boolean authEnabled) {
        AuthIdentity identity = new AuthIdentity();
        identity.authenticated = false;
        identity.authEnabled = authEnabled;
        identity.userName = "anonymous";
        identity.displayName = "Anonymous";
        return identity;
    }

    private void save(AuthConfiguration c) {
        JsonFiles.write(authFile, c);
        // The field is set only after the write returns, so a failed write leaves the reference
        // unchanged. The object itself may already have been edited by the caller.
        configuration = c;
    }

    private String firstHeader(HttpExchange exchange, String name) {
        if (name == null) return null;
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * The prefix check ignores case, so "bearer abc " yields "abc", while "Basic xyz" yields null.
     */
    private String bearerToken(String header) {
        if (header == null) return null;
        String prefix = "Bearer ";
        return header.regionMatches(true, 0, prefix, 0, prefix.length()) ? header.substring(prefix.length()).trim() : null;
    }

    private void ensureDefaultFile() {
        try {
            Files.createDirectories(authFile.getParent());
            // An existing file is never overwritten. The default has authentication off but print
            // protection on, so enabling authentication protects printing at once.
            if (!Files.exists(authFile)) {
                AuthConfiguration config = new AuthConfiguration();
                config.enabled = false;
                config.protectPrint = true;
                config.protectAdmin = false;
                config.protectPreview = false;
                config.protectRenderedDownload = true;
                JsonFiles.write(authFile, config);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot initialize auth.json: " + e.getMessage(), e);
        }
    }

    private String generateToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Produces 64 lowercase hex characters and hashes null as the empty string. It is public so
     * the command line can print the hash for a token.
     */
    public static String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] aa = a.getBytes(StandardCharsets.UTF_8);
        byte[] bb = b.getBytes(StandardCharsets.UTF_8);
        // Inputs of different lengths return early; only inputs of equal length are compared byte
        // by byte in full. Two SHA-256 hex strings always have equal length.
        if (aa.length != bb.length) return false;
        int diff = 0;
        for (int i = 0; i < aa.length; i++) diff |= aa[i] ^ bb[i];
        return diff == 0;
    }

    private String nullToEmpty(String value) { return value == null ? "" : value; }
}
