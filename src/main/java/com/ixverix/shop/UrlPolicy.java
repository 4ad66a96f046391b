/*
 * Decides which URLs the app treats as its own and rewrites storefront links. https() is the
 * shared gate: HTTPS only, a host, no user info, and a default or 443 port. The host checks build
 * on it and internal() combines them. resume() and share() fall back to fixed storefront addresses
 * when a URL fails.
 */
package com.ixverix.shop;

import java.net.URI;
import java.util.Locale;

final class UrlPolicy {
    static final String ORIGIN = "https://shop.example";
    static final String HOME = ORIGIN + "/shop";

    static URI https(String raw) {
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null
                    || uri.getHost() == null
                    || uri.getPort() != -1 && uri.getPort() != 443) return null;
            return uri;
        } catch (Exception exception) {
            // Strings that cannot be parsed, including null, yield null, so every caller treats
            // them as rejected.
            return null;
        }
    }

    static boolean storefront(String raw) {
        URI uri = https(raw);
        return uri != null
                && ("shop.example".equalsIgnoreCase(uri.getHost())
                || "www.shop.example".equalsIgnoreCase(uri.getHost()));
    }

    static boolean document(String raw) {
        URI uri = https(raw);
        if (uri == null || !"docs.shop.example".equalsIgnoreCase(uri.getHost())) return false;
        // Lowercased so the prefix checks ignore case. Any percent-escape, backslash or "/.." is
        // refused outright rather than decoded.
        String path = uri.getRawPath().toLowerCase(Locale.ROOT);
        return !path.contains("%") && !path.contains("\\") && !path.contains("/..")
                && (path.startsWith("/d/") || path.startsWith("/customer-payment-proof/"));
    }

    static boolean gateway(String raw) {
        URI uri = https(raw);
        if (uri == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals("toyyibpay.com") || host.equals("www.toyyibpay.com") || host.equals("dev.toyyibpay.com");
    }

    static boolean paymentReturn(String raw) {
        URI uri = https(raw);
        return uri != null && uri.getHost().equalsIgnoreCase("docs.shop.example")
                && uri.getRawPath().equals("/integrations/toyyibpay/return");
    }

    static boolean internal(String raw) {
        return storefront(raw) || document(raw) || gateway(raw) || paymentReturn(raw);
    }

    static String resume(String raw) {
        try {
            URI uri = https(raw);
            if (!storefront(raw)) return HOME;
            // Rebuilds the link on the bare storefront host, dropping any www prefix, port, query
            // and fragment. For example, a www link to /product/7?x=1 becomes the bare host with
            // /product/7.
            return new URI("https", null, "shop.example", -1,
                    uri.getPath(), null, null).toASCIIString();
        } catch (Exception exception) {
            return HOME;
        }
    }

    static String share(String raw) {
        try {
            URI uri = https(raw);
            String path = uri.getPath();
            // A URL that fails https() throws on getPath, and the catch falls through to the fixed
            // app link below.
            if (storefront(raw) && (path.equals("/") || path.equals("/shop") || path.startsWith("/product/") || path.startsWith("/categories")))
                return resume(raw);
        } catch (Exception ignored) { }
        return "https://shop.example/app/";
    }
}
