package com.mimenix.driverscheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;



import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Frames a camera would give, made for the tests: a white card with text lines drawn with
 * java.awt (Robolectric's native graphics have no Linux/Arm build), handed to a screen's
 * ImageAnalysis analyzer, the screen method that takes an ImageProxy, on a frame thread.
 */
public final class CameraFrames {
    private static Font font;

    private CameraFrames() {
    }

    /**
     * CameraX starts again for this test's application, through the manifest's camera stand-in
     * (a host without a camera); the screens open without a preview.
     */
    public static void noCamera() throws Exception {
        ProcessCameraProvider.shutdown().get();
    }

    /** A card with these text lines, the first the largest; with no lines, road-sign shapes only. */
    public static BufferedImage card(String... lines) throws Exception {
        if (font == null)
            font = Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/fonts/opensans_bold.ttf")).deriveFont(44f);
        BufferedImage img = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 400);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setFont(font);
        if (lines.length == 0) {
            g.fillOval(60, 120, 140, 140);
            g.fillPolygon(new int[]{300, 370, 440}, new int[]{260, 120, 260}, 3);
            g.fillRect(500, 130, 100, 120);
        }
        for (int i = 0; i < lines.length; i++) {
            g.setFont(i == 0 ? font : font.deriveFont(28f));
            g.drawString(lines[i], 40, 110 + i * 90);
        }
        g.dispose();
        return img;
    }

    /** The card as an RGBA_8888 frame. */
    public static ImageProxy rgba(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y);
                buf.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) 255);
            }
        buf.rewind();
        return new Frame(PixelFormat.RGBA_8888, w, h, new Plane(buf, w * 4, 4));
    }

    /** The card as a YUV_420_888 frame (the CameraX default): grey Y, neutral U and V. */
    public static ImageProxy yuv(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        ByteBuffer y = ByteBuffer.allocateDirect(w * h);
        for (int row = 0; row < h; row++)
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, row);
                y.put((byte) ((((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3));
            }
        y.rewind();
        ByteBuffer uv = ByteBuffer.allocateDirect(w * h / 4);
        while (uv.hasRemaining()) uv.put((byte) 128);
        uv.rewind();
        return new Frame(0x23, w, h, new Plane(y, w, 1), new Plane(uv, w / 2, 1), new Plane(uv.duplicate(), w / 2, 1));
    }

    /**
     * Hands the frame to the screen's analyzer (the method that takes an ImageProxy) on a frame
     * thread, as CameraX would, then runs what it posted to the main thread.
     */
    public static void feed(Activity activity, ImageProxy frame) throws Exception {
        Method analyzer = null;
        for (Method m : activity.getClass().getDeclaredMethods())
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == ImageProxy.class) analyzer = m;
        Method found = analyzer;
        found.setAccessible(true);
        Throwable[] error = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                found.invoke(activity, frame);
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        t.start();
        t.join();
        if (error[0] != null) throw new AssertionError(error[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    private static final class Frame implements ImageProxy {
        private final int format, width, height;
        private final PlaneProxy[] planes;
        private Rect crop;

        Frame(int format, int width, int height, PlaneProxy... planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
            crop = new Rect(0, 0, width, height);
        }

        @Override public void close() { }
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect; }
        @Override public int getFormat() { return format; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public ImageInfo getImageInfo() { return null; }
        @Override public Image getImage() { return null; }
    }
}
