package com.dravivo.datastorage.handler.cache

/**
 * The private constructor leaves the companion's apply as the factory, which yields None when both
 * flags are false.
 */
final case class LimitOffsetKey private(
  hasLimit: Boolean,
  hasOffset: Boolean
)

object LimitOffsetKey {
  // No key when neither a limit nor an offset is present
  def apply(hasLimit: Boolean, hasOffset: Boolean): Option[LimitOffsetKey] =
    Option.when(hasLimit || hasOffset) {
      new LimitOffsetKey(hasLimit, hasOffset)
    }
}
