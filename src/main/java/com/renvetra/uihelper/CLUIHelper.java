package com.renvetra.uihelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.Arrays;

/**
 * Captures views as bitmaps and blurs bitmaps, in plain Java.
 */
public class CLUIHelper {

    // A bitmap of the view as drawn, or null while it has no size.
    public Bitmap getViewCapture(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // A blurred copy: a box blur of the given radius, across and then down.
    public static Bitmap blur(Context context, Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] across = new int[pixels.length];
        boxBlur(pixels, across, width, height, 1, width, radius);
        boxBlur(across, pixels, height, width, width, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    // Averages each pixel with its neighbours within radius along lines of the given length,
    // keeping running sums; step moves along a line, lineStep from one line to the next.
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        int[] sums = new int[4];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            Arrays.fill(sums, 0);
            int count = 0;
            for (int j = 0; j < Math.min(radius, length); j++, count++) {
                add(sums, in[start + j * step], 1);
            }
            for (int i = 0; i < length; i++) {
                if (i + radius < length) {
                    add(sums, in[start + (i + radius) * step], 1);
                    count++;
                }
                if (i - radius - 1 >= 0) {
                    add(sums, in[start + (i - radius - 1) * step], -1);
                    count--;
                }
                out[start + i * step] = ((sums[0] / count) << 24) | ((sums[1] / count) << 16)
                        | ((sums[2] / count) << 8) | (sums[3] / count);
            }
        }
    }

    private static void add(int[] sums, int pixel, int sign) {
        sums[0] += sign * (pixel >>> 24);
        sums[1] += sign * ((pixel >> 16) & 0xff);
        sums[2] += sign * ((pixel >> 8) & 0xff);
        sums[3] += sign * (pixel & 0xff);
    }
}
