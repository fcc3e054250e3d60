/*
 * Runs PackInstaller end to end against a local HTTP server that serves a small in-memory archive.
 * Each test gets a fresh temporary game directory. serve builds the archive, records its SHA-256
 * and sets up routes: /modernity.zip returns the archive and counts the download, /moved, /loop
 * and /ftp answer 302 with their Location, and anything else gets 404. configure writes a
 * properties file that points at a path on that server, and start runs prepare while collecting
 * log lines, so tests can check both the results and the order of events.
 */
package dev.tc4.resourceadapter;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackInstallerTest {
    @TempDir Path game;
    Path pack;
    String sha256;
    HttpServer server;
    /**
     * Counts only 200 responses, meaning actual archive transfers, so a reuse leaves it unchanged.
     */
    final AtomicInteger downloads = new AtomicInteger();
    /**
     * Synchronized because concurrentStartsDownloadOnce logs from two threads at once.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void serve() throws IOException {
        pack = game.resolve("resourcepacks/" + PackInstaller.PACK_NAME);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entries are empty; only their names matter for the mapping, and the whole
            // archive matters only for its hash.
            for (String name : List.of("pack.mcmeta", "assets/thaumcraft/textures/blocks/a.png",
                    "assets/thaumcraft/textures/items/b.png", "assets/thaumcraft/lang/en_US.lang"))
                zip.putNextEntry(new ZipEntry(name));
        }
        byte[] archive = bytes.toByteArray();
        sha256 = PackConverter.sha256(new ByteArrayInputStream(archive));
        // /moved is relative and resolves to /modernity.zip, /loop points at itself, and /ftp
        // leaves http.
        Map<String, String> redirects = Map.of("/moved", "modernity.zip", "/loop", "/loop", "/ftp", "ftp://localhost/m.zip");
        // Port 0 takes a free port, which configure reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (redirects.containsKey(path)) exchange.getResponseHeaders().add("Location", redirects.get(path));
            int code = path.equals("/modernity.zip") ? 200 : redirects.containsKey(path) ? 302 : 404;
            // A length of -1 sends no body, which is used for redirects and 404s.
            exchange.sendResponseHeaders(code, code == 200 ? archive.length : -1);
            if (code == 200) {
                downloads.incrementAndGet();
                exchange.getResponseBody().write(archive);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    void configure(String path, String sha256) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/thaumcraftresourceadapter.properties"), "sourceUrl=http://127.0.0.1:"
                + server.getAddress().getPort() + path + "\nsourceSha256=" + sha256);
    }

    PackInstaller.Result start() throws IOException {
        return new PackInstaller(log::add).prepare(game, AdapterConfig.load(game.resolve("config")), ResourceMapping.load());
    }

    PackInstaller.Result prepare(String path, String sha256) throws IOException {
        configure(path, sha256);
        return start();
    }

    @Test
    void firstStartInstallsThenReusesAndReplacesABrokenPack() throws IOException {
        // The two PNGs count as textures. The lang file is copied but not counted, and all entries
        // fall under the one namespace thaumcraft.
        assertEquals(new PackConverter.Result(2, Set.of("thaumcraft")), prepare("/modernity.zip", sha256).conversion());
        // Only the tags before the first colon are compared, so the message details may change.
        assertEquals(List.of("DOWNLOAD_BEGIN", "PACK_READY", "TEMP_CLEANED"), log.stream().map(line -> line.split(":")[0]).toList());
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            // The archive's own pack.mcmeta is replaced; the rest is moved to the 1.20.1 folders or kept.
            assertEquals(List.of("pack.mcmeta", "assets/thaumcraft/textures/block/a.png", "assets/thaumcraft/textures/item/b.png",
                    "assets/thaumcraft/lang/en_US.lang"), zip.stream().map(ZipEntry::getName).toList());
            assertTrue(new String(zip.getInputStream(zip.getEntry("pack.mcmeta")).readAllBytes()).contains("\"pack_format\":15"));
        }
        assertTrue(start().reused());
        // Index 3 is the first line of the second start, after the three lines from the first
        // start.
        assertTrue(log.get(3).startsWith("CACHE_VALID"));
        assertEquals(1, downloads.get());
        // Cutting the file to 100 bytes leaves it unreadable as a zip, so valid fails and a second
        // download follows.
        Files.write(pack, Arrays.copyOf(Files.readAllBytes(pack), 100));
        assertFalse(start().reused());
        assertEquals(2, downloads.get());
    }

    @Test
    void refusedDownloadsKeepTheInstalledPack() throws IOException {
        // A relative redirect is followed.
        assertFalse(prepare("/moved", sha256).reused());
        // Kept so that each refused case can prove the installed pack was left byte for byte
        // unchanged.
        byte[] installed = Files.readAllBytes(pack);
        Map<String, String> failures = Map.of("/modernity.zip", "SHA-256 mismatch", "/missing", "HTTP 404",
                "/ftp", "Unsafe download redirect", "/loop", "Too many Modernity download redirects");
        for (Map.Entry<String, String> failure : failures.entrySet()) {
            IOException refused = assertThrows(IOException.class, () -> prepare(failure.getKey(), "0".repeat(64)));
            assertTrue(refused.getMessage().contains(failure.getValue()), refused.getMessage());
            assertArrayEquals(installed, Files.readAllBytes(pack));
            // Only the pack is listed, so a refused download leaves no temporary or partial file
            // in resourcepacks.
            assertEquals(List.of(pack), Files.list(pack.getParent()).toList());
        }
    }

    @Test
    void concurrentStartsDownloadOnce() throws Exception {
        configure("/modernity.zip", sha256);
        Future<PackInstaller.Result> other = Executors.newSingleThreadExecutor().submit(this::start);
        // One start downloads and the other reuses that result, so their reused flags must differ.
        assertNotEquals(start().reused(), other.get().reused());
        assertEquals(1, downloads.get());
    }

    @Test
    void symlinkAtThePackPathIsRefused() throws IOException {
        Files.createDirectories(pack.getParent());
        // The link target does not exist; prepare must refuse the link rather than write through
        // it.
        Files.createSymbolicLink(pack, game.resolve("elsewhere.zip"));
        assertTrue(assertThrows(IOException.class, () -> prepare("/modernity.zip", sha256)).getMessage().startsWith("Refusing"));
    }

    @Test
    void configIsChecked() throws IOException {
        // game itself holds no properties file yet, so load fails with IOException.
        assertThrows(IOException.class, () -> AdapterConfig.load(game));
        Path file = Files.writeString(game.resolve("thaumcraftresourceadapter.properties"), "");
        // Each case breaks one constructor rule: a scheme that is not http, user info in the URL,
        // and an uppercase hash.
        for (String bad : List.of("ftp://host/m.zip\nsourceSha256=" + sha256, "https://user@host/m.zip\nsourceSha256=" + sha256,
                "https://host/m.zip\nsourceSha256=" + sha256.toUpperCase())) {
            Files.writeString(file, "sourceUrl=" + bad);
            assertThrows(IllegalArgumentException.class, () -> AdapterConfig.load(game));
        }
    }
}
