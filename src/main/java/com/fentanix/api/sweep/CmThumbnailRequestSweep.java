/*
 * A queue sweep that adds image color, format and size settings, each typed by its own constant
 * class.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.constants.ThumbnailImageColor;
import com.fentanix.api.constants.ThumbnailImageFormat;
import com.fentanix.api.constants.ThumbnailImageSize;

public interface CmThumbnailRequestSweep extends CmQueueSweep {

    ThumbnailImageColor get_ImageColor();

    ThumbnailImageFormat get_ImageFormat();

    ThumbnailImageSize get_ImageSize();
}
