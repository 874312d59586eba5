package com.mimenix.driverscheck.Utility;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import androidx.camera.core.ImageProxy;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

/**
 * Conversions between camera frames, OpenCV matrices and bitmaps. Frames become RGBA matrices.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Copies the frame into a new RGBA Mat (CV_8UC4). RGBA_8888 frames are copied as they are,
     * any other frame is read as YUV_420_888 (the CameraX default) and converted. The image
     * stays open.
     */
    public static Mat imageToMat(final ImageProxy image) {
        int width = image.getWidth();
        int height = image.getHeight();
        ImageProxy.PlaneProxy[] planes = image.getPlanes();

        if (image.getFormat() == PixelFormat.RGBA_8888) {
            byte[] rgba = new byte[width * height * 4];
            copyPlane(planes[0], width * 4, height, rgba, 0);
            Mat mat = new Mat(height, width, CvType.CV_8UC4);
            mat.put(0, 0, rgba);
            return mat;
        }

        // NV21: the full Y plane, then interleaved V and U at half resolution.
        byte[] nv21 = new byte[width * height * 3 / 2];
        copyPlane(planes[0], width, height, nv21, 0);
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        int pos = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[pos++] = v.get(row * vRowStride + col * vPixelStride);
                nv21[pos++] = u.get(row * uRowStride + col * uPixelStride);
            }
        }
        Mat yuv = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        yuv.put(0, 0, nv21);
        Mat mat = new Mat();
        Imgproc.cvtColor(yuv, mat, Imgproc.COLOR_YUV2RGBA_NV21);
        yuv.release();
        return mat;
    }

    // Copies rows of rowBytes bytes, skipping the row padding of the plane.
    private static void copyPlane(final ImageProxy.PlaneProxy plane, final int rowBytes, final int rows,
                                  final byte[] dst, final int offset) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        for (int row = 0; row < rows; row++) {
            buffer.position(row * rowStride);
            buffer.get(dst, offset + row * rowBytes, rowBytes);
        }
        buffer.rewind();
    }

    /**
     * Gray, RGB or RGBA 8-bit Mat to an ARGB_8888 bitmap.
     */
    public static Bitmap convertMatToBitmap(final Mat mat) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            mat.copyTo(rgba);
        }
        int width = rgba.cols();
        int height = rgba.rows();
        byte[] bytes = new byte[width * height * 4];
        rgba.get(0, 0, bytes);
        rgba.release();

        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = bytes[i * 4] & 0xff;
            int g = bytes[i * 4 + 1] & 0xff;
            int b = bytes[i * 4 + 2] & 0xff;
            int a = bytes[i * 4 + 3] & 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
