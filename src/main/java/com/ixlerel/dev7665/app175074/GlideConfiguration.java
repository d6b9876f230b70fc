package com.ixlerel.dev7665.app175074;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decodes images in the 32-bit ARGB format instead of a lower-quality one.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
