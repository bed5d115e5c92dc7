/*
 * Exposes a byte array as a readable stream using only inherited ByteArrayInputStream behaviour.
 */
package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Plain ByteArrayInputStream subclass.
 */
public final class ByteStream extends ByteArrayInputStream {
    public ByteStream(byte[] buffer) {
        super(buffer);
    }
}
