/*
 * Base of every scanned card; each subclass decides what isEmpty means.
 */
package com.norrilin.mobilesdk;

/**
 * A card read by the cloud service: a driver's licence, a medical card or a passport.
 */
public abstract class Card {

    public abstract boolean isEmpty();
}
