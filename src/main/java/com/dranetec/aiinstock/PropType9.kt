/*
 * Returns the KType of String?, so a null String is part of this type.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PropType9 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
