/*
 * Blurs an Android bitmap in place with a stack blur, which weights neighbours in a triangle
 * around each pixel. blurBitmap copies the pixels into an int array and builds a division table
 * that both passes share. blurHorizontal then reads pix row by row and writes averaged red, green
 * and blue into the r, g and b arrays. blurVertical reads those arrays column by column and writes
 * the final colours back into pix. The horizontal pass must run first, because the vertical pass
 * consumes its channel arrays and overwrites the pixels it reads.
 */
package com.quadatec.mobile.group.Bridges.BlurViewModule;

import android.graphics.Bitmap;

public abstract class StackBlur {

    /**
     * Blurs the passed bitmap in place.
     *
     * @param bitmap the bitmap to be blurred
     */
    public static final void blur(Bitmap bitmap, int radius) {
        // A radius below 1 returns without touching the bitmap.
        blurBitmap(bitmap, radius);
    }

    /**
     * Vertical pass: blurs the channel arrays column by column and writes the result back into the pixels, keeping alpha.
     */
    private static final void blurVertical(int[] pix, int[] r, int[] g, int[] b, int w, int h, int radius, int[] dv, int div) {
        int p;
        final int hm = h - 1;

        // vertical vars
        final int r1 = radius + 1;
        // Ring buffer of div = 2*radius+1 RGB triples holding the current window; each column
        // refills it before use.
        final int[][] stackVertical = new int[div][3];

        // end of vertical vars

        int pVertical, rsumVertical, gsumVertical, bsumVertical, routsumVertical, goutsumVertical, boutsumVertical, rinsumVertical, ginsumVertical, binsumVertical;

        int spVertical;

        // Row offsets (row times w) of the pixel entering the window. They are filled while
        // processing column 0 and reused for every later column, since they depend only on y.
        final int[] vminVertical = new int[Math.max(w, h)];

        for (int x = 0; x < w; ++x) {
            rsumVertical = gsumVertical = bsumVertical = routsumVertical = goutsumVertical = boutsumVertical = rinsumVertical = ginsumVertical = binsumVertical = 0;
            pVertical = x;
            // Prime the window for row 0: positions above the top clamp to row 0. Weight r1 - |i|
            // forms a triangle, e.g. radius 2 gives 1,2,3,2,1, summing to (radius+1)^2 = 9. The
            // centre and upper half go into outsum, the lower half into insum.
            for (int i = -radius; i <= radius; i++) {
                int pPosition = pVertical + Math.min(hm, Math.max(i, 0)) * w;
                int[] sir = stackVertical[i + radius];
                sir[0] = r[pPosition];
                sir[1] = g[pPosition];
                sir[2] = b[pPosition];
                int rbs = r1 - Math.abs(i);
                rsumVertical += sir[0] * rbs;
                gsumVertical += sir[1] * rbs;
                bsumVertical += sir[2] * rbs;
                if (i > 0) {
                    rinsumVertical += sir[0];
                    ginsumVertical += sir[1];
                    binsumVertical += sir[2];
                } else {
                    routsumVertical += sir[0];
                    goutsumVertical += sir[1];
                    boutsumVertical += sir[2];
                }
            }
            spVertical = radius;

            pVertical = x;
            for (int y = 0; y < h; y++) {
                // dv turns the weighted sum into an average; alpha comes from the original pixel
                // because the channel arrays carry none.
                pix[pVertical] = (pix[pVertical] & 0xFF000000) | (dv[rsumVertical] << 16) | (dv[gsumVertical] << 8) | dv[bsumVertical];

                // Slide down one row: drop the outgoing half from the sum, evict the oldest stack
                // slot from outsum, refill it with the pixel r1 rows ahead (clamped to the last
                // row), then add insum so every remaining weight shifts by one.
                rsumVertical -= routsumVertical;
                gsumVertical -= goutsumVertical;
                bsumVertical -= boutsumVertical;

                // Adding div keeps sp - radius non-negative before the modulo that picks the
                // oldest slot.
                int stackstartVertical = spVertical - radius + div;
                int[] sirOut = stackVertical[stackstartVertical % div];

                routsumVertical -= sirOut[0];
                goutsumVertical -= sirOut[1];
                boutsumVertical -= sirOut[2];

                if (x == 0) {
                    vminVertical[y] = Math.min(y + r1, hm) * w;
                }

                p = x + vminVertical[y];

                sirOut[0] = r[p];
                sirOut[1] = g[p];
                sirOut[2] = b[p];

                rinsumVertical += sirOut[0];
                ginsumVertical += sirOut[1];
                binsumVertical += sirOut[2];

                rsumVertical += rinsumVertical;
                gsumVertical += ginsumVertical;
                bsumVertical += binsumVertical;

                // The new centre entry moves from the incoming half to the outgoing half, so the
                // next step subtracts it.
                spVertical++;
                spVertical %= div;
                sirOut = stackVertical[spVertical];

                routsumVertical += sirOut[0];
                goutsumVertical += sirOut[1];
                boutsumVertical += sirOut[2];

                rinsumVertical -= sirOut[0];
                ginsumVertical -= sirOut[1];
                binsumVertical -= sirOut[2];

                pVertical += w;
            }
        }
    }

    /**
     * Horizontal pass: blurs each row of the pixels into the separate channel arrays.
     */
    private static final void blurHorizontal(int[] pix, int[] r, int[] g, int[] b, int w, int h, int radius, int[] dv, int div) {
        int wm = w - 1;
        int p;
        final int[] vminArr = new int[Math.max(w, h)];
        int rsum, gsum, bsum, routsum, goutsum, boutsum, rinsum, ginsum, binsum;

        // horizontal vars
        int stackstartHorizontal;
        int[] sirOut;

        final int r1 = radius + 1;
        // Same ring-buffer scheme as the vertical pass, applied along each row.
        final int[][] stackHorizontal = new int[div][3];

        // end of horizontal vars
        for (int y = 0; y < h; y++) {
            rsum = gsum = bsum = routsum = goutsum = boutsum = rinsum = ginsum = binsum = 0;

            int yw = y * w;
            for (int i = -radius; i <= radius; i++) {
                // Columns before 0 clamp to 0 and those past the end to wm; only the RGB bytes are
                // unpacked, so alpha is dropped here.
                int position = yw + Math.min(wm, Math.max(i, 0));
                int pixelColor = pix[position];
                int[] sir = stackHorizontal[i + radius];
                sir[0] = (pixelColor & 0xff0000) >> 16;
                sir[1] = (pixelColor & 0x00ff00) >> 8;
                sir[2] = pixelColor & 0x0000ff;
                int rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1]  * rbs;
                bsum += sir[2]  * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            int sp = radius;

            int yi = yw;
            for (int x = 0; x < w; x++) {
                r[yi] = (dv[ rsum ]);
                g[yi] = (dv[ gsum ]);
                b[yi] = (dv[ bsum ]);

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                stackstartHorizontal = sp - radius + div;
                sirOut = stackHorizontal[stackstartHorizontal % div] ;

                routsum -= sirOut[0];
                goutsum -= sirOut[1];
                boutsum -= sirOut[2];

                // Incoming column depends only on x, so it is computed on the first row and
                // reused; with radius 2 and w 10, x 8 reads column min(11, 9) = 9.
                if (y == 0) {
                    vminArr[x] = Math.min(x + r1, wm);
                }
                p = pix[yw + vminArr[x]];

                sirOut[0] = (p & 0xff0000) >> 16;
                sirOut[1] = (p & 0x00ff00) >> 8;
                sirOut[2] = p & 0x0000ff;

                rinsum += sirOut[0];
                ginsum += sirOut[1];
                binsum += sirOut[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                sp++;
                sp %= div;
                sirOut = stackHorizontal[sp];

                routsum += sirOut[0];
                goutsum += sirOut[1];
                boutsum += sirOut[2];

                rinsum -= sirOut[0];
                ginsum -= sirOut[1];
                binsum -= sirOut[2];

                yi++;
            }
        }
    }

    private static final void blurBitmap(Bitmap bitmap, int radius) {

        // Radius 0 would give div 1, a window of just the centre pixel, so nothing would change.
        if (radius < 1) {
            return;
        }

        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int pix[] = new int[w * h];
        // Packed ARGB ints with stride w, so row y starts at index y*w.
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        final int wh = w * h;
        final int div = radius + radius + 1;

        // divsum equals radius+1 and the triangle weights sum to divsum squared, so dv maps any
        // weighted sum of 8-bit values straight to its average. For radius 2, divsum is 3, the
        // table has 2304 entries and dv[9*v] = v.
        final int divsum = (div + 1) >> 1;
        final int dv[] = new int[256 * divsum * divsum];

        for (int i = 0; i < dv.length; i++) {
            dv[i] =  i / (divsum * divsum);
        }

        final int r[] = new int[wh];
        final int g[] = new int[wh];
        final int b[] = new int[wh];

        blurHorizontal(pix, r, g, b, w, h, radius, dv, div);
        blurVertical(pix, r, g, b, w, h, radius, dv, div);

        // setPixels throws on an immutable bitmap, so the caller must pass a mutable one.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
    }
}
