/*
 * Hashes data with SHA-256 and rebuilds a downloaded Modernity archive into a resource pack.
 * convert first writes a generated pack.mcmeta, then copies each file entry that the
 * ResourceMapping gives a target path, counting PNG textures and collecting asset namespaces. That
 * pack.mcmeta embeds the configured source hash and the mapping digest. valid compares an existing
 * pack's pack.mcmeta byte for byte with the one convert would write now, so a change in either
 * input marks the pack as stale.
 */
package dev.tc4.resourceadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class PackConverter {
    /**
     * textures counts copied entries ending in .png, and namespaces comes out sorted because
     * convert fills a TreeSet.
     */
    public record Result(int textures, Set<String> namespaces) {}

    static String sha256(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return sha256(input);
        }
    }

    static String sha256(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Drains the stream through the digest into a null sink, so the whole input is hashed
            // without being kept in memory; the caller still owns and closes the stream.
            input.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
            // HexFormat.of() gives lowercase hex, which AdapterConfig's pattern and the equals
            // comparison both rely on.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) {
            // Every Java platform must provide SHA-256; the wrap only keeps the checked exception
            // to IOException.
            throw new IOException(missing);
        }
    }

    static Result convert(Path archive, Path target, ResourceMapping mapping, AdapterConfig config) throws IOException {
        int textures = 0;
        Set<String> namespaces = new TreeSet<>();
        try (ZipFile source = new ZipFile(archive.toFile());
                ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(target))) {
            // ZipOutputStream throws ZipException on a duplicate entry name. The mapping must
            // therefore not send any archive entry to pack.mcmeta, and must not send two entries
            // to one path.
            output.putNextEntry(new ZipEntry("pack.mcmeta"));
            output.write(packMeta(mapping, config));
            for (ZipEntry entry : Collections.list(source.entries())) {
                // Directories are skipped, and entries the mapping has no target for are dropped.
                // For example, the test expects assets/thaumcraft/textures/blocks/a.png to come
                // out as assets/thaumcraft/textures/block/a.png.
                String path = entry.isDirectory() ? null : mapping.target(entry.getName()).orElse(null);
                if (path == null) continue;
                output.putNextEntry(new ZipEntry(path));
                try (InputStream input = source.getInputStream(entry)) {
                    input.transferTo(output);
                }
                if (path.endsWith(".png")) textures++;
                // The second path segment is the namespace, for example thaumcraft in
                // assets/thaumcraft/textures/block/a.png.
                if (path.startsWith("assets/")) namespaces.add(path.split("/")[1]);
            }
        }
        return new Result(textures, namespaces);
    }

    static boolean valid(Path pack, ResourceMapping mapping, AdapterConfig config) {
        // pack.mcmeta names the source hash and mapping the pack was made from, so it is compared whole.
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            ZipEntry meta = zip.getEntry("pack.mcmeta");
            if (meta == null) return false;
            try (InputStream input = zip.getInputStream(meta)) {
                // The comparison is exact, so any difference in spacing or key order in the stored
                // file also counts as a mismatch.
                return Arrays.equals(input.readAllBytes(), packMeta(mapping, config));
            }
        } catch (IOException unreadable) {
            // A missing, truncated or foreign file is not valid; prepare then makes a new pack.
            return false;
        }
    }

    /**
     * The output depends only on the two inputs, so convert and valid build identical bytes for
     * the same config and mapping; pack_format 15 is the format used by 1.20.1.
     */
    private static byte[] packMeta(ResourceMapping mapping, AdapterConfig config) {
        return ("{\"pack\":{\"pack_format\":15,\"description\":\"Modernity for Thaumcraft 4, adapted to 1.20.1\"},"
                + "\"thaumcraftresourceadapter\":{\"sourceSha256\":\"" + config.sourceSha256() + "\",\"mapping\":\""
                + mapping.digest() + "\"}}").getBytes(StandardCharsets.UTF_8);
    }
}
