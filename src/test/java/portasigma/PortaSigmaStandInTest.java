package portasigma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.evsabex.portasigma.client.lib.ClientHttpStatusException;
import es.evsabex.portasigma.client.lib.WebServiceClient;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.PortaSigmaServer;

/** The stand-in PortaSigma client library against the stand-in server: login, citizen ids, upload, signers. */
class PortaSigmaStandInTest {

    @Test
    void clientTalksToServer() throws Exception {
        Properties users = new Properties();
        users.setProperty("ana", "secret");
        PortaSigmaServer server = new PortaSigmaServer(0, users);
        try {
            String base = "http://127.0.0.1:" + server.getPort();
            ClientHttpStatusException refused = assertThrows(ClientHttpStatusException.class,
                    () -> new WebServiceClient(base + "/v1", "ana", "wrong").checkUserAccess());
            assertEquals(401, refused.getHttpStatus());

            WebServiceClient client = new WebServiceClient(base + "/v1", "ana", "secret");
            client.checkUserAccess();
            assertArrayEquals(new Boolean[] { true, true }, client.validateCitizenId("ES", "12345678Z"));
            assertArrayEquals(new Boolean[] { true, false }, client.validateCitizenId("ES", "12345678A"));
            assertArrayEquals(new Boolean[] { true, true }, client.validateCitizenId("ES", "X1234567L"));
            assertArrayEquals(new Boolean[] { false, null }, client.validateCitizenId("ES", "1234"));
            assertArrayEquals(new Boolean[] { true, null }, client.validateCitizenId("FR", "AB1234"));

            Path file = Files.createTempFile("contract", ".txt");
            Files.writeString(file, "to be signed");
            Long id = client.uploadDocument(file.toFile(), "Contract", "Please sign", "REF-7");
            client.addSigner(id, "Ana García", "ana@example.org", "ES", "12345678Z", "0");
            try (InputStream in = new URL(base + "/doc/view.json?id=" + id).openStream()) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(json.contains("\"title\":\"Contract\"") && json.contains("\"reference\":\"REF-7\"")
                        && json.contains("\"size\":12") && json.contains("\"name\":\"Ana García\""), json);
            }
        } finally {
            server.stop();
        }
    }
}
