/*
 * Supplies MD5's building blocks: 32-bit addition, the round functions F, G, H and I, each passed
 * through a shared add-and-rotate step, and hex output of a state word. The caller keeps the state
 * words and drives the rounds; the only field is the hex digit table.
 */
package unnamed;

public final class Md5Core
{
    private String hexDigits;
    public Md5Core()
    {
        hexDigits = "0123456789abcdef";
    }

    /**
     * Writes the four bytes lowest first, each as two lowercase hex digits, so 0x12345678 gives
     * "78563412".
     */
    public String toHex(int word)
    {
        String s = "";
        for(int byteIndex = 0; byteIndex <= 3; byteIndex++)
            s = new StringBuffer(String.valueOf(s)).append(hexDigits.charAt(word >> (byteIndex << 3) + 4 & 0xf)).append(hexDigits.charAt(word >> (byteIndex << 3) & 0xf)).toString();

        return s;
    }

    /**
     * Equals x + y wrapped to 32 bits: the low 31 bits are added, the sign bits are XORed into bit
     * 31, and any carry out is lost.
     */
    public static int addUnsigned(int x, int y)
    {
        return (x & 0x7fffffff) + (y & 0x7fffffff) ^ x & 0x80000000 ^ y & 0x80000000;
    }

    // common round step: b + ((a + f + x + t) rotated left by s)
    private int step(int f, int a, int b, int x, int s, int t)
    {
        int sum = addUnsigned(addUnsigned(a, f), addUnsigned(x, t));
        return addUnsigned(sum << s | sum >>> 32 - s, b);
    }

    public int roundF(int a, int b, int c, int d, int x, int s, int t)
    {
        return step(b & c | ~b & d, a, b, x, s, t);
    }

    public int roundG(int a, int b, int c, int d, int x, int s, int t)
    {
        return step(b & d | c & ~d, a, b, x, s, t);
    }

    public int roundH(int a, int b, int c, int d, int x, int s, int t)
    {
        return step(b ^ c ^ d, a, b, x, s, t);
    }

    public int roundI(int a, int b, int c, int d, int x, int s, int t)
    {
        return step(c ^ (b | ~d), a, b, x, s, t);
    }
}
