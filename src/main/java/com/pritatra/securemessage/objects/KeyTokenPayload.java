package com.pritatra.securemessage.objects;

/**
 * The server's answer to a key token request: the token that goes with the new keys and the
 * latest key version on the server.
 */
public final class KeyTokenPayload {
    public final String token;
    public final int version;

    public KeyTokenPayload(String token, int version) {
        this.token = token;
        this.version = version;
    }

    @Override
    public final String toString() {
        // The token is left out; only the version appears.
        return "KeyTokenPayload{version=" + version + "}";
    }
}
