/*
 * Turns the identifiers in a parsed query into model-bound references in two passes, run in order.
 * The first pass resolves table names against the model's entity types and labels subqueries. The
 * second resolves attribute names and expands stars inside each Select, using a context gathered
 * from the enclosing tree. A final walk fills in unknown data types of alias references. One alias
 * generator, shared by both passes, supplies fresh names for unnamed subqueries and columns.
 */
package com.dravivo.datastorage.modelresolver.impl

import scala.collection.mutable.Buffer
import scala.collection.mutable.{Map => MutableMap}

import com.dravivo.datastorage.handler.steps.ResolvedStarHandler
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.{NamedExpression, Expression}
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.In
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedStar, ResolvedAttribute, ResolvedTable}
import com.dravivo.shared.util.MiscUtils.MatchEx

class IdentifierToModelResolver(model: Model) extends oqltree.rules.RuleExecutor[Query] {
  private val resolveRelations = new ResolveRelations
  private val resolveAttributes = new ResolveAttributes

  /**
   * Order matters here: attribute resolution only collects ResolvedTable relations into its
   * context, so tables must already be resolved by the first rule.
   */
  override protected val rules: Seq[oqltree.rules.Rule[Query]] =
    Seq(resolveRelations, resolveAttributes)

  // Generates fresh names for unnamed subqueries and columns
  private val aliasGenerator = AliasGenerator.default("sq")

  class ResolveRelations extends oqltree.rules.Rule[Query] {
    private def processSelect(select: Select): Select = {
      // These buffers grow in the order relations and then join targets are visited. Each table is
      // therefore resolved against only the tables and subqueries processed before it in the same
      // From.
      val fromTables = Buffer[ResolvedTable]()
      val fromSubqueries = Buffer[Subquery]()

      def processTable(t: Table): ResolvedTable = {
        // Aliases are always empty at this stage. The source table's alias is copied onto the
        // resolved table, overriding whatever resolve produced.
        val resolvedTable = PathParser.parseEntity(t.name).resolve(model.entityTypesByName,
          Context(fromTables.toList, fromSubqueries.toList, Map.empty[String, Alias])).copy(alias = t.alias)
        fromTables += resolvedTable
        resolvedTable
      }

      def processSubquery(sq: Subquery): Subquery = {
        // Evaluated on first use, below the helper defs. A fresh alias is generated only when the
        // subquery has none.
        lazy val subquery = sq.copy(
          query = addColumnLabels(sq.query),
          alias = sq.alias.orElse(Some(aliasGenerator.next("alias")))
        )

        // Unions label each branch recursively. The labels are applied only to the top-level
        // projections of each Select.
        def addColumnLabels(query: Query): Query = query match {
          case u: Union => u.copy(queries = u.queries.map(addColumnLabels))
          case s: Select => s.copy(projections = s.projections.map(addColumnLabel))
        }

        // For example, a projection `a + b` becomes Alias(a + b, <fresh column name>), while an
        // Attr, Star or existing Alias is kept as it is.
        def addColumnLabel(expr: Expression): Expression = {
          if (hasName(expr))
            expr
          else
            Alias(expr, aliasGenerator.next("column"))
        }

        def hasName(expression: Expression): Boolean = {
          MatchEx(expression) ifMatch {
            case _: Star | _: Attr | _: Alias => ()
          }
        }

        fromSubqueries += subquery
        subquery
      }

      def processRelation(r: Relation): Relation = r match {
        case t: Table => processTable(t)
        case sq: Subquery => processSubquery(sq)
        // Relations other than tables and subqueries pass through untouched.
        case _ => r
      }

      def processFrom(from: From): From =
        From(
          from.relations map processRelation,
          from.joins map { join => join.copy(target = processRelation(join.target)) })

      select.from(select.fromClause.map(processFrom))
    }

    override def apply(plan: Query): Query = {
      // The transform is applied to every Select in the tree, nested ones included, and each has
      // its own From processed.
      plan.transform() apply {
        case s: Select => processSelect(s)
      }
    }
  }

  class ResolveAttributes extends oqltree.rules.Rule[Query] {
    override def apply(plan: Query): Query = {
      // lastPlanWasQuery records whether the nearest enclosing node was a Select or Union. That
      // decides whether projection aliases may be referenced.
      case class AttributeContext(
        tables: List[ResolvedTable],
        subqueries: List[Subquery],
        aliases: Map[String, Alias],
        lastPlanWasQuery: Boolean)

      def resolveAttribute(name: String, context: Context): NamedExpression = {
        PathParser.parseAttribute(name).resolve(model.entityTypesByName, context)
      }

      def aliasesInExpression(expression: Expression): Seq[(String, Alias)] = {
        expression.collect {
          case a: Alias =>
            a.name -> a
        }
      }

      /**
       * Collection relevant information for the context.
       *
       * Tables and aliases accumulate over the whole tree (nothing is ever deleted)
       * assuming that the identifiers won't clash, but saving any uses before this happens.
       * Subqueries should only contain non-correlated subqueries, i.e. those that do not reference
       * any of the tables in this context, so it is safe to use this entire context to transform
       * the subquery.
       */
      def addTreeNodeToContext(node: oqltree.trees.TreeNode, atc: AttributeContext): AttributeContext = node match {
        // Tables and resolved subqueries are prepended to the inherited lists. Projection aliases
        // are merged in, and a later alias overwrites an earlier one with the same name.
        case select: Select =>
          val relations = select.allRelations
          AttributeContext(
            tables = relations.collect { case t: ResolvedTable => t } ::: atc.tables,
            subqueries = relations.collect { case sq@Subquery(plan, _) => sq.copy(query = apply(plan)) } ::: atc.subqueries,
            aliases = select.projections.foldLeft(atc.aliases)((aliases, expr) => aliases ++ aliasesInExpression(expr)),
            lastPlanWasQuery = true)

        case union: Union =>
          // Only the first branch of the union is resolved and recorded, as a subquery without an
          // alias.
          val subquery = Subquery(apply(union.queries.head))
          atc.copy(subqueries = subquery :: atc.subqueries, lastPlanWasQuery = true)

        case _: QueryPlan =>
          // Any other plan node clears the flag, so attributes beneath it can see the accumulated
          // aliases.
          atc.copy(lastPlanWasQuery = false)

        case _ => atc
      }

      val initialContext = AttributeContext(Nil, Nil, Map.empty, lastPlanWasQuery = false)

      // The key includes the whole context, so the same name in different scopes resolves
      // separately. The cache lives only for this call to apply.
      val cache = MutableMap[(String, Context), NamedExpression]()
      val transformedPlan = plan.transform().withCustomContext(initialContext, addTreeNodeToContext) {
        case In(s: Select, atc: AttributeContext) =>
          // The select counts as outer when the accumulated context holds no tables and no
          // subqueries.
          expandStars(s, atc.tables.isEmpty && atc.subqueries.isEmpty)

        case In(a: Attr, atc: AttributeContext) =>
          val name = a.name
          val context = Context(
            tables = atc.tables,
            subqueries = atc.subqueries,
            referenceableAliases = if (atc.lastPlanWasQuery) Map.empty else atc.aliases)
          // On a cache miss, resolveAttribute runs and its result is stored under the (name,
          // context) key.
          cache.getOrElseUpdate((name, context), resolveAttribute(name, context))
      }

      transformedPlan.transform() apply {
        // This runs after all attributes are resolved. It looks up each alias reference of unknown
        // type in the transformed plan, and if no alias is found the type stays Unknown.
        case r: AliasReference if r.dataType == DataTypes.Unknown =>
          val newType = r.findAlias(transformedPlan).map(_.dataType).getOrElse(DataTypes.Unknown)
          r.copy(dataType = newType)
      }
    }

    private def expandStars(select: Select, isOuterQuery: Boolean): Select = {
      def allRelations: List[Expression] = {
        // The match lists only ResolvedTable and Subquery, so it relies on the first rule having
        // already resolved tables.
        select.allRelations flatMap {
          case t: ResolvedTable => maybeExpandTable(t, None)
          case s: Subquery => s.columnLabels.map(_._2)
        }
      }

      def findRelation(table: String): List[Expression] = {
        select.allRelations.collectFirst {
          case t: ResolvedTable if t.aliasOrName == table =>
            maybeExpandTable(t, Some(table))
          case s: Subquery if s.alias.contains(table) =>
            s.columnLabels.map(_._2)
        }.getOrElse {
          // A qualified star whose qualifier matches no table alias, table name or subquery alias
          // aborts the analysis.
          throw new AnalysisException(s"""The attribute "$table".* refers to the meta object $table which doesn't exist in this query.""")
        }
      }

      def maybeExpandTable(t: ResolvedTable, table: Option[String]): List[NamedExpression] = {
        // The outer query keeps a single ResolvedStar. Inner queries expand it to every model
        // attribute, so their column names become concrete.
        if (isOuterQuery)
          List(ResolvedStar(List(t), table))
        else
          ResolvedStarHandler.allModelAttributes(t.entityType).map(attr => ResolvedAttribute(attr, t))
      }

      val expandedProjections = select.projections.flatMap {
        case Star(table) => table.fold(allRelations)(findRelation)
        case expression => List(expression)
      }

      val newProjections =
        if (isOuterQuery) expandedProjections
        else expandedProjections.foldLeft((List.empty[Expression], List.empty[String])) {
          case ((projections, names), last @ NamedColumn(name)) if names contains name =>
            val newAlias = aliasGenerator.next("column")
            (Alias(last, newAlias) :: projections, newAlias :: names)

          case ((projections, names), last @ NamedColumn(name)) =>
            (last :: projections, name :: names)

          case ((projections, names), last) =>
            (last :: projections, names)
        }._1.reverse

      select.copy(projections = newProjections)
    }
  }
}
