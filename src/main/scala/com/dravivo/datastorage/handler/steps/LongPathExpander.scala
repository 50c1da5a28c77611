/*
 * Runs three query transformers in sequence, each taking the previous one's output: association
 * resolution, then long paths in attributes, then long paths in joins.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.query.plans.Query

class LongPathExpander(aliasGen: AliasGenerator = AliasGenerator.default("al")) extends Transformer {
  /**
   * Both long-path transformers get the same aliasGen instance.
   */
  private val transformers = List(
    new AssociationResolver,
    new LongPathInAttributeTransformer(aliasGen),
    new LongPathInJoinResolver(aliasGen)
  )

  override def transform[A <: Query](a: A): A =
    transformers.foldLeft(a) { case (query, transformer) => transformer.transform(query) }
}
