package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Ciphertexts are IDEA in ECB mode with PKCS#7 padding under the key "0123456789abcdef". */
public class IdeaCipherTest {

    @Test
    public void decryptCutsThePaddingByItsCount() {
        IdeaCipher cipher = new IdeaCipher();
        cipher.key = "0123456789abcdef".getBytes();
        // One 8-byte block, or 16 hex digits: five bytes of text and three of padding.
        assertEquals("hello", cipher.decrypt("9c8b2855fac4c6fb"));
        // a plaintext of whole blocks is followed by a whole block of padding
        assertEquals("score:14", cipher.decrypt("65d5296ebb13fe85647832499e7216fb"));
    }
}
