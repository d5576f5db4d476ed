/*
 * Abstract base combining kotlin.jvm.internal.h_2, given fixed zero and null arguments, with
 * Invokable, for subclasses only.
 */
package app.core

import kotlin.jvm.internal.FunctionBase

abstract class LambdaBase protected constructor() : kotlin.jvm.internal.FunctionReferenceImpl(0, null, null, null, 0), FunctionBase<Any?> {
    companion object {
        @JvmField
        val flags = 0

    }


}
