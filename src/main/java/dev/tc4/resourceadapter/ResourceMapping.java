/*
 * Loads the bundled prefix mapping from the classpath and maps archive entry names to pack paths
 * by the longest matching prefix. The resource is read once into bytes and used twice, parsed as
 * properties and hashed, so the digest always describes exactly the data that was parsed.
 */
package dev.tc4.resourceadapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Optional;
import java.util.Properties;

/** Folder-prefix rules for where each Modernity archive entry goes in the pack; digest names the data they came from. */
public record ResourceMapping(Properties prefixes, String digest) {
    public static ResourceMapping load() throws IOException {
        byte[] data;
        try (InputStream input = ResourceMapping.class.getResourceAsStream("/thaumcraftresourceadapter/mapping.properties")) {
            if (input == null) throw new IOException("The bundled resource mapping is missing");
            data = input.readAllBytes();
        }
        Properties prefixes = new Properties();
        prefixes.load(new ByteArrayInputStream(data));
        // PackConverter records the digest in the pack, so a pack made with other data is not reused.
        return new ResourceMapping(prefixes, PackConverter.sha256(new ByteArrayInputStream(data)));
    }

    /**
     * Takes the longest property key that the entry starts with and replaces it with that key's
     * value, keeping the rest of the name. The result is empty when no key matches, and convert
     * then drops the entry.
     */
    public Optional<String> target(String entry) {
        return prefixes.stringPropertyNames().stream().filter(entry::startsWith).max(Comparator.comparingInt(String::length))
                .map(prefix -> prefixes.getProperty(prefix) + entry.substring(prefix.length()));
    }
}
