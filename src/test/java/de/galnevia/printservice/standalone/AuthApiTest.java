package de.galnevia.printservice.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthApiTest extends ApiTestSupport {

    @Test
    void authAdministration() throws Exception {
        assertFalse(call(200, "GET", "/api/auth/status", null).get("enabled").asBoolean());
        JsonNode admin = call(200, "POST", "/api/auth/users", Map.of("userName", "admin", "scopes", List.of("ALL")));
        String token = admin.get("token").asText();
        String header = "X-Printservice-Token";
        JsonNode status = call(200, "PUT", "/api/auth/config", Map.of("enabled", true, "protectAdmin", true));
        assertTrue(status.get("protectAdmin").asBoolean());

        JsonNode refused = call(403, "GET", "/api/auth/users", null);
        assertTrue(refused.get("message").asText().contains(header));
        JsonNode users = call(200, "GET", "/api/auth/users", null, header, token);
        assertEquals("admin", users.get(0).get("userName").asText());
        assertTrue(users.get(0).get("token").isNull(), "the plain token is shown only once");
        assertEquals("admin", call(200, "GET", "/api/auth/me", null, header, token).get("userName").asText());
        assertEquals("admin", call(200, "GET", "/api/auth/me", null, "Authorization", "Bearer " + token).get("userName").asText());
        assertFalse(call(200, "GET", "/api/auth/me", null, header, "wrong").get("authenticated").asBoolean());

        JsonNode bob = call(200, "POST", "/api/auth/users", Map.of("userName", "bob"), header, token);
        assertEquals(List.of("PRINT"), List.of(bob.get("scopes").get(0).asText()));
        call(403, "GET", "/api/auth/users", null, header, bob.get("token").asText());
        call(204, "DELETE", "/api/auth/users/" + bob.get("id").asText(), null, header, token);
        assertEquals(1, call(200, "GET", "/api/auth/users", null, header, token).size());

        // A hand edit of auth.json, with a hash from --hash-token, is picked up by reload.
        Path authFile = configDir.resolve("auth.json");
        ObjectNode config = (ObjectNode) JSON.readTree(authFile.toFile());
        config.withArray("tokens").addObject().put("userName", "hand").put("sha256", AuthService.sha256("handmade"));
        JSON.writeValue(authFile.toFile(), config);
        assertEquals(2, call(200, "POST", "/api/auth/reload", null, header, token).get("tokenCount").asInt());
        assertEquals("hand", call(200, "GET", "/api/auth/me", null, header, "handmade").get("userName").asText());

        // A broken auth.json fails the reload instead of quietly turning auth off.
        Files.writeString(authFile, "{\"enabled\": fal");
        assertTrue(call(500, "POST", "/api/auth/reload", null, header, token).get("message").asText().contains("auth.json"));
        assertTrue(call(200, "GET", "/api/auth/status", null).get("enabled").asBoolean());
        call(403, "POST", "/api/print", Map.of());
    }
}
