package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * Attribute index arrays of this app's custom views, taken from the generated R class.
 */
final class AttrResources {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
