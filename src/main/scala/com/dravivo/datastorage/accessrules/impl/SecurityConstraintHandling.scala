/*
 * Rewrites a query tree so that its results respect the access rules for the given user roles.
 * When result restrictions are on, every select with a FROM clause outside ORDER BY gets
 * first-class table predicates and derived member predicates ANDed into its WHERE. On XPath
 * queries, a single first-class rule on the table an IN/EXISTS id subquery reads may instead be
 * merged into that subquery as extra joins plus a condition. ORDER BY attributes and aliased
 * member projections are wrapped in CASE expressions that yield null when the derived rules fail,
 * and ORDER BY subqueries get the full select treatment.
 */
package com.dravivo.datastorage.accessrules.impl

import cats.implicits._

import com.dravivo.datastorage.accessrules.impl.AccessRulesViewGenerator.{FirstClassAccessRulesViewer, _}
import com.dravivo.datastorage.accessrules.impl.SecurityUtil._
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGenerator, SecurityOptions}
import com.dravivo.datastorage.handler.steps.utils.RelationReplacer.replaceResolvedTable
import com.dravivo.datastorage.model.{MemberDataType, Model}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.rules.{Rule, RuleExecutor}
import com.dravivo.datastorage.oqltree.transformations.TransformerContext
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.&&
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.HierarchyContext.ContextVerifier
import com.dravivo.datastorage.query.accessrules._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved._
import com.dravivo.shared.util.MiscUtils.MatchEx
import com.dravivo.shared.util.SeqEx._

class SecurityConstraintHandling(fromXPath: Boolean, userRoles: Set[String], securityOptions: SecurityOptions, constraintGenerator: ConstraintExpressionGenerator, applyResultRestrictions: Boolean, dravivo10Behavior: Boolean) extends AccessRuleHandlingBase(constraintGenerator) with RuleExecutor[Query] {

  private val addSecurityConstraints = new AddSecurityConstraints
  private val addSortConstraints = new AddSortConstraints

  /**
   * Sort constraints are always present; security constraints are added, listed first, only when
   * applyResultRestrictions is set.
   */
  override protected val rules: Seq[Rule[Query]] =
    if (applyResultRestrictions)
      Seq(addSecurityConstraints, addSortConstraints)
    else
      Seq(addSortConstraints)

  private class AddSecurityConstraints extends Rule[Query] {
    override def apply(query: Query): Query = {
      // Selects nested under an OrderBy are skipped here because AddSortConstraints restricts
      // ORDER BY subqueries itself, using AnyContext.
      val nonOrderByContext = TransformerContext.HierarchyContext.ContextHasNot({ case _: OrderBy => true })
      addSecurityConstraintsToSelect(query, nonOrderByContext)
    }
  }

  private class AddSortConstraints extends Rule[Query] {
    override def apply(query: Query): Query = {
      transformOrderByWithSelect(query)({
        // Plain ordered attributes are restricted only when enableOrderByEntityAccess is set;
        // expressions matching neither case are not covered by this partial function.
        case attr : ResolvedAttribute if securityOptions.enableOrderByEntityAccess => { q: Query => {
          restrictSingleMember(q, attr)
        }}
        case SubqueryExpr(subSelect: Select) =>
          (_: Query) => {
            restrictOrderBySubquery(subSelect)
          }
      }: PartialFunction[Expression, Query => Expression])
    }

    private def restrictOrderBySubquery(subSelect: Select): Expression = {
      SubqueryExpr(addSecurityConstraintsToSelect(subSelect, TransformerContext.AnyContext))
    }
  }

  /**
   * The member is checked against derived rules only, using the FROM tables of the query's
   * selects. Strong WHERE items count only if every select has them. With predicates p1 and p2 the
   * result is CASE WHEN p1 OR p2 THEN member ELSE null; with none, the member is returned
   * unchanged.
   */
  private def restrictSingleMember(query: Query, rm: ResolvedMember): Expression = {
    val fromTables = query.collectFromSelect(s =>
      s.fromClause.fold[List[ResolvedTable]](List.empty)(findFromTables)
    )
    val hasStrongConstraintItems = query.forallSelect(s => whereHasStrongConstraintItems(s.whereClause))
    val predicates = determineDerivedConstraints(fromTables, List(rm), hasStrongConstraintItems)

    if (predicates.isEmpty) {
      rm
    } else {
      val whenExpr = Or.attemptApply(predicates)
      Case(None, Seq(When(whenExpr, rm)), Some(Literal(None.orNull)))
    }
  }

  private def addSecurityConstraintsToSelect(query: Query, context: ContextVerifier): Query = {
    query.transform().withContext {
      // Matches each select with a FROM clause whose context passes the verifier, and also
      // extracts the id-subquery table and the aliased-projection flag from the ancestor path.
      case TransformerContext.In(
      select @ Select.WithFrom.MaybeWhere(from, w),
      context() && InConstraintInSubquery(constraintSubqueryId) && InAliasedProjection(inAliasedProjection)
      ) =>
        val members = collectMembers(select)
        // The subquery table is kept only for XPath queries; without it no first-class predicate
        // can be turned into injected joins.
        val (maybeNewFrom, maybeNewWhere) = generateConstraintsOnFrom(members, constraintSubqueryId.filter(_ => fromXPath), inAliasedProjection)(from, w)
        val withNewFrom = maybeNewFrom.map(newFrom => select.from(newFrom)).getOrElse(select)
        val withNewWhere = maybeNewWhere.map(newWhere => withNewFrom.where(newWhere)).getOrElse(withNewFrom)
        // Aliased members are restricted after FROM and WHERE are replaced, so
        // restrictSingleMember sees the updated select.
        constrainAliasedMembers(withNewWhere)
    }
  }

  private def constrainAliasedMembers(select: Select): Select = {
    val newProjections = select.projections.map {
      case Alias(rm: ResolvedMember, name) =>
        Alias(restrictSingleMember(select, rm), name)
      case other => other
    }
    select.copy(projections = newProjections)
  }

  private def generateConstraintsOnFrom(members: Seq[ResolvedMember], constraintSubqueryId: Option[ResolvedTable], inAliasedProjection: Boolean)(f: From, w: Option[Where]): (Option[From], Option[Where]) = {
    val fromTables = findFromTables(f)
    val hasStrongConstraintItems = whereHasStrongConstraintItems(w)

    val (injectablePredicates, firstClassPredicates) =
      if (inAliasedProjection)
        // no first class constraints inside an aliased projection
        (Nil, Nil)
      else
        // Each table yields a pair of injectable details and plain predicates; unzip and flatten
        // turn these into two flat lists.
        fromTables.map(table => determineFirstClassConstraints(table, constraintSubqueryId, hasStrongConstraintItems)).unzip
          .bimap(_.flatten, _.flatten)

    val derivedPredicates = determineDerivedConstraints(fromTables, members, hasStrongConstraintItems)

    // First-class predicates come before derived ones, and duplicates are dropped so the same
    // predicate is not ANDed twice.
    val predicates = (firstClassPredicates ::: derivedPredicates).distinct

    // Injected joins go after the existing joins, keeping the original join order intact.
    val maybeNewFrom = Option.when(injectablePredicates.nonEmpty) {
      f.copy(joins = f.joins ::: injectablePredicates.flatMap(_.joins))
    }
    val maybeNewWhere = Option.when(predicates.nonEmpty) {
      addPredicateToWhere(w, predicates)
    }
    (maybeNewFrom, maybeNewWhere)
  }

  private def findFromTables(f: From): List[ResolvedTable] = {
    f.relations.collect { case t: ResolvedTable => t }
  }

  /**
   * A missing WHERE counts as having no strong items, which means correlated subqueries are not
   * forced for first-class constraints.
   */
  private def whereHasStrongConstraintItems(w: Option[Where]): Boolean = {
    w.map(_.condition).exists(isStrongConstraintCondition)
  }

  /**
   * A logical operator is strong if any operand is. A comparison needs both sides strong, In and
   * Between look only at the tested value, and Not recurses. Any other predicate counts as strong.
   * Example: flag = true with a Boolean attribute flag is weak, while flag = true AND name = 'x'
   * is strong.
   */
  private def isStrongConstraintCondition(predicate: Predicate): Boolean = {
    predicate match {
      case LogicalOperator(operands) => operands.exists(isStrongConstraintCondition)
      case BinaryComparison(l, r) => isStrongConstraintExpr(l) && isStrongConstraintExpr(r)
      case p: In => isStrongConstraintExpr(p.value)
      case p: Between => isStrongConstraintExpr(p.value)
      case UnaryPredicate(child) => isStrongConstraintExpr(child)
      case p: Not => isStrongConstraintCondition(p.child)
      case p => true
    }
  }

  /**
   * Literals and non-attribute expressions count as strong; only Boolean and Enum attributes are
   * weak.
   */
  private def isStrongConstraintExpr(expression: Expression): Boolean = {
    expression match {
      // boolean and enumeration attributes do not count as strong constraint items
      case attr : ResolvedAttribute =>
        attr.member.dataType match {
          case _: MemberDataType.Boolean | _: MemberDataType.Enum => false
          case _ => true
        }
      case _ => true
    }
  }

  /**
   * The second list holds the rebased conditions of the injectable predicates as well as the OR of
   * the predicates that could not be injected. The injected joins alone do not restrict rows, so
   * their conditions must still reach WHERE.
   */
  private def determineFirstClassConstraints(table: ResolvedTable, constraintSubqueryId: Option[ResolvedTable], hasStrongConstraintItems: Boolean): (List[InjectablePredicateDetails], List[Predicate]) = {
    val firstClassAccessRules = FirstClassAccessRulesViewer.toAccesses(FirstClassAccessRulesContext(userRoles), table)
    val firstClassConstraints = generateFirstClassConstraintClause(hasStrongConstraintItems)(firstClassAccessRules)
    val (injectablePredicates, firstClassPredicates) = splitSinglePredicatesFromMultiplePredicatesPerTable(firstClassConstraints, constraintSubqueryId)
    val firstClassPredicate = Or.maybeApply(firstClassPredicates)
    (injectablePredicates, injectablePredicates.flatMap(_.condition) ++ firstClassPredicate)
  }

  /**
   * Tags each generated predicate as first-class, bound to the main query table, so it can be
   * recognised later for injection.
   */
  private def generateFirstClassConstraintClause(useCorrelatedSubquery: Boolean)(generalAccessRule: TableAccessRuleView): List[(Model.ModelEntityType, PredicateAccessRule)] =
    generateConstraintClause(useCorrelatedSubquery, FirstClassAccessRulePredicate(generalAccessRule.mainQueryTable, _, _))(generalAccessRule)

  /**
   * Each element pairs a subtype entity with its predicate. For several subtypes, each subtype's
   * grouped constraints are ORed and ANDed with its type check eqt. A subtype with only
   * unconstrained rules gets eqt alone, and one with no rules adds nothing. Example: A with
   * constrained rule r and B unconstrained gives isA AND r and isB.
   */
  private def generateConstraintClause(useCorrelatedSubquery: Boolean, f: (Predicate, Seq[Model.ModelAccessRule]) => PredicateAccessRule)(generalAccessRule: TableAccessRuleView): List[(Model.ModelEntityType, PredicateAccessRule)] = {
    val mainQueryTable = generalAccessRule.mainQueryTable
    generalAccessRule.subTypes match {
      // only one subtype and no type constraint: the access rules are used directly
      case List(view) =>
        // The single-view case expects no type constraint on the view.
        val AccessRuleView(subEntity, None, _, arsWithConstraint) = view
        groupAccessRules(arsWithConstraint).map { constraint =>
          subEntity -> createTableConstraintClause(mainQueryTable, subEntity, constraint, useCorrelatedSubquery, f)
        }

      case subTypes =>
        subTypes.flatMap { accessRuleView =>
          val AccessRuleView(subEntity, Some(eqt), arsWithoutConstraint, arsWithConstraint) = accessRuleView
          val accessRulePredicates = groupAccessRules(arsWithConstraint).map { constraint =>
            createTableConstraintClause(mainQueryTable, subEntity, constraint, useCorrelatedSubquery, f).predicate
          }
          Or.maybeApply(accessRulePredicates).whenMatch {
            case Some(arp) =>
              subEntity -> f(And(eqt, arp), arsWithConstraint)
            case None if arsWithoutConstraint.nonEmpty =>
              subEntity -> f(eqt, arsWithoutConstraint)
          }
        }
    }
  }

  /**
   * A correlated subquery is used when the WHERE has strong items or the member's table is not in
   * FROM. Identical rule/flag pairs are reduced to one before predicates are built. Each pair's
   * predicates are ORed, and pairs with none are dropped.
   */
  private def determineDerivedConstraints(fromTables: List[ResolvedTable], members: Seq[ResolvedMember], hasStrongConstraintItems: Boolean): List[Predicate] = {
    val derivedAccessRulesContext = (member: ResolvedMember) => DerivedAccessRulesContext(userRoles, member)

    members.map { member =>
      val rt = member.resolvedTable
      val rules = DerivedMemberAccessRulesViewer.toAccesses(derivedAccessRulesContext(member), rt)
      val useCorrelatedSubquery = hasStrongConstraintItems || !fromTables.contains(rt)

      (rules, useCorrelatedSubquery)
    }.distinct.map((createConstraints _).tupled)
      .filter(_.nonEmpty)
      .map(Or.attemptApply)
      .toList
  }

  private def createConstraints(rules: TableAccessRuleView, useCorrelatedSubquery: Boolean): List[PredicateAccessRule] = {
    def createMemberPredicate(p: Predicate, ars: Seq[Model.ModelAccessRule]) = DerivedMemberAccessRulePredicate(rules.mainQueryTable, p, ars)
    generateConstraintClause(useCorrelatedSubquery, createMemberPredicate)(rules).map(_._2)
  }

  /**
   * Predicates are grouped by entity in first-seen order. An entity with exactly one predicate
   * whose IN/EXISTS subquery targets the constraint subquery table, and which has an injectable
   * form, becomes injected joins; every other predicate stays as is.
   */
  private def splitSinglePredicatesFromMultiplePredicatesPerTable(tablesWithPredicates: List[(Model.ModelEntityType, PredicateAccessRule)], constraintSubqueryId: Option[ResolvedTable]): (List[InjectablePredicateDetails], List[PredicateAccessRule]) = {
    def onSameTable(predicate: Predicate, rt: ResolvedTable): Boolean =
      predicate.ifMatch {
        case FirstClassAccessRulePredicate(_, InSubqueryOrExists(`rt`), _) => ()
      }

    val predicatesPerTable = tablesWithPredicates
      .groupByPreserving(_._1)
      .values
      .map(_.map(_._2))

    val (tablesWithOnePredicate, tablesWithMultiplePredicates) = predicatesPerTable.partition {
      case predicate :: Nil => constraintSubqueryId.exists(onSameTable(predicate, _)) && determineInjectablePredicateDetails(predicate).isDefined
      case _ => false
    }

    val injectablePredicates = tablesWithOnePredicate.flatten.toList.flatMap(determineInjectablePredicateDetails)
    val otherPredicates = tablesWithMultiplePredicates.flatten.toList
    (injectablePredicates, otherPredicates)
  }

  /**
   * Only members whose table is a relation of this select are kept, so an inner select does not
   * constrain members of outer tables.
   */
  private def collectMembers(select: Select): Seq[ResolvedMember] = {
    val tablesInCurrentSelect = select.allRelations.toSet
    val members = securityMembers(select)
    members.filter(m => tablesInCurrentSelect(m.resolvedTable))
  }

  private def createTableConstraintClause(
    mainQueryTable: ResolvedTable,
    entity: Model.ModelEntityType,
    constraint: Constraint,
    useCorrelatedSubquery: Boolean,
    f: (Predicate, Seq[Model.ModelAccessRule]) => PredicateAccessRule
  ): PredicateAccessRule =
    f(constraint.generateConstraint(mainQueryTable, entity, useCorrelatedSubquery), constraint.accessRules)

  private def addPredicateToWhere(maybeWhere: Option[Where], securityPredicates: List[Predicate]): Where = {
    // The existing WHERE condition goes after the security predicates, and all are ANDed: p1, p2
    // with WHERE c gives And(p1, p2, c).
    val predicates = maybeWhere.foldLeft(securityPredicates)(_ :+ _.condition)
    Where(And.attemptApply(predicates))
  }

  /**
   * Only a first-class IN-subquery predicate whose subquery reads from exactly one resolved table
   * qualifies. Its joins and WHERE condition are rebased from that table onto the table of the
   * outer IN member, and the condition keeps the original table and access rules.
   */
  private def determineInjectablePredicateDetails(ar: PredicateAccessRule): Option[InjectablePredicateDetails] = {
    // a subquery selecting from exactly one table
    object SubSelectElements {
      def unapply(subqueryExpr: SubqueryExpr): Option[(ResolvedTable, List[Join], Option[Where])] =
        subqueryExpr.query match {
          case Select.WithFrom.MaybeWhere(From((mainRelation: ResolvedTable) :: Nil, joins), w) =>
            Some((mainRelation, joins, w))
          case _ =>
            None
        }
    }

    ar match {
      case FirstClassAccessRulePredicate(rt, InSubquery(Origin(origin), SubSelectElements(mainRelation, joinList, child)), accessRules) =>
        Some(InjectablePredicateDetails(
          joins = joinList.map(replaceResolvedTable(mainRelation, origin)(_)),
          condition = child.map { where =>
            FirstClassAccessRulePredicate(
              rt,
              replaceResolvedTable(mainRelation, origin)(where.condition),
              accessRules
            )
          }
        ))
      case _ => None
    }
  }

  private case class InjectablePredicateDetails(
    joins: List[Join],
    condition: Option[FirstClassAccessRulePredicate]
  )

  private object Origin {
    /**
     * Yields the resolved table of the member on the left of the IN.
     */
    def unapply(member: ResolvedMember): Some[ResolvedTable] =
      Some(member.resolvedTable)
  }

  // an id projection of a subquery that is used in an IN or EXISTS predicate
  private object InConstraintInSubquery {
    /**
     * Yields the id attribute's table when the innermost ancestors are a subquery projecting only
     * an id attribute, directly inside an IN or EXISTS.
     */
    def unapply(context: List[TreeNode]): Some[Option[ResolvedTable]] = Some(context match {
      case SubqueryExpr(Select.Projections(List(ResolvedAttribute(member, rt)))) :: InSubqueryOrExists(_) :: _ if member.isIdAttribute =>
        Some(rt)
      case _ =>
        None
    })
  }

  private object InAliasedProjection {
    /**
     * True when the nearest ancestors are a subquery inside an Alias inside a Select, that is, a
     * subquery used as a named projection.
     */
    def unapply(context: List[TreeNode]): Some[Boolean] = Some(context match {
      case SubqueryExpr(_) :: Alias(_, _) :: (_ : Select) :: _ =>
        true
      case _ =>
        false
    })
  }
}
