/*
 * Checks that manifest URLs are normalized or refused. An accepted URL comes back with lower-case
 * scheme and host and without its fragment, keeping port, path and query. A URL that is not https,
 * carries user info, has a host only resembling the allowed one, has no host, or contains a space
 * yields null.
 */
package com.amazon.atozm.roadie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RoadieManifestUrlValidatorTest {
    @Test
    public void normalizesAcceptedHosts() {
        assertEquals("https://cdn.manifest-host.example:8443/a/b?x=1",
                RoadieManifestUrlValidator.normalizeManifestUrl("HTTPS://CDN.Manifest-Host.example:8443/a/b?x=1#frag"));
        assertEquals("https://manifest-host.example",
                RoadieManifestUrlValidator.normalizeManifestUrl("https://manifest-host.example"));
    }

    @Test
    public void refusesOtherSchemesUserInfoHostsAndBadSyntax() {
        for (String url : new String[] {"http://manifest-host.example/m", "https://u:p@manifest-host.example/m",
                "https://evilmanifest-host.example/m", "https://manifest-host.example.evil/m",
                "https:///nohost", "https://manifest-host.example/a b"}) {
            // The URL is the assertion message, so a failure names the input that wrongly passed.
            assertNull(url, RoadieManifestUrlValidator.normalizeManifestUrl(url));
        }
    }
}
