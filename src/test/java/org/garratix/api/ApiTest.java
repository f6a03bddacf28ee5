/*
 * Checks request signing and the handling of an error reply against the stub.
 */
package org.garratix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.garratix.StubTest;
import org.garratix.api.results.ListPage;
import org.junit.Test;

public class ApiTest extends StubTest {

    @Test
    public void signatureIsSha1OfThePrivateKeyAndTheSortedParams() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("b", "2");
        params.put("a", "1");
        // The TreeMap sorts the keys, so parameters put as b and then a are signed as "k&a=1&b=2":
        // the private key, then key=value pairs joined by &.
        assertEquals(DigestUtils.sha1Hex("k&a=1&b=2"), ApiHelper.getSignature(params, "k"));
    }

    @Test
    public void errorReplyLeavesTheResultNullAndKeepsTheServersError() throws Exception {
        // The stub does not know the key "unknown" and answers with an error object. The call then
        // yields null and keeps the parsed ApiException, whose message is the error code followed
        // by ": ".
        ApiHelper.saveAuthKey(app, "unknown", "key");
        ApiCall<ListPage> call = new ApiCall<>("user.licenses", true,
                ApiCall.SignatureType.AUTHKEY, "listpage", ListPage.class);
        assertNull(call.send().get());
        assertTrue(call.getException() instanceof ApiException);
        assertTrue(call.getException().getMessage().startsWith("signature: "));
    }
}
