package zero.core.context.zones.support;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Creates session ids: 128 random bits in URL-safe base64 (letters, digits, "-" and "_"), so an
 * id is safe in a cookie and never holds the route separator "." or the lock names "#", "##".
 */
public class SessionIdCreator {
    private static final SecureRandom random = new SecureRandom();

    public String getSessionID() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
