package app.sync;

import android.content.Context;

/**
 * Overrides narrow return types so chained calls keep this builder type; the casts hold only while
 * the superclass methods return an instance of this class.
 */
public class GlideRequestBuilder<TranscodeType> extends f0.b.a.g<TranscodeType> implements Cloneable {
    public GlideRequestBuilder(f0.b.a.c glide, f0.b.a.h requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public f0.b.a.g A(f0.b.a.p.d requestListener) {
        // The result of super.A is dropped and this is returned, so the chain stays on this
        // builder.
        super.A(requestListener);
        return this;
    }

    @Override
    public f0.b.a.g B_2(f0.b.a.p.a requestOptions) {
        return (GlideRequestBuilder) super.B_2(requestOptions);
    }

    @Override
    public f0.b.a.g G(Object model) {
        // Sets the model fields directly rather than through the superclass; H and loadFromString
        // do the same.
        this.K = model;
        this.N = true;
        return this;
    }

    @Override
    public f0.b.a.g H(String model) {
        this.K = model;
        this.N = true;
        return this;
    }

    @Override
    public f0.b.a.p.a a(f0.b.a.p.a options) {
        // Routes to B_2 rather than super.a, so both entry points apply options the same way.
        return (GlideRequestBuilder) super.B_2(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c_4() {
        return (GlideRequestBuilder) super.c_4();
    }

    @Override
    public f0.b.a.p.a d(Class resourceClass) {
        return (GlideRequestBuilder) super.d(resourceClass);
    }

    @Override
    public f0.b.a.p.a e(f0.b.a.l.t.k strategy) {
        return (GlideRequestBuilder) super.e(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g() {
        return (GlideRequestBuilder) super.g();
    }

    @Override
    public f0.b.a.p.a h(f0.b.a.l.v.c.k strategy) {
        return (GlideRequestBuilder) super.h(strategy);
    }

    @Override
    public f0.b.a.p.a k() {
        return (GlideRequestBuilder) super.k();
    }

    @Override
    public f0.b.a.p.a l() {
        return (GlideRequestBuilder) super.l();
    }

    public GlideRequestBuilder<TranscodeType> loadFromString(String model) {
        this.K = model;
        this.N = true;
        return this;
    }

    @Override
    public f0.b.a.p.a n() {
        return (GlideRequestBuilder) super.n();
    }

    @Override
    public f0.b.a.p.a p(int width, int height) {
        return (GlideRequestBuilder) super.p(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> q(int resourceId) {
        return (GlideRequestBuilder) super.q(resourceId);
    }

    @Override
    public f0.b.a.p.a r(f0.b.a.f priority) {
        return (GlideRequestBuilder) super.r(priority);
    }

    @Override
    public f0.b.a.p.a t(f0.b.a.l.m option, Object value) {
        return (GlideRequestBuilder) super.t(option, value);
    }

    @Override
    public f0.b.a.p.a u(f0.b.a.l.l key) {
        return (GlideRequestBuilder) super.u(key);
    }

    @Override
    public f0.b.a.p.a v(float sizeMultiplier) {
        return (GlideRequestBuilder) super.v(sizeMultiplier);
    }

    /**
     * Same as v, but typed to this builder.
     */
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestBuilder) super.v(sizeMultiplier);
    }

    @Override
    public f0.b.a.p.a w(boolean enabled) {
        return (GlideRequestBuilder) super.w(enabled);
    }

    @Override
    public f0.b.a.p.a z(boolean enabled) {
        return (GlideRequestBuilder) super.z(enabled);
    }

    @Override
    public Object clone() {
        // Copies through c_4 rather than Object.clone.
        return c_4();
    }
}
