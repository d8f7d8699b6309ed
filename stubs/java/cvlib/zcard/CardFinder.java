// Stand-in for the card detector library (cvlib), which no registry here serves.
package cvlib.zcard;

import cvlib.base.Rect;

/**
 * Finds a card as the bounding box of the pixels clearly brighter than the background, and
 * scales regions of a frame.
 */
class CardFinder {

    /** The least difference between dark and light that counts as a card on a background. */
    private static final int MIN_CONTRAST = 48;

    /** Luminance between the background's and the card's. */
    final int threshold;
    /** The card, or null when none was found. */
    final Rect card;

    CardFinder(int[] luma, int width, int height) {
        int[] histogram = new int[256];
        for (int value : luma) {
            histogram[value]++;
        }
        // 2nd and 98th percentiles, so that a few stray pixels change nothing
        int dark = percentile(histogram, luma.length / 50);
        int light = percentile(histogram, luma.length - luma.length / 50 - 1);
        threshold = (dark + light) / 2;
        card = light - dark < MIN_CONTRAST ? null : brightBox(luma, width, height);
    }

    private static int percentile(int[] histogram, int rank) {
        int seen = 0;
        for (int value = 0; value < histogram.length; value++) {
            seen += histogram[value];
            if (seen > rank)
                return value;
        }
        return histogram.length - 1;
    }

    /**
     * Rows and columns count as the card's when they hold at least a quarter as many bright pixels
     * as the brightest row or column, so that text on the card and noise around it don't matter.
     */
    private Rect brightBox(int[] luma, int width, int height) {
        int[] rows = new int[height];
        int[] columns = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (luma[y * width + x] > threshold) {
                    rows[y]++;
                    columns[x]++;
                }
            }
        }
        int[] rowSpan = span(rows);
        int[] columnSpan = span(columns);
        int boxWidth = columnSpan[1] - columnSpan[0] + 1;
        int boxHeight = rowSpan[1] - rowSpan[0] + 1;
        if (boxWidth * boxHeight * 100L < (long) width * height)
            return null;
        return new Rect(columnSpan[0], rowSpan[0], boxWidth, boxHeight);
    }

    private static int[] span(int[] counts) {
        int max = 0;
        for (int count : counts) {
            max = Math.max(max, count);
        }
        int first = 0;
        while (counts[first] * 4 < max) {
            first++;
        }
        int last = counts.length - 1;
        while (counts[last] * 4 < max) {
            last--;
        }
        return new int[]{first, last};
    }

    /** Luminance of ARGB pixels. */
    static int[] luma(int[] argb) {
        int[] luma = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            luma[i] = (((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000;
        }
        return luma;
    }

    /** The region of ARGB pixels scaled to the given size, nearest pixel. */
    static int[] scale(int[] argb, int width, Rect region, int toWidth, int toHeight) {
        int[] scaled = new int[toWidth * toHeight];
        for (int y = 0; y < toHeight; y++) {
            int fromY = region.y + (int) ((long) y * region.height / toHeight);
            for (int x = 0; x < toWidth; x++) {
                int fromX = region.x + (int) ((long) x * region.width / toWidth);
                scaled[y * toWidth + x] = argb[fromY * width + fromX];
            }
        }
        return scaled;
    }
}
