/*
 * Holds a thumbnail's target width and height and its width and height limits, all in pixels. Each
 * value can be set and read on its own, and toString lists only the values above zero.
 */
package com.fentanix.engine.content.thumbnail;

/**
 * Parameter object for the size of the thumbnail
 *
 */
public class ThumbnailSizeParamters {

    private int widthPixel;
    private int heightPixel;
    private int widthLimitPixel;
    private int heightLimitPixel;

    /**
     * Leaves all four values at zero, which toString treats as unset.
     */
    public ThumbnailSizeParamters() {
    }

    /**
     * Arguments are interleaved, the limit then the value for width and then for height, unlike
     * the field order, so callers must keep this order.
     */
    public ThumbnailSizeParamters(int widthLimitPixel, int widthPixel,
                int heightLimitPixel, int heightPixel) {
        super();
        this.widthPixel = widthPixel;
        this.heightPixel = heightPixel;
        this.widthLimitPixel = widthLimitPixel;
        this.heightLimitPixel = heightLimitPixel;
    }

    public int getWidthPixel() {
        return widthPixel;
    }

    public void setWidthPixel(int widthPixel) {
        this.widthPixel = widthPixel;
    }

    public int getHeightPixel() {
        return heightPixel;
    }

    public void setHeightPixel(int heightPixel) {
        this.heightPixel = heightPixel;
    }

    public int getWidthLimitPixel() {
        return widthLimitPixel;
    }

    public void setWidthLimitPixel(int widthLimitPixel) {
        this.widthLimitPixel = widthLimitPixel;
    }

    public int getHeightLimitPixel() {
        return heightLimitPixel;
    }

    public void setHeightLimitPixel(int heightLimitPixel) {
        this.heightLimitPixel = heightLimitPixel;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Zero or negative values are skipped, and every entry after the first starts with a
        // space. For example, new ThumbnailSizeParamters(0, 100, 0, 50) gives " Width= 100 Height=
        // 50" with a leading space, and all zeros give an empty string.
        if (widthLimitPixel > 0) {
            sb.append("Width Limit= " + this.widthLimitPixel);
        }
        if (heightLimitPixel > 0) {
            sb.append(" Height Limit= " + this.heightLimitPixel);
        }

        if (widthPixel > 0) {
            sb.append(" Width= " + this.widthPixel);
        }
        if (heightPixel > 0) {
            sb.append(" Height= " + this.heightPixel);
        }

        return sb.toString();
    }

}
