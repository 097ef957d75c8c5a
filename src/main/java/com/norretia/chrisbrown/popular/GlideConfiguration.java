/*
 * Registered as a Glide module to make image decoding prefer 32-bit ARGB_8888 bitmaps.
 */
package com.norretia.chrisbrown.popular;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * No custom components are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
