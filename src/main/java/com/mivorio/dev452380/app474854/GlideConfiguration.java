package com.mivorio.dev452380.app474854;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB decoding, trading memory for colour depth and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
