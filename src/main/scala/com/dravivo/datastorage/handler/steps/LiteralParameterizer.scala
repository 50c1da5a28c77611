package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.oqltree.transformations.Transformations.{AnyContext, ContextHas, In, TransformationData}
import com.dravivo.datastorage.oqltree.trees._
import com.dravivo.datastorage.query
import com.dravivo.datastorage.oqltree.types.DataTypes.Boolean
import com.dravivo.datastorage.query.expressions.{AnonymousParameter, Alias, Literal}
import com.dravivo.datastorage.query.plans.Query

object LiteralParameterizer extends Transformer {

  private val InListExpression = ContextHas { case _: query.expressions.In => true }

  def transform[A <: Query](a: A): A =
    a.transform().downWithContext {
      // Cases are tried in order, so both exclusions must stay above the final case, which would
      // otherwise turn these literals into parameters.
      case NonParameterizableSecurityLiteral(l: Literal) => l // leave non-parametrizable security literals as they are
      case In(l : Literal, InListExpression()) => l // leave single literals in an InListExpression as they are
      case In(node: Literal, AnyContext()) => AnonymousParameter(node.value, node.dataType) // any other occurrence is parametrized
    }

  object NonParameterizableSecurityLiteral {

    // A boolean expression where literals are used as both input and output, e.g. CASE WHEN 1 then 2
    // is not valid since you also need an ELSE clause. However this is used for Public==false/true
    // and also even TRUE/FALSE as a whole might be parametrized, so we better watch out what we parametrize
    // here.
    def unapply(context : TransformationData[TreeNode]) : Option[TreeNode] =
      context match {
        // Reference identity, not ==, so only the exact literal instances inside the access-rule
        // CASE are kept; an equal boolean literal elsewhere is still parameterized.
        case In(lit: Literal, HardCodedSecurityLiterals(ctx)) if lit.dataType == Boolean && ctx.exists(_ eq lit) =>
          Some(lit)
        case _ => None
      }

    // Security literals are stuff like CASE WHEN __sec_ THEN true ELSE false
    private object HardCodedSecurityLiterals {
      def unapply(context: List[TreeNode]): Option[Seq[TreeNode]] =
        // Only the first matching context entry is used, and both shapes require an alias starting
        // with "__sec_".
        context.collectFirst {
          case Alias(AccessRuleCase(query.expressions.Case(None, Seq(query.expressions.When(_, lit1: Literal)), Some(lit2: Literal))), an)
            if an.startsWith("__sec_") =>
            // It's important to get the lit1 and lit2 from the access rule info since that's how references are matched
            Seq(lit1, lit2)
          // Covers CASE WHEN lit THEN lit with no ELSE, where both condition and result are
          // literals.
          case Alias(AccessRuleCase(query.expressions.Case(None, Seq(query.expressions.When(lit1: Literal, lit2: Literal)), None)), an)
            if an.startsWith("__sec_") =>
            Seq(lit1, lit2)
        }
    }

    /**
     * The CASE of an access-rule column.
     */
    private object AccessRuleCase {
      def unapply(rule: query.accessrules.ColumnAccessRule): Some[query.expressions.Case] = Some(rule.ruleCase)
    }
  }
}
