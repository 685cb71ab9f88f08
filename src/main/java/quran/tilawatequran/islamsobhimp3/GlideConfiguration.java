package quran.tilawatequran.islamsobhimp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded with four bytes per pixel, preferring quality over memory.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
