/*
 * Decrypts hex-encoded text with the IDEA block cipher, which works on 64-bit blocks with a
 * 128-bit key over eight rounds mixing XOR, addition mod 65536 and multiplication mod 65537.
 * decrypt turns the hex into bytes and calls crypt. crypt pads the key, builds 52 subkeys with
 * expandKey, turns them into decryption order with mulInverse and negation, and runs each 8-byte
 * block through the same round code with no chaining. The public key field must hold the key
 * before decrypt is called; a null key ends in the catch with an empty result.
 */
package unnamed;

public final class IdeaCipher
{
    /**
     * Multiplies modulo 65537, with 0 standing for 65536, so the result fits in 16 bits. If one
     * input is 0 the product is -other, that is 65537 - other. Otherwise the unsigned product is
     * reduced using 65536 ≡ -1: the low half minus the high half, plus 1 when negative, which
     * after the mask equals adding 65537. Example: 256 * 256 = 65536, so lo 0 and hi 1 give r = -1
     * + 1 = 0, meaning 65536.
     */
    private static int mulMod(int x, int y)
    {
        int r;
        if(x == 0)
        {
            r = 65537 - y;
        } else
        if(y == 0)
        {
            r = 65537 - x;
        } else
        {
            // The product can pass 2^31 and turn negative; the unsigned shift still gives the
            // right high half.
            int product = x * y;
            int lo = product & 0xffff;
            int hi = product >>> 16;
            r = (lo - hi) + (lo >= hi ? 0 : 1);
        }
        return r & 0xffff;
    }

    /**
     * Builds the 52 subkeys: six per round for eight rounds, plus four for the output step. A key
     * shorter than 16 bytes is right-aligned in zeros, and only the first 16 bytes of a longer key
     * are read.
     */
    private int[] expandKey(byte key[])
    {
        int k[] = new int[52];
        if(key.length < 16)
        {
            byte tmp[] = new byte[16];
            System.arraycopy(key, 0, tmp, tmp.length - key.length, key.length);
            key = tmp;
        }
        // The first eight subkeys are the key's big-endian 16-bit words.
        for(int i = 0; i < 8; i++)
            k[i] = readWord(key, i << 1);

        // Each later group of eight is the previous group's 128 bits rotated left by 25: word j
        // takes the low 7 bits of old word j+1 and the high 9 of old word j+2, wrapping within the
        // old group, so slot 6 reads i-14 in place of i-6 and slot 7 reads i-15 and i-14.
        for(int i = 8; i < 52; i++)
            if((i & 7) < 6)
                k[i] = (((k[i - 7] & 0x7f) << 9 | k[i - 6] >> 7) & 0xffff);
            else
            if((i & 7) == 6)
                k[i] = (((k[i - 7] & 0x7f) << 9 | k[i - 14] >> 7) & 0xffff);
            else
                k[i] = (((k[i - 15] & 0x7f) << 9 | k[i - 14] >> 7) & 0xffff);

        return k;
    }

    /**
     * Raw key bytes for decrypt; crypt pads them and uses the first 16.
     */
    public byte[] key;
    /**
     * Finds the inverse modulo 65537 by the extended Euclidean algorithm, keeping coefficients to
     * 16 bits. 0 and 1 return unchanged: 1 is its own inverse, and 0 stands for 65536 ≡ -1, also
     * its own inverse. Example: x = 2 gives n1 = 32768 and n2 = 1, so the loop is skipped and the
     * result is (1 - 32768) & 0xffff = 32769, and 2 * 32769 = 65538 ≡ 1.
     */
    private static int mulInverse(int x)
    {
        if(x < 2)
        {
            return x;
        } else
        {
            int n1 = 65537 / x;
            int n2 = 65537 % x;
            int b0 = 1;
            int b1 = n1;
            for(; n2 != 1;)
            {
                int q = x / n2;
                x %= n2;
                b0 = (b0 + b1 * q) & 0xffff;
                if(x == 1)
                    return b0;
                q = n2 / x;
                n2 %= x;
                b1 = (b1 + b0 * q) & 0xffff;
            }
            return (1 - b1) & 0xffff;
        }
    }

    /**
     * The output has the padded text's length; if a ciphertext length is not a multiple of 8, its
     * trailing bytes stay zero.
     */
    private byte[] crypt(byte key[], byte text[], boolean encrypt)
    {
        // The key gets pad-style padding, so a 16-byte key grows to 32 bytes, of which only the
        // first 16 are used. Only a plaintext is padded; a ciphertext is already whole blocks.
        key = pad(key, 16);
        if(encrypt)
            text = pad(text, 8);
        int blockCount = text.length / 8;
        byte output[] = new byte[text.length];
        for(int i = 0; i < blockCount; i++)
        {
            byte buf[] = new byte[16];
            byte inBlock[] = new byte[8];
            System.arraycopy(key, 0, buf, 0, 16);
            System.arraycopy(text, i << 3, inBlock, 0, 8);
            byte outBlock[] = new byte[8];
            // The subkeys are rebuilt from the same 16 bytes for every block, so all blocks use
            // the same keys.
            int K[] = encrypt ? expandKey(buf) : null;
            if(!encrypt)
            {
                // decryption subkeys: inverted encryption subkeys stored in reverse order
                int Z[] = expandKey(buf);
                K = new int[52];
                int iz = 0;
                int ik = K.length;
                // Z[0..3] are inverted or negated and land in K[48..51] as the decryption output
                // step.
                int inv1 = mulInverse(Z[iz++]);
                int neg2 = (0 - Z[iz++]) & 0xffff;
                int neg3 = (0 - Z[iz++]) & 0xffff;
                K[--ik] = mulInverse(Z[iz++]);
                K[--ik] = neg3;
                K[--ik] = neg2;
                K[--ik] = inv1;
                for(int round = 1; round < 8; round++)
                {
                    // Each round's MA pair goes unchanged into the mirrored decryption round,
                    // followed by the next round's input group inverted or negated.
                    int t1 = Z[iz++];
                    int t2 = Z[iz++];
                    K[--ik] = t2;
                    K[--ik] = t1;
                    t1 = mulInverse(Z[iz++]);
                    t2 = (0 - Z[iz++]) & 0xffff;
                    int t3 = (0 - Z[iz++]) & 0xffff;
                    int t4 = mulInverse(Z[iz++]);
                    K[--ik] = t4;
                    // In the middle rounds the two additive subkeys swap places, because the round
                    // swaps x2 and x3; the first and last groups keep their order.
                    K[--ik] = t2;
                    K[--ik] = t3;
                    K[--ik] = t1;
                }

                // The last MA pair and the output group Z[48..51] fill K[0..5].
                int t1 = Z[iz++];
                int t2 = Z[iz++];
                K[--ik] = t2;
                K[--ik] = t1;
                t1 = mulInverse(Z[iz++]);
                t2 = (0 - Z[iz++]) & 0xffff;
                int t3 = (0 - Z[iz++]) & 0xffff;
                int t4 = mulInverse(Z[iz]);
                K[--ik] = t4;
                K[--ik] = t3;
                K[--ik] = t2;
                K[--ik] = t1;
            }
            // Both directions share this round code; only K differs.
            int ik = 0;
            int x1 = readWord(inBlock, 0);
            int x2 = readWord(inBlock, 2);
            int x3 = readWord(inBlock, 4);
            int x4 = readWord(inBlock, 6);
            for(int round = 0; round < 8; round++)
            {
                int a = mulMod(x1, K[ik++]);
                int b = (x2 + K[ik++]) & 0xffff;
                int c = (x3 + K[ik++]) & 0xffff;
                int d = mulMod(x4, K[ik++]);
                int t1 = b;
                int t2 = c;
                // The MA step mixes a^c and b^d under the fifth and sixth subkeys.
                c ^= a;
                b ^= d;
                c = mulMod(c, K[ik++]);
                b = (b + c) & 0xffff;
                b = mulMod(b, K[ik++]);
                c = (c + b) & 0xffff;
                // The old third word goes to x2 and the old second to x3, so the middle words swap
                // each round.
                x1 = a ^ b;
                x2 = t2 ^ b;
                x3 = t1 ^ c;
                x4 = d ^ c;
            }

            // Reading x3 before x2 undoes the last swap; writeWord keeps only the low 16 bits, so
            // the sums need no mask.
            writeWord(mulMod(x1, K[ik++]), outBlock, 0);
            writeWord(x3 + K[ik++], outBlock, 2);
            writeWord(x2 + K[ik++], outBlock, 4);
            writeWord(mulMod(x4, K[ik]), outBlock, 6);
            System.arraycopy(outBlock, 0, output, i << 3, 8);
        }

        return output;
    }

    /**
     * Appends padLen bytes, each holding padLen, where padLen runs from 1 to blockSize. Example: 5
     * bytes with blockSize 8 give padLen 3, so bytes 5..7 become 3. An input that is already
     * whole, such as 16 bytes with blockSize 16, grows by a full block to 32.
     */
    private static byte[] pad(byte data[], int blockSize)
    {
        int dataLen = data.length;
        int padLen = blockSize - dataLen % blockSize;
        int newLen = dataLen + padLen;
        byte padded[] = new byte[newLen];
        System.arraycopy(data, 0, padded, 0, dataLen);
        for(int i = dataLen; i < newLen; i++)
            padded[i] = (byte)padLen;

        return padded;
    }

    /**
     * Odd length throws IllegalArgumentException, and a non-hex pair makes parseInt throw
     * NumberFormatException. For example "ff" parses to 255 and is stored as byte -1.
     */
    private static byte[] hexToBytes(byte data[])
    {
        if(data.length % 2 != 0)
            throw new IllegalArgumentException("Length Not Double Num");
        byte ret[] = new byte[data.length / 2];
        for(int i = 0; i < data.length; i += 2)
        {
            String s = new String(data, i, 2);
            ret[i / 2] = (byte)Integer.parseInt(s, 16);
        }

        return ret;
    }

    /**
     * Big-endian unsigned read; masking stops Java's signed-byte extension, so bytes 0xff 0x01
     * give 65281.
     */
    private static int readWord(byte buf[], int offset)
    {
        return (buf[offset] << 8 & 0xff00) + (buf[offset + 1] & 0xff);
    }

    private static void writeWord(int word, byte buf[], int offset)
    {
        buf[offset] = (byte)(word >>> 8);
        buf[offset + 1] = (byte)word;
    }

    /**
     * Any exception, such as bad hex or a padding count larger than the data, is printed and
     * yields "". Example: 16 decrypted bytes ending in 3 keep the first 13.
     */
    public final String decrypt(String message) {
        try {
            // The last byte holds the padding count; the padding is cut before the bytes become
            // text.
            byte plain[] = crypt(this.key, hexToBytes(message.getBytes()), false);
            return new String(plain, 0, plain.length - plain[plain.length - 1]);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
