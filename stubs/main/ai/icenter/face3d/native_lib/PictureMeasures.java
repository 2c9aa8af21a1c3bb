// Stand-in for the native face/card library ai.icenter.face3d.native_lib, which cannot be had:
// the simple picture measures the stand-in decides from, in place of the library's detectors.
package ai.icenter.face3d.native_lib;

import android.graphics.Bitmap;

/**
 * Measures of a picture on a grid of at most GRID samples a side: the spread of its brightness,
 * how sharp its sharpest edge is, and the box of the content that stands out from the
 * background (the median brightness of the border).
 */
final class PictureMeasures {
    static final int GRID = 160;

    int cols, rows;
    double deviation;
    double sharpness;
    int left = -1, top = -1, right = -1, bottom = -1;
    int inside;
    int[] colCount;
    int minCount;

    static PictureMeasures of(Bitmap bitmap) {
        PictureMeasures m = new PictureMeasures();
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
            return m;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, (Math.max(width, height) + GRID - 1) / GRID);
        m.cols = Math.max(1, width / step);
        m.rows = Math.max(1, height / step);
        int[] lum = new int[m.cols * m.rows];
        int[] line = new int[width];
        int[] next = new int[width];
        int maxDiff = 0, minLum = 255, maxLum = 0;
        double sum = 0, sumSq = 0;
        for (int j = 0; j < m.rows; j++) {
            int y = j * step;
            bitmap.getPixels(line, 0, width, 0, y, width, 1);
            boolean hasNext = y + 1 < height;
            if (hasNext) bitmap.getPixels(next, 0, width, 0, y + 1, width, 1);
            int previous = luminance(line[0]);
            for (int x = 0; x < width; x++) {
                int l = luminance(line[x]);
                maxDiff = Math.max(maxDiff, Math.abs(l - previous));
                if (hasNext) maxDiff = Math.max(maxDiff, Math.abs(l - luminance(next[x])));
                previous = l;
            }
            for (int i = 0; i < m.cols; i++) {
                int l = luminance(line[i * step]);
                lum[j * m.cols + i] = l;
                minLum = Math.min(minLum, l);
                maxLum = Math.max(maxLum, l);
                sum += l;
                sumSq += (double) l * l;
            }
        }
        int n = lum.length;
        double mean = sum / n;
        m.deviation = Math.sqrt(Math.max(0, sumSq / n - mean * mean));
        int range = maxLum - minLum;
        m.sharpness = range == 0 ? 0 : (double) maxDiff / range;

        // Background: the median brightness of the outer ring of samples.
        int[] histogram = new int[256];
        int ring = 0;
        for (int j = 0; j < m.rows; j++) {
            for (int i = 0; i < m.cols; i++) {
                if (i == 0 || j == 0 || i == m.cols - 1 || j == m.rows - 1) {
                    histogram[lum[j * m.cols + i]]++;
                    ring++;
                }
            }
        }
        int background = 0;
        for (int seen = 0; background < 255; background++) {
            seen += histogram[background];
            if (seen * 2 >= ring) break;
        }
        int threshold = Math.max(24, range / 4);
        boolean[] mask = new boolean[n];
        m.colCount = new int[m.cols];
        int[] rowCount = new int[m.rows];
        for (int j = 0; j < m.rows; j++) {
            for (int i = 0; i < m.cols; i++) {
                if (Math.abs(lum[j * m.cols + i] - background) > threshold) {
                    mask[j * m.cols + i] = true;
                    m.colCount[i]++;
                    rowCount[j]++;
                }
            }
        }
        // Columns and rows with only a stray sample or two do not widen the box.
        m.minCount = Math.max(2, Math.min(m.cols, m.rows) / 50);
        for (int i = 0; i < m.cols; i++) {
            if (m.colCount[i] >= m.minCount) {
                if (m.left < 0) m.left = i;
                m.right = i;
            }
        }
        for (int j = 0; j < m.rows; j++) {
            if (rowCount[j] >= m.minCount) {
                if (m.top < 0) m.top = j;
                m.bottom = j;
            }
        }
        if (m.left >= 0 && m.top >= 0) {
            for (int j = m.top; j <= m.bottom; j++) {
                for (int i = m.left; i <= m.right; i++) {
                    if (mask[j * m.cols + i]) m.inside++;
                }
            }
        }
        return m;
    }

    static int luminance(int color) {
        return (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
    }

    /** False for a blank or uniform picture, or one whose content is under 1% of it. */
    boolean hasContent() {
        return deviation >= 6 && left >= 0 && top >= 0 && inside * 100 >= cols * rows;
    }

    double boxWidth() {
        return (right - left + 1) / (double) cols;
    }

    double boxHeight() {
        return (bottom - top + 1) / (double) rows;
    }

    double coverage() {
        return boxWidth() * boxHeight();
    }

    /** Share of the box the content fills; a turned rectangle leaves its box's corners empty. */
    double fill() {
        return inside / (double) ((right - left + 1) * (bottom - top + 1));
    }

    double centreX() {
        return (left + right + 1) / 2.0 / cols;
    }

    double centreY() {
        return (top + bottom + 1) / 2.0 / rows;
    }

    int edgesTouched() {
        int edges = 0;
        if (left <= 0) edges++;
        if (top <= 0) edges++;
        if (right >= cols - 1) edges++;
        if (bottom >= rows - 1) edges++;
        return edges;
    }

    /** Separate blocks of content side by side, each at least a tenth of the width. */
    int blocksAcross() {
        int blocks = 0, run = 0, gap = 0;
        int minRun = Math.max(2, cols / 10);
        int minGap = Math.max(2, cols / 20);
        for (int i = 0; i <= cols; i++) {
            boolean on = i < cols && colCount[i] >= minCount;
            if (on) {
                if (gap >= minGap || run == 0) {
                    if (run >= minRun) blocks++;
                    run = 0;
                }
                run++;
                gap = 0;
            } else {
                gap++;
                if (i == cols && run >= minRun) blocks++;
            }
        }
        return blocks;
    }
}
