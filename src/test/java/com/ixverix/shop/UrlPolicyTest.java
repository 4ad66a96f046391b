/*
 * Pins UrlPolicy's static checks and normalisations with plain JUnit, without Android or
 * Robolectric.
 */
package com.ixverix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test public void httpsNeedsAHostNoUserInfoAndTheDefaultPort() {
        // An explicit default port 443 is accepted.
        assertNotNull(UrlPolicy.https("https://shop.example:443/cart"));
        // Refused: plain http, user info, any other port, a missing host, a host with a space, and
        // null.
        for (String refused : new String[] {"http://shop.example/", "https://user@shop.example/", "https://shop.example:8443/", "https:/cart", "https://shop example/", null})
            assertNull(refused, UrlPolicy.https(refused));
    }

    @Test public void hostsAndPathsDecideWhatStaysInTheApp() {
        // Storefront covers the bare and www hosts in any case. A longer host that only begins
        // with the shop domain is refused.
        assertTrue(UrlPolicy.storefront("https://shop.example/cart")); assertTrue(UrlPolicy.storefront("https://WWW.shop.example/"));
        assertFalse(UrlPolicy.storefront("https://docs.shop.example/d/1")); assertFalse(UrlPolicy.storefront("https://shop.example.elsewhere.example/"));
        assertTrue(UrlPolicy.document("https://docs.shop.example/d/invoice.pdf"));
        assertTrue(UrlPolicy.document("https://docs.shop.example/customer-payment-proof/7.jpg"));
        // A document must sit on the docs host under /d/ or /customer-payment-proof/. Dot segments
        // are refused whether literal or percent-encoded.
        for (String refused : new String[] {"https://docs.shop.example/d/%2e%2e/admin", "https://docs.shop.example/d/../admin", "https://docs.shop.example/admin", "https://shop.example/d/1"})
            assertFalse(refused, UrlPolicy.document(refused));
        // The gateway covers toyyibpay.com and its dev subdomain, but not other subdomains.
        assertTrue(UrlPolicy.gateway("https://dev.toyyibpay.com/bill")); assertFalse(UrlPolicy.gateway("https://pay.toyyibpay.com/"));
        // The payment return path counts only on the docs host.
        assertTrue(UrlPolicy.paymentReturn("https://docs.shop.example/integrations/toyyibpay/return"));
        assertFalse(UrlPolicy.paymentReturn("https://shop.example/integrations/toyyibpay/return"));
        assertTrue(UrlPolicy.internal("https://toyyibpay.com/bill")); assertTrue(UrlPolicy.internal("https://docs.shop.example/integrations/toyyibpay/return"));
        assertFalse(UrlPolicy.internal("https://elsewhere.example/"));
    }

    @Test public void resumeAndShareKeepOnlyStorefrontPagesOnTheBareHost() {
        // resume keeps only storefront pages, moved to the bare host with query and fragment
        // dropped, and otherwise falls back to HOME.
        assertEquals("https://shop.example/product/5", UrlPolicy.resume("https://www.shop.example/product/5?ref=ad#top"));
        assertEquals(UrlPolicy.HOME, UrlPolicy.resume("https://docs.shop.example/d/1"));
        assertEquals(UrlPolicy.HOME, UrlPolicy.resume(null));
        assertEquals("https://shop.example/product/5", UrlPolicy.share("https://www.shop.example/product/5?ref=ad"));
        assertEquals("https://shop.example/", UrlPolicy.share("https://shop.example/"));
        // share keeps the root and storefront pages but replaces the cart, and null, with the
        // /app/ page.
        assertEquals("https://shop.example/app/", UrlPolicy.share("https://shop.example/cart"));
        assertEquals("https://shop.example/app/", UrlPolicy.share(null));
    }
}
