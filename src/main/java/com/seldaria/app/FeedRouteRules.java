/*
 * Maps the two supported feed destinations to their Android app packages and builds a key from a
 * destination and media type. It also picks an app package when the choice is unambiguous. Unknown
 * destinations or types raise IllegalArgumentException with a user-facing message.
 */
package com.seldaria.app;

import java.util.List;

final class FeedRouteRules {
    static boolean supports(String destination) {
        return "instagram-post".equals(destination) || "facebook-post".equals(destination);
    }

    static String packageName(String destination) {
        if ("instagram-post".equals(destination)) return "com.instagram.android";
        if ("facebook-post".equals(destination)) return "com.facebook.katana";
        throw new IllegalArgumentException("Destino de publicación inválido.");
    }

    static String key(String destination, String type) {
        // Called only for its check: an unknown destination throws here.
        packageName(destination);
        if (!"image/jpeg".equals(type) && !"image/png".equals(type) && !"video/mp4".equals(type)) {
            throw new IllegalArgumentException("Usa una imagen JPG, PNG o un video MP4.");
        }
        // For example, ("facebook-post", "image/png") gives "facebook-post:image".
        return destination + ":" + (type.startsWith("video/") ? "video" : "image");
    }

    /**
     * Returns the preferred package if it is listed, otherwise the only listed package, otherwise
     * null when there are none or several.
     */
    static String automatic(List<String> packages, String preferred) {
        if (preferred != null && packages.contains(preferred)) return preferred;
        if (packages.size() == 1) return packages.get(0);
        return null;
    }
}
