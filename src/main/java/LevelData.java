import java.io.DataInputStream;

/**
 * The help lines. Stream layout: a short count, then each line as UTF. A short stream leaves the
 * rest empty.
 */
public final class LevelData {
    public int count;
    public String[] lines;

    public LevelData(DataInputStream in) {
        try {
            count = in.readShort();
            lines = new String[count];
            for (int i = 0; i < count; i++) {
                lines[i] = "";
            }
            for (int i = 0; i < count; i++) {
                lines[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
    }
}
