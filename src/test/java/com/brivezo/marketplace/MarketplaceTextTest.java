package com.brivezo.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MarketplaceTextTest {
    @Test
    void sanitizeStripsCodesControlsAndBidiAndCollapsesWhitespace() {
        assertEquals("", MarketplaceText.sanitize(null));
        assertEquals("", MarketplaceText.sanitize(" \t\n "));
        // § codes go with the character after them, a trailing § alone.
        assertEquals("Red bold", MarketplaceText.sanitize("§cRed §lbold§r§"));
        // Control characters, bidi overrides and zero-width marks vanish; runs of any whitespace are one space.
        assertEquals("gnp.exe photo", MarketplaceText.sanitize("\u202Egnp\u200B.exe\u0000\u202C\r\n\u00A0 photo\u2066 "));
        assertEquals("Tower 🏰 — tall", MarketplaceText.sanitize("  Tower\u0007 🏰\t—  tall  "));
    }
}
