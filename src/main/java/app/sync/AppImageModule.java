package app.sync;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide finds it through com.bumptech.glide.GeneratedAppGlideModuleImpl,
 * which makes every request manager an AppRequestManager (see GlideApp).
 */
@GlideModule
public final class AppImageModule extends AppGlideModule {
}
