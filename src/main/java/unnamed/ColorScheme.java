package unnamed;

/**
 * Two parallel colour lists of a palette recolouring: entry i of the first becomes entry i of the
 * second.
 */
public final class ColorScheme {
    /**
     * Both arrays are stored as given, not copied, so later changes by the caller show through.
     */
    public int[] oldColors;
    public int[] newColors;

    public ColorScheme(int[] oldColors, int[] newColors) {
        this.oldColors = oldColors;
        this.newColors = newColors;
    }
}
