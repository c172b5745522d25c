/*
 * Singleton reached only through getInstance; callback has an empty body.
 */
package com.amazon.weblab

class FlushCallback private constructor() {

    companion object {
        private var instance = FlushCallback()

        @JvmStatic
        fun getInstance(): FlushCallback {
            return instance
        }
    }

    fun callback() {
    }
}
