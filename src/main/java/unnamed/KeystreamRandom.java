/*
 * Builds a 256-entry permutation from a non-empty key, then steps two indices through it to emit
 * bytes, which nextInt packs four at a time.
 */
package unnamed;

public class KeystreamRandom {
    private int[] state;
    private int indexI;
    private int indexJ;

    private void swap(int a, int b) {
        int temp = state[a];
        state[a] = state[b];
        state[b] = temp;
    }

    public KeystreamRandom(byte[] key) {
        state = new int[256];
        indexI = 0;
        indexJ = 0;
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Masking keeps j in 0..255 even for negative key bytes; an empty key makes i %
            // key.length throw.
            j = 255 & (j + state[i] + key[i % key.length]);
            swap(i, j);
        }
    }

    private int nextByte() {
        indexI = 255 & (indexI + 1);
        indexJ = 255 & (indexJ + state[indexI]);
        swap(indexI, indexJ);
        int idx = 255 & (state[indexI] + state[indexJ]);
        return state[idx];
    }

    public final int nextInt() {
        // The first byte drawn becomes the lowest byte of the result.
        return nextByte() + (nextByte() << 8) + (nextByte() << 16) + (nextByte() << 24);
    }

    public KeystreamRandom() {
    }
}
