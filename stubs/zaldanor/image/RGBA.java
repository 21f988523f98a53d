// Stand-in for zaldanor.image.RGBA (outside printer library): an immutable colour vector whose channels may leave 0..255
// while errors are diffused; toRGB clamps them.
package zaldanor.image;

public final class RGBA {

    /** Black and white, for thermal printers. */
    public static final RGBA[] palette = { new RGBA(0xFF000000), new RGBA(0xFFFFFFFF) };

    public final int r, g, b, a;

    public RGBA(int argb) {
        this(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    public RGBA(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public RGBA add(RGBA o) {
        return new RGBA(r + o.r, g + o.g, b + o.b, a);
    }

    public RGBA sub(RGBA o) {
        return new RGBA(r - o.r, g - o.g, b - o.b, a);
    }

    public RGBA mul(double d) {
        return new RGBA((int) Math.round(r * d), (int) Math.round(g * d), (int) Math.round(b * d), a);
    }

    /** Squared RGB distance. */
    public int diff(RGBA o) {
        int dr = r - o.r, dg = g - o.g, db = b - o.b;
        return dr * dr + dg * dg + db * db;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Packed ARGB with every channel clamped to 0..255. */
    public int toRGB() {
        return clamp(a) << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    /** The palette entry nearest to c; the alpha of c is kept. */
    public static RGBA findClosestPaletteColor(RGBA c, RGBA[] palette) {
        RGBA best = palette[0];
        for (RGBA p : palette)
            if (p.diff(c) < best.diff(c))
                best = p;
        return new RGBA(best.r, best.g, best.b, c.a);
    }
}
