package app.sync;

/**
 * Each override narrows the return type to this class so chained option calls keep it; the casts
 * hold only while the superclass returns an instance of this class.
 */
public final class GlideOptions extends f0.b.a.p.e_2 implements Cloneable {

    @Override
    public f0.b.a.p.a a(f0.b.a.p.a options) {
        return (GlideOptions) super.a(options);
    }

    @Override
    public f0.b.a.p.a b() {
        return (GlideOptions) super.b();
    }

    @Override
    public f0.b.a.p.a c_4() {
        return (GlideOptions) super.c_4();
    }

    @Override
    public f0.b.a.p.a d(Class resourceClass) {
        return (GlideOptions) super.d(resourceClass);
    }

    @Override
    public f0.b.a.p.a e(f0.b.a.l.t.k strategy) {
        return (GlideOptions) super.e(strategy);
    }

    @Override
    public f0.b.a.p.a g() {
        return (GlideOptions) super.g();
    }

    @Override
    public f0.b.a.p.a h(f0.b.a.l.v.c.k strategy) {
        return (GlideOptions) super.h(strategy);
    }

    @Override
    public f0.b.a.p.a j() {
        // Sets y directly rather than calling super.j().
        this.y = true;
        return (GlideOptions) this;
    }

    @Override
    public f0.b.a.p.a k() {
        return (GlideOptions) super.k();
    }

    @Override
    public f0.b.a.p.a l() {
        return (GlideOptions) super.l();
    }

    @Override
    public f0.b.a.p.a n() {
        return (GlideOptions) super.n();
    }

    @Override
    public f0.b.a.p.a p(int width, int height) {
        return (GlideOptions) super.p(width, height);
    }

    @Override
    public f0.b.a.p.a q(int resourceId) {
        return (GlideOptions) super.q(resourceId);
    }

    @Override
    public f0.b.a.p.a r(f0.b.a.f priority) {
        return (GlideOptions) super.r(priority);
    }

    /**
     * Same as a, but typed as GlideOptions.
     */
    public GlideOptions applyOptions(f0.b.a.p.a<?> options) {
        return (GlideOptions) super.a(options);
    }

    @Override
    public f0.b.a.p.a t(f0.b.a.l.m option, Object value) {
        return (GlideOptions) super.t(option, value);
    }

    @Override
    public f0.b.a.p.a u(f0.b.a.l.l key) {
        return (GlideOptions) super.u(key);
    }

    @Override
    public f0.b.a.p.a v(float sizeMultiplier) {
        return (GlideOptions) super.v(sizeMultiplier);
    }

    @Override
    public f0.b.a.p.a w(boolean enabled) {
        return (GlideOptions) super.w(enabled);
    }

    @Override
    public f0.b.a.p.a z(boolean enabled) {
        return (GlideOptions) super.z(enabled);
    }

    @Override
    public Object clone() {
        // Copies through c_4 instead of Object.clone.
        return (GlideOptions) super.c_4();
    }
}
