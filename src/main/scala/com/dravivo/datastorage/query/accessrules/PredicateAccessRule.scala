/*
 * Wraps a predicate and the resolved table it applies to as a tree node tagged with the model
 * access rules it came from, in a first-class and a derived-member variant. Tree transformations
 * rebuild the node through create, so the variant and its access rules survive while the table and
 * predicate are replaced. The companion extractor matches either variant.
 */
package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.oqltree.transformations.Transformer.{transformNode, _}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.resolved.ResolvedTable

/** Sealed trait for predicate access rules
  *
  */
sealed trait PredicateAccessRule extends AccessRule with Predicate {

  def rt: ResolvedTable
  def predicate: Predicate
  def accessRules: Seq[ModelAccessRule]

  /**
   * The access rules are not children, so transformations never visit or replace them.
   */
  override def children: Seq[TreeNode] = List(rt, predicate)

  /**
   * Each rule prints its id followed directly by its constraint text, and rules are joined with ",
   * ".
   */
  override def toString(): String = accessRules.map(ar => s"Rule(${ar.id}${ar.constraintText.mkString})").mkString(", ")

  /**
   * Keeps the current table, the access rules and the variant.
   */
  def withPredicate(predicate: Predicate): PredicateAccessRule = create(rt, predicate)

  override def mapChildren(rule: Rule): TreeNode = {
    val r: ResolvedTable = transformNode(rt, rule)
    // A rule that returns a node other than a Predicate for this child makes transformNode's cast throw
    // ClassCastException.
    val p: Predicate = transformNode(predicate, rule)
    create(r, p)
  }

  override def mapChildren[A](context: A,
                              contextOp: ContextOp[A],
                              rule: ContextRule[A]): TreeNode = {
    val r: ResolvedTable = transformNode(rt, context, contextOp, rule)
    val p: Predicate = transformNode(predicate, context, contextOp, rule)
    create(r, p)
  }

  /**
   * Each variant returns its own kind, carrying over its accessRules unchanged.
   */
  protected def create(r: ResolvedTable, p: Predicate): PredicateAccessRule

}

case class FirstClassAccessRulePredicate(rt: ResolvedTable, predicate: Predicate, accessRules: Seq[ModelAccessRule])
    extends PredicateAccessRule {

  override def toString(): String =
    "----FirstClassPredicate: " + super.toString + "----\n" + predicate + "\n----End of FirstClassPredicate----\n"

  override protected def create(r: ResolvedTable, p: Predicate): PredicateAccessRule = FirstClassAccessRulePredicate(r, p, accessRules)

}

object FirstClassAccessRulePredicate {
  /**
   * Builds the single-rule case as a one-element sequence.
   */
  def apply(rt: ResolvedTable, predicate: Predicate, accessRule: ModelAccessRule): FirstClassAccessRulePredicate = {
    new FirstClassAccessRulePredicate(rt, predicate, Seq(accessRule))
  }
}

case class DerivedMemberAccessRulePredicate(rt: ResolvedTable, predicate: Predicate, accessRules: Seq[ModelAccessRule])
    extends PredicateAccessRule {

  override def toString(): String =
    "----DerivedPredicate: " + super.toString + "----\n" + predicate + "\n----End of DerivedPredicate----\n"

  override protected def create(r: ResolvedTable, p: Predicate): PredicateAccessRule = DerivedMemberAccessRulePredicate(r, p, accessRules)

}

object PredicateAccessRule {
  /**
   * Always returns Some, so matching succeeds for both variants.
   */
  def unapply(rule: PredicateAccessRule) = Some((rule.rt, rule.predicate, rule.accessRules))
}
