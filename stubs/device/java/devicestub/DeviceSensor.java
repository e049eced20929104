// Stands in for a camera sensor: each frame is a JPEG of the requested size showing a test scene (a gradient with
// a bright square that moves from frame to frame), encoded with the JDK's ImageIO.
package devicestub;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class DeviceSensor {
    private static int frame;

    private DeviceSensor() {
    }

    public static byte[] jpegFrame(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(30, 60, 120), width, height, new Color(200, 170, 90)));
        g.fillRect(0, 0, width, height);
        int side = Math.max(1, Math.min(width, height) / 4);
        int step = frame++ % 8;
        g.setColor(Color.WHITE);
        g.fillRect(step * (width - side) / 7, (height - side) / 2, side, side);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
