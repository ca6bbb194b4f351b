/*
 * Returns the non-nullable KType of String, matching AsyncFunctionTypeString1's result exactly.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionTypeString2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
