package com.bravimex.apps.library;

/**
 * An app promoted by the market.
 */
public class FeaturedApp {
}
