/*
 * Reads a thumbnail request sweep's image color, format and size from its property collection.
 * Each is held as a 32-bit integer code and decoded to its enumeration.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;
import com.fentanix.api.sweep.CmThumbnailRequestSweep;

/**
 * Implementation of {@link CmThumbnailRequestSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmThumbnailRequestSweepImpl extends CmQueueSweepImpl implements CmThumbnailRequestSweep {

    // ---- property accessors ----

    public ThumbnailImageColor get_ImageColor() {
        // All three getters follow one pattern: a null integer yields null, and any other code is
        // decoded with that enumeration's getInstanceFromInt.
        Integer v = getProperties().getInteger32Value(PropertyNames.ImageColor);
        return v == null ? null : ThumbnailImageColor.getInstanceFromInt(v.intValue());
    }

    public ThumbnailImageFormat get_ImageFormat() {
        // Same decoding as the color, using the format's code.
        Integer v = getProperties().getInteger32Value(PropertyNames.ImageFormat);
        return v == null ? null : ThumbnailImageFormat.getInstanceFromInt(v.intValue());
    }

    public ThumbnailImageSize get_ImageSize() {
        // Same decoding again, using the size's code.
        Integer v = getProperties().getInteger32Value(PropertyNames.ImageSize);
        return v == null ? null : ThumbnailImageSize.getInstanceFromInt(v.intValue());
    }
}
