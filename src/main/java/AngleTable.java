import java.io.DataInputStream;

/**
 * Whole-degree angles from 0 to 359. Sines and cosines are scaled by 1024, so one unit of speed
 * or radius moves one fixed point step (1024 units per pixel).
 */
public final class AngleTable {
    private static short[] sines = new short[360];

    /**
     * Stream layout: the sines of 0 to 359 degrees as shorts. A short stream leaves the rest zero.
     */
    public static void loadTable(DataInputStream in) {
        try {
            for (int i = 0; i < 360; i++) {
                sines[i] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: -90 gives 270 and 450 gives 90.
     */
    public static int normalize(int angle) {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    public static int sinOf(int angle) {
        return sines[normalize(angle)];
    }

    public static int cosOf(int angle) {
        return sines[normalize(angle + 90)];
    }

    /**
     * The angle whose cosine and sine point most nearly along (dx, dy). Example: (0, 5) gives 90.
     */
    public static int angleTo(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = (long) dx * cosOf(a) + (long) dy * sinOf(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }
}
