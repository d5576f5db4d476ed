/*
 * Abstract base combining kotlin.jvm.internal.h_2, given fixed zero and null arguments, with
 * Invokable, for subclasses only.
 */
package app.core

import functions.Invokable

abstract class LambdaBase protected constructor() : kotlin.jvm.internal.h_2(0, null, null, null, 0), Invokable {
    companion object {
        @JvmField
        val flags = 0

    }


}
