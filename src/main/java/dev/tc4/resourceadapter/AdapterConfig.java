/*
 * Reads the adapter's properties file and holds the download URL and its expected SHA-256. The
 * compact constructor refuses any URL that is not http or https, has no host or carries user info,
 * and any hash that is not 64 lowercase hex digits. Because load passes every value through that
 * constructor, every AdapterConfig has passed these checks.
 */
package dev.tc4.resourceadapter;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public record AdapterConfig(URI sourceUrl, String sourceSha256) {
    public AdapterConfig {
        // Only lowercase schemes pass, so PackInstaller's https-downgrade check sees every https URL.
        if (!("http".equals(sourceUrl.getScheme()) || "https".equals(sourceUrl.getScheme()))
                || sourceUrl.getHost() == null || sourceUrl.getUserInfo() != null)
            throw new IllegalArgumentException("sourceUrl must be an http or https URL with a host and no user info: " + sourceUrl);
        // PackConverter.sha256 gives lowercase hex, and the two are compared with equals.
        if (!sourceSha256.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("sourceSha256 must be 64 lowercase hex digits: " + sourceSha256);
    }

    /**
     * Throws IOException when the file is absent or unreadable. It throws IllegalArgumentException
     * from URI.create for a malformed URL, or from the constructor for a bad value.
     */
    public static AdapterConfig load(Path configDirectory) throws IOException {
        Path file = configDirectory.resolve("thaumcraftresourceadapter.properties");
        if (Files.notExists(file)) throw new IOException("Missing config file " + file);
        Properties properties = new Properties();
        // A Reader decodes the file as UTF-8, rather than the ISO-8859-1 that Properties.load
        // assumes for an InputStream.
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        // A missing key reads as empty, so the constructor refuses it with its own message.
        return new AdapterConfig(URI.create(properties.getProperty("sourceUrl", "")), properties.getProperty("sourceSha256", ""));
    }
}
