/*
 * Extractor that pulls a column name out of a query expression, so that a pattern like `case
 * NamedColumn(n)` matches resolved attributes, path attributes, attribute references and aliases
 * alike.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.associations.ResolvedAttributeReference
import com.dravivo.datastorage.query.expressions
import com.dravivo.datastorage.query.resolved.{LongPathAttribute, ResolvedAttribute}
import com.dravivo.shared.util.MiscUtils._

object NamedColumn {
  def unapply(expr: Expression): Option[String] = expr.whenMatch {
    case ResolvedAttribute(x, _)                    => x.name
    // Path attributes and attribute references are named after their final member, not the whole
    // path.
    case la: LongPathAttribute                      => la.member.name
    case ResolvedAttributeReference(x, _)           => x.member.name
    case expressions.Alias(_, n)                    => n
    case expressions.AliasReference(n, _)           => n
  }
}
