/*
 * Accepts a manifest URL only if it uses https, has no user info, and has a host equal to
 * manifest-host.example or a subdomain of it, then rebuilds it in canonical form. Any failed check
 * or parse error returns null.
 */
package com.amazon.atozm.roadie;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public abstract class RoadieManifestUrlValidator {

    public static String normalizeManifestUrl(final String manifestUrl) {
        try {
            final URI uri = new URI(manifestUrl);
            final String host;
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || (host = uri.getHost()) == null) {
                return null;
            }

            final String normalizedHost = host.toLowerCase(Locale.ROOT);
            // The leading dot in the suffix test rejects hosts such as xmanifest-host.example that
            // only end with the same letters.
            if (!"manifest-host.example".equals(normalizedHost)
                    && !normalizedHost.endsWith(".manifest-host.example")) {
                return null;
            }

            final StringBuilder canonicalUrl = new StringBuilder("https://").append(normalizedHost);
            if (uri.getPort() != -1) {
                canonicalUrl.append(':').append(uri.getPort());
            }
            if (uri.getRawPath() != null) {
                canonicalUrl.append(uri.getRawPath());
            }
            if (uri.getRawQuery() != null) {
                canonicalUrl.append('?').append(uri.getRawQuery());
            }
            return new URI(canonicalUrl.toString()).toASCIIString();
        } catch (final URISyntaxException e) {
            return null;
        }
    }
}
