/*
 * Checks ContentServerClient against StandInServer on loopback. Before each test a server starts
 * on a free port over a fresh temporary folder, neptune.http.baseUrl is pointed at it, and a new
 * client is built. Tests then put real files in that folder, or read back what the client wrote
 * there. The last test swaps in a hand-made server whose replies drive the client's error paths.
 */
package com.mirovio.cms.service.api.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.neptune.common.http.exception.RequestException;
import com.mirovio.neptune.common.http.exception.ResourceNotFoundRequestException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.StandInServer;

class ContentServerClientTest {

    @TempDir
    Path root;

    private HttpServer server;

    private ContentServerClient client;

    @BeforeEach
    void startStandIn() throws Exception {
        server = StandInServer.start(0, root);
        useServer(server);
        client = new ContentServerClient();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Each request takes its base URL from this property. Switching it therefore redirects even a
     * client built earlier, which the last test relies on.
     */
    private static void useServer(HttpServer server) {
        System.setProperty("neptune.http.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Seeding Random with the size makes the bytes repeatable and different per size, e.g.
     * content("bin/data", 300) always gives the same 300 bytes. Parent folders are made first
     * because Files.write does not create them.
     */
    private byte[] content(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.createDirectories(root.resolve(path).getParent());
        Files.write(root.resolve(path), bytes);
        return bytes;
    }

    @Test
    void readsFileAsText() throws Exception {
        Files.createDirectories(root.resolve("dir"));
        Files.writeString(root.resolve("dir/a b+c.txt"), "text");
        assertEquals("text", client.getFileContent("/dir/a b+c.txt"));
        assertEquals("text", client.getFileContentWithRetry("/dir/a b+c.txt"));
    }

    @Test
    void readsFileAsBytes() throws Exception {
        byte[] bytes = content("bin/data", 300);
        assertArrayEquals(bytes, client.getFileContentAsBytes("/bin/data"));
    }

    @Test
    void readsImageThroughBase64() throws Exception {
        byte[] bytes = content("img/a.png", 100);
        assertArrayEquals(bytes, client.getImageFileContent("/img/a.png"));
    }

    @Test
    void savesBase64Image() throws Exception {
        client.saveBase64ImageContent("/img/new b.png", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(root.resolve("img/new b.png")));
    }

    @Test
    void uploadsSmallAndChunkedFilesWhole() throws Exception {
        // The second size is 2 × 2 MiB + 7 = 4,194,311 bytes. StandInServer takes uploads as a
        // POST that returns a Location with an uploadId, then writes each piece at its
        // Content-Range start. The file only compares equal if every piece lands in place.
        for (int size : new int[] {5, 2 * 2 * 1024 * 1024 + 7}) {
            byte[] bytes = content("src/" + size, size);
            client.uploadFileByFileUploader(root.resolve("src/" + size).toString(), "/up/" + size);
            assertArrayEquals(bytes, Files.readAllBytes(root.resolve("up/" + size)));
        }
    }

    @Test
    void listsNodes() {
        // StandInServer reports the address the request arrived on, loopback here, and Jackson
        // writes no spaces, so the raw reply holds this exact fragment.
        assertTrue(client.getNodesInfo().contains("\"Address\":\"127.0.0.1\""));
    }

    @Test
    void invokesMediaWebServices() {
        Map<String, String> expected = Map.of("uID", "u1", "file", "/a b&c");
        // StandInServer echoes the posted form on web service paths, so the reply parses back to
        // uID plus the parameters. "/a b&c" checks that space and ampersand survive form encoding
        // both ways.
        assertEquals(expected, client.invokeFileManager("u1", Map.of("file", "/a b&c")));
        assertEquals(expected, client.invokeImageMagick("u1", Map.of("file", "/a b&c")));
        assertEquals(expected, client.invokeFFmpeg("u1", Map.of("file", "/a b&c")));
    }

    @Test
    void encodesPathSegmentsOneByOne() {
        assertEquals("/a%20b%2Bc/d%26e", client.getEncodedContentPath("/a b+c/d&e"));
    }

    @Test
    void failsOnMissingFilesAndBadReplies() throws Exception {
        RequestException notFound = assertThrows(ResourceNotFoundRequestException.class, () -> client.getFileContent("/none"));
        assertEquals("/none", notFound.getMessage());
        assertThrows(ResourceNotFoundRequestException.class, () -> client.uploadFileByFileUploader(root.resolve("none").toString(), "/x"));

        String source = root.resolve("src").toString();
        content("src", 3);
        // A one-element array lets the handler lambda, which may only capture effectively final
        // variables, see each Location the test sets.
        String[] location = new String[1];
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", exchange -> {
            if (location[0] != null) {
                exchange.getResponseHeaders().add("Location", location[0]);
            }
            exchange.sendResponseHeaders(location[0] == null ? 500 : 201, -1);
            exchange.close();
        });
        own.start();
        useServer(own);
        try {
            RequestException error = assertThrows(RequestException.class, client::getNodesInfo);
            // This checks the exact class: a 500 must give a plain RequestException, not the
            // not-found subclass.
            assertEquals(RequestException.class, error.getClass());
            location[0] = "";
            assertTrue(assertThrows(RequestException.class, () -> client.uploadFileByFileUploader(source, "/x"))
                .getMessage().contains("cannot get Location"));
            location[0] = "/fileuploader/upload?other=1";
            assertTrue(assertThrows(RequestException.class, () -> client.uploadFileByFileUploader(source, "/x"))
                .getMessage().contains("cannot get uploadId"));
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave it bound.
            own.stop(0);
        }
    }
}
