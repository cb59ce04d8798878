/*
 * Reads a colour table from a classpath resource as packed bytes, three per colour in red, green,
 * blue order, into colours. At most 768 bytes are read. A missing resource or a read error leaves
 * colours empty.
 */
import java.io.IOException;
import java.io.InputStream;

public final class Palette {

    // the game's colours as 0xRRGGBB, in the order the resource lists them
    public int[] colours;

    public Palette(String name) {
        colours = new int[0];
        InputStream stream = getClass().getResourceAsStream(name);
        if (stream == null) {
            return;
        }
        try {
            byte[] data = new byte[768];
            int length = 0;
            int read;
            // The loop ends when the buffer is full or read returns 0 or -1, so a short resource
            // stops the loop early.
            while (length < data.length && (read = stream.read(data, length, data.length - length)) > 0) {
                length += read;
            }
            // Trailing bytes short of a whole triple are dropped: 10 bytes give 3 colours.
            colours = new int[length / 3];
            for (int i = 0; i < colours.length; i++) {
                // Masking with 0xFF undoes sign extension, so a byte of -1 becomes 255 before the
                // shift.
                colours[i] = ((data[i * 3] & 0xFF) << 16) | ((data[i * 3 + 1] & 0xFF) << 8) | (data[i * 3 + 2] & 0xFF);
            }
        } catch (IOException e) {
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
