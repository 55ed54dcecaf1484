package com.fenvetra.ee.controller.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import org.junit.jupiter.api.Test;

class NameValuePairConverterTest {

    @Test
    void parsesAlternatingNamesAndValues() {
        NameValuePair[] pairs = NameValuePairConverter.DEFAULT_CONVERTER
                .parseNameValuePairs("ProcessID;1234; ip.addresses ;host-a,host-b;;x;last");
        assertEquals(3, pairs.length);
        assertEquals(new NameValuePair("ProcessID", "1234"), pairs[0]);
        assertEquals(new NameValuePair("ip.addresses", "host-a,host-b"), pairs[1]);
        // the empty name is skipped; a trailing name gets an empty value
        assertEquals(new NameValuePair("last", ""), pairs[2]);
        assertEquals(0, NameValuePairConverter.DEFAULT_CONVERTER.parseNameValuePairs("  ").length);
        assertEquals("ProcessID;1234;last;", NameValuePairConverter.DEFAULT_CONVERTER
                .format(new NameValuePair[] {pairs[0], new NameValuePair("last", (String) null)}));
    }
}
