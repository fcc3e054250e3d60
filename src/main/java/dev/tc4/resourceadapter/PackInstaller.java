/*
 * Builds the converted resource pack inside a game directory. Under a file lock in config, it
 * reuses a pack that PackConverter already accepts. Otherwise it downloads the source archive,
 * checks its size and SHA-256 against the config, converts it into a temporary file and atomically
 * renames that file over the pack. The lock makes concurrent callers wait, then re-run the
 * validity check. The default Downloader follows redirects by hand so that each hop is rechecked,
 * and a custom Downloader can replace it.
 */
package dev.tc4.resourceadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.Consumer;

public final class PackInstaller {
    public static final String PACK_NAME = "Modernity-TC4-1.20.1.zip";
    /**
     * 256 << 20 is 268,435,456 bytes (256 MiB), the cap applied to the Content-Length header, to
     * the streamed bytes and to the finished archive.
     */
    private static final long MAX_DOWNLOAD = 256L << 20;

    @FunctionalInterface
    public interface Downloader { void download(URI source, Path target) throws IOException; }
    /**
     * reused is true with a null conversion when the existing pack passed validation; otherwise
     * conversion holds the counts from the fresh build.
     */
    public record Result(Path pack, boolean reused, PackConverter.Result conversion) {}

    private final Downloader downloader;
    private final Consumer<String> log;

    public PackInstaller(Consumer<String> log) { this(PackInstaller::download, log); }

    public PackInstaller(Downloader downloader, Consumer<String> log) {
        this.downloader = downloader;
        this.log = log;
    }

    public Result prepare(Path game, AdapterConfig config, ResourceMapping mapping) throws IOException {
        Path configDirectory = game.resolve("config");
        Files.createDirectories(configDirectory);
        Path packDirectory = game.resolve("resourcepacks");
        Files.createDirectories(packDirectory);
        Path pack = packDirectory.resolve(PACK_NAME);
        // Checked before locking so the move below never replaces a symlink at the pack path.
        if (Files.isSymbolicLink(pack)) throw new IOException("Refusing to replace a symlink: " + pack);
        // The lock is held for the whole check, download, convert and move sequence, so a second
        // caller re-runs the validity check only after the first has finished and can then take
        // the cached branch.
        try (FileChannel channel = FileChannel.open(configDirectory.resolve("thaumcraftresourceadapter.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock lock = acquire(channel)) {
            if (PackConverter.valid(pack, mapping, config)) {
                log.accept("CACHE_VALID: " + pack);
                return new Result(pack, true, null);
            }
            Path work = Files.createTempDirectory("thaumcraft-resource-adapter-");
            Path archive = work.resolve("modernity.zip");
            Path candidate = null;
            try {
                log.accept("DOWNLOAD_BEGIN: Modernity " + config.sourceSha256());
                downloader.download(config.sourceUrl(), archive);
                // The size test comes first so that an oversized file from a custom Downloader is
                // rejected without being hashed; the hash must match the configured string exactly
                // under String.equals.
                if (Files.size(archive) > MAX_DOWNLOAD
                        || !PackConverter.sha256(archive).equals(config.sourceSha256()))
                    throw new IOException("Modernity download SHA-256 mismatch; check the sourceUrl/sourceSha256 pair");
                // The candidate lives in the resourcepacks directory so the later rename stays on
                // one filesystem; its leading dot and .tmp suffix keep it distinct from PACK_NAME.
                candidate = Files.createTempFile(packDirectory, ".thaumcraft-resource-adapter-", ".tmp");
                PackConverter.Result conversion = PackConverter.convert(archive, candidate, mapping, config);
                // Output is validated with the same check used for the cache, so a pack installed
                // here would pass as CACHE_VALID on the next call.
                if (!PackConverter.valid(candidate, mapping, config))
                    throw new IOException("Generated resource pack validation failed");
                try {
                    // Atomic replacement means a reader sees either the old pack or the complete
                    // new one; without atomic support the build fails rather than falling back to
                    // a copy.
                    Files.move(candidate, pack, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    throw new IOException("This filesystem does not support atomic resource-pack replacement", unsupported);
                }
                log.accept("PACK_READY: " + conversion.textures() + " textures; " + conversion.namespaces()
                        + "; " + pack);
                return new Result(pack, false, conversion);
            } finally {
                // Nested finally blocks make each delete run even if an earlier one throws; after
                // a successful move the candidate is already gone, and the work directory is
                // deleted last because it must be empty.
                try {
                    if (candidate != null) Files.deleteIfExists(candidate);
                } finally {
                    try {
                        Files.deleteIfExists(archive);
                    } finally {
                        Files.deleteIfExists(work);
                    }
                }
                log.accept("TEMP_CLEANED");
            }
        }
    }

    private static FileLock acquire(FileChannel channel) throws IOException {
        // Polls tryLock every 50 ms for up to six minutes. tryLock returns null while another
        // process holds the lock and throws OverlappingFileLockException when this JVM already
        // holds it, so both cases retry.
        long deadline = System.nanoTime() + Duration.ofMinutes(6).toNanos();
        while (System.nanoTime() < deadline) {
            try {
                FileLock lock = channel.tryLock();
                if (lock != null) return lock;
            } catch (OverlappingFileLockException ignored) {}
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before converting to IOException so callers can
                // still observe it.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted waiting for the adapter lock", interrupted);
            }
        }
        throw new IOException("Another client is still generating the resource pack");
    }

    static void download(URI source, Path target) throws IOException {
        // The four-minute deadline spans every hop but is checked only between body chunks, so
        // connecting and waiting for headers are bounded by the socket timeouts instead.
        URI current = source; long deadline = System.nanoTime() + Duration.ofMinutes(4).toNanos();
        // Allows six requests, so at most five redirects are followed before a response must be
        // 200.
        for (int redirects = 0; redirects < 6; redirects++) {
            // AdapterConfig's constructor validates the URI, so every redirect target is checked too
            try {
                new AdapterConfig(current, "d2cf647032dcf22361b13ee66f438368ce0c1f22904cae1882a2336eda098a0b");
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Unsafe download redirect", invalid);
            }
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            // Redirects are handled manually so every Location passes the validation and HTTPS
            // check on the next iteration.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000); connection.setRequestProperty("User-Agent", "ThaumcraftResourceAdapter/0.1.0.1");
            connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location"); if (location == null) throw new IOException("Download redirect has no Location");
                    URI next = current.resolve(location); if ("https".equals(current.getScheme()) && !"https".equals(next.getScheme()))
                        throw new IOException("Refusing HTTPS downgrade"); current = next; continue;
                }
                if (code != 200) throw new IOException("Modernity download returned HTTP " + code);
                // A missing Content-Length reports -1 and passes; the running total below still
                // enforces the limit.
                if (connection.getContentLengthLong() > MAX_DOWNLOAD) throw new IOException("Modernity download exceeds size limit");
                try (InputStream input = connection.getInputStream(); OutputStream output = Files.newOutputStream(target)) {
                    byte[] buffer = new byte[65536]; long total = 0; int size;
                    while ((size = input.read(buffer)) != -1) { total += size; if (total > MAX_DOWNLOAD) throw new IOException("Modernity download exceeds size limit");
                        // These checks run before the write, so an offending chunk is not written,
                        // though earlier chunks remain in the target until prepare deletes the
                        // archive.
                        if (System.nanoTime() > deadline) throw new IOException("Modernity download timed out");
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Modernity download interrupted");
                        output.write(buffer, 0, size); }
                }
                return;
            } finally { connection.disconnect(); }
        }
        // Reached only after six consecutive redirect responses.
        throw new IOException("Too many Modernity download redirects");
    }
}
