package com.fentanix.apiimpl.core;

/**
 * An engine object of the CmThumbnailGenerationSubscription class: a subscription, its
 * properties read and written through the object's property collection.
 */
public class CmThumbnailGenerationSubscriptionImpl extends SubscriptionImpl {
}
