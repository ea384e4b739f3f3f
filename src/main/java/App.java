import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Static helpers: resources, images, sprites, packed images, random numbers, integer maths
final class App {
    static Class resourceClass;
    private static final Random rnd = new Random();

    // A resource image, or null when it is missing
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable t) {
            return null;
        }
    }

    // The images of a packed file: u16 count, then per image u16 width, u16 height
    // and width*height palette indexes; index 0 is transparent. Null when it fails.
    static Image[] loadPackedImages(String path, byte[] palette) {
        try {
            DataInputStream in = new DataInputStream(resourceClass.getResourceAsStream(path));
            Image[] images = new Image[in.readUnsignedShort()];
            for (int n = 0; n < images.length; n++) {
                int width = in.readUnsignedShort();
                int height = in.readUnsignedShort();
                int[] argb = new int[width * height];
                for (int i = 0; i < argb.length; i++) {
                    int entry = in.readUnsignedByte() * 3;
                    if (entry != 0) {
                        // Palette entry n is bytes 3n..3n+2 as R, G, B. Index 0 leaves the pixel
                        // at argb 0, which is fully transparent.
                        argb[i] = 0xff000000 | (palette[entry] & 255) << 16 | (palette[entry + 1] & 255) << 8 | palette[entry + 2] & 255;
                    }
                }
                // true makes the alpha byte count. Without it, the index-0 pixels would draw as
                // opaque black.
                images[n] = Image.createRGBImage(argb, width, height, true);
            }
            in.close();
            return images;
        } catch (Throwable t) {
            return null;
        }
    }

    static Sprite createSprite(Image img, int cols, int rows) {
        if (img == null) {
            return null;
        }
        // cols and rows must be non-zero. Each must divide the image size, or the frames will not
        // line up.
        return new Sprite(img, img.getWidth() / cols, img.getHeight() / rows);
    }

    static Sprite loadSprite(String path, int cols, int rows) {
        return createSprite(loadImage(path), cols, rows);
    }

    // length bytes of a resource from offset on, or null
    static byte[] readBytes(String name, int offset, int length) {
        try {
            // A leading "/" makes a bare name resolve from the jar root rather than relative to
            // the package of resourceClass.
            InputStream in = resourceClass.getResourceAsStream(name.startsWith("/") ? name : "/".concat(name));
            DataInputStream data = new DataInputStream(in);
            // Skips offset bytes by reading them into a scratch array. A resource that is too
            // short throws here and yields null.
            data.readFully(new byte[offset]);
            byte[] bytes = new byte[length];
            data.readFully(bytes);
            data.close();
            return bytes;
        } catch (Throwable t) {
            return null;
        }
    }

    // 0 <= value < |n|
    static int randomBelow(int n) {
        // nextInt() % n lies in (-|n|, |n|), so abs folds it into range. For example, -7 % 5 = -2
        // becomes 2.
        return n == 0 ? 0 : Math.abs(rnd.nextInt() % n);
    }

    // -|n| < value < |n|
    static int randomSigned(int n) {
        return n == 0 ? 0 : rnd.nextInt() % n;
    }

    // 0 <= value < n
    static int randomUnsigned(int n) {
        // >>> 1 clears the sign bit, so the dividend is never negative.
        return n == 0 ? 0 : (rnd.nextInt() >>> 1) % n;
    }

    static int sqrt(int n) {
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }

    // degrees in, 256 * sin out
    static int sin(int deg) {
        // Adding 0.5 before floor rounds to nearest. For example, sin(45) * 256 = 181.02 gives
        // 181, and sin(30) gives 128.
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
    }

    static int cos(int deg) {
        return sin(deg + 90);
    }

    static void collectGarbage() {
        System.gc();
    }
}
