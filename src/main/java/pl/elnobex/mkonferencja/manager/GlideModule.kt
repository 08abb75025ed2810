/*
 * Subclasses Glide's AppGlideModule without overriding any configuration.
 */
package pl.elnobex.mkonferencja.manager

import com.bumptech.glide.module.AppGlideModule

class GlideModule : AppGlideModule()
