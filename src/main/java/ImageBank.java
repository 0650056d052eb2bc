import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource named "/" plus a letter. Layout: the PNG images, then one 9-byte rectangle per frame
 * (byte image, shorts x, y, width and height), then the entries. Images and entries are each an
 * int length followed by that many bytes. Reads that fail return null.
 */
public final class ImageBank {
    private String name;
    private int imageCount;
    private int frameCount;
    private DataInputStream in;
    private Image[] frames;
    public Image currentImage;

    public ImageBank(char letter, int frames, int images) {
        name = "/" + letter;
        imageCount = images;
        frameCount = frames;
        this.frames = new Image[frames];
        open();
        Image[] sheets = new Image[images];
        for (int i = 0; i < images; i++) {
            sheets[i] = readImage();
        }
        try {
            for (int i = 0; i < frames; i++) {
                this.frames[i] = Image.createImage(sheets[in.readByte()], in.readShort(), in.readShort(), in.readShort(), in.readShort(), 0);
            }
        } catch (Exception e) {
        }
    }

    private void open() {
        close();
        in = new DataInputStream("".getClass().getResourceAsStream(name));
    }

    public final void close() {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    private byte[] readEntry() {
        try {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final DataInputStream readStream() {
        byte[] data = readEntry();
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public final Image readImage() {
        byte[] data = readEntry();
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /**
     * Reopens the bank and returns entry index.
     */
    public final DataInputStream openLevel(int index) {
        open();
        for (int i = 0; i < imageCount; i++) {
            readEntry();
        }
        try {
            in.skipBytes(frameCount * 9);
        } catch (Exception e) {
        }
        for (int i = 0; i < index; i++) {
            readEntry();
        }
        return readStream();
    }

    public final void setFrame(int frame) {
        currentImage = frames[frame];
    }
}
