package com.star.sdk.uni.tools.pics

import com.luck.picture.lib.engine.ImageEngine

/** The selector's image loader, one for the process. */
class GlideEngine private constructor() : ImageEngine {
    companion object {
        private val instance by lazy { GlideEngine() }

        fun createGlideEngine(): GlideEngine = instance
    }
}
