package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class AppRequestManager extends f0.b.a.h {
    public AppRequestManager(f0.b.a.c glide, f0.b.a.m.h lifecycle, f0.b.a.m.m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public f0.b.a.g l(Class type) {
        // Every request built here is a GlideRequest, which the casts in m and asDrawable rely on.
        return new GlideRequest<>(f_3, this, type, g);
    }

    @Override
    public void q(f0.b.a.p.e_2 options) {
        // Options that are already GlideOptions pass through unwrapped, so super.q always receives
        // GlideOptions.
        if (options instanceof GlideOptions) {
            super.q(options);
        } else {
            // Wrap plain options into GlideOptions before applying them.
            super.q(new GlideOptions().A(options));
        }
    }

    @Override
    public GlideRequest<Bitmap> m() {
        return (GlideRequest) l(Bitmap.class).B_2(f0.b.a.h.q);
    }

    public f0.b.a.g asDrawable() {
        return (GlideRequest) l(Drawable.class);
    }
}
