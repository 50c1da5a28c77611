package com.dravivo.datastorage.accessrules

import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.resolved.ResolvedJoin

object AccessRule {
  /**
   * Plain type alias, so any String is accepted where a TableAlias is expected; it adds no
   * checking of its own.
   */
  type TableAlias = String
  /**
    * Tables to join + predicate to apply. The predicate may contain references to **both** the newly added relations and all existing relations
    * that the access rule is applied to.
    *
    * As an example, the following resolved join might be added by the access permission:
    *   INNER JOIN T_X AS alias_X ON self.YID = alias_X.ID WHERE ... ,
    *
    * which would be represented by:
    *   ([ResolvedJoin(ResolvedTable(T_X), alias_X)], self.YID = alias_X.ID AND alias_X.something = ...)
    *
    */
  type ConstraintDetails = (Seq[ResolvedJoin], Predicate)
}
