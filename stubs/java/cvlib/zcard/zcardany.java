// Stand-in for the card detector library (cvlib), which no registry here serves.
package cvlib.zcard;

import cvlib.base.Rect;

/**
 * Finds a card of any kind in a photo's ARGB pixels and crops it.
 */
public class zcardany {

    private int[] pixels;
    private int width;
    private Rect card;
    private int cropWidth;
    private int cropHeight;

    public void create() {
        release();
    }

    public void release() {
        pixels = null;
        card = null;
        cropWidth = 0;
        cropHeight = 0;
    }

    /**
     * Returns 1 when a card was found, else 0.
     */
    public int detectBuffer(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.card = new CardFinder(CardFinder.luma(pixels), width, height).card;
        return card == null ? 0 : 1;
    }

    /**
     * The card's ARGB pixels scaled to the given height, or null when no card was found.
     */
    public int[] crop(int height) {
        if (card == null)
            return null;
        cropHeight = height;
        cropWidth = Math.max(1, Math.round((float) card.width * height / card.height));
        return CardFinder.scale(pixels, width, card, cropWidth, cropHeight);
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }
}
