/*
 * Builds a new ThumbnailGenerationService on every call, either with defaults or with a provider
 * class name passed through; the named form is protected, so only this package and subclasses
 * reach it.
 */
package com.fentanix.engine.content.thumbnail;

public class ThumbnailGenerationFactory {

    public static ThumbnailGenerationService getThumbnailGenerationService() {
        ThumbnailGenerationService service = new ThumbnailGenerationService();
        return service;
    }

    protected static ThumbnailGenerationService getThumbnailGenerationService(String defProviderClzName) {
        ThumbnailGenerationService service = new ThumbnailGenerationService(defProviderClzName);
        return service;
    }

}
