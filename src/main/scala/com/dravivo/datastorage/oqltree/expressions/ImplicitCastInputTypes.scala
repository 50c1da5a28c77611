package com.dravivo.datastorage.oqltree.expressions

/**
 * A trait that can be used to provide a fixed Expression input data type implicit casting.
 */
trait ImplicitCastInputTypes extends ExpectsInputTypes
