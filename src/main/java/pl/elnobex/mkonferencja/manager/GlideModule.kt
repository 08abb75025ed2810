package pl.elnobex.mkonferencja.manager

import f0.b.a.n.a

/**
 * Declares no members of its own; everything is inherited.
 */
class GlideModule : a()
