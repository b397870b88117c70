/*
 * Holds the allowlist of HTTP method and path pairs; any other pair, or a null path or method, is
 * rejected.
 */
package com.seldaria.app;

final class SocialRoutes {
    private SocialRoutes() {}
    static boolean allows(String path, String method) {
        if (path == null || method == null) return false;
        // String.matches must match the whole path. Ids are exactly 36 characters of lowercase hex
        // and hyphens. The posts path may carry a query of up to 1,500 characters, with no CR, LF
        // or #.
        if ("GET".equals(method)) return "/status".equals(path)
                || path.matches("/publishing/(?:capabilities|jobs)")
                || "/insights".equals(path)
                || "/tiktok/jobs".equals(path)
                || path.matches("/tiktok/jobs/[a-f0-9-]{36}")
                || path.matches("/accounts/[a-f0-9-]{36}/posts(?:\\?[^\\r\\n#]{0,1500})?");
        return "POST".equals(method) && ("/select".equals(path) || "/manual".equals(path)
                || "/publishing/schedule".equals(path)
                || path.matches("/publishing/jobs/[a-f0-9-]{36}/(?:cancel|reschedule|preview)")
                || path.matches("/insights/(?:import|feedback|link)")
                || path.matches("/tiktok/(?:options|submit)")
                || path.matches("/accounts/[a-f0-9-]{36}/(?:sync|disconnect)"));
    }
    /**
     * Matching is exact and case-sensitive.
     */
    static boolean provider(String provider) {
        return "meta".equals(provider) || "tiktok".equals(provider);
    }
}
