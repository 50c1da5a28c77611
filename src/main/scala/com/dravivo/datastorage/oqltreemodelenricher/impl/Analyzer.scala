/*
 * Resolves a parsed query plan against a Model by running rule batches that replace Table and Join
 * nodes with ResolvedTable and ResolvedJoin, and Attr and Star expressions with resolved forms.
 * The Registration batch first collects table aliases, and the Resolution batch then resolves
 * tables, registers tables named inside slash-path attributes, and resolves attributes. The rules
 * share state kept on the Analyzer: an insertion-ordered map of tables in the From clause that
 * later rules read, and an alias map that ResolveAttributes reads from the registration rule.
 * Unresolvable names are reported through failAnalysis.
 */
package com.dravivo.datastorage.oqltreemodelenricher.impl

import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree.expressions.{Expression, NamedExpression}
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.rules.RuleExecutor
import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.oqltreemodelenricher._
import com.dravivo.datastorage.query.expressions.{Attr, Exists, InSubquery, Star, Subquery}
import com.dravivo.datastorage.query.plans.{Having, Join, Relation, Table, Where}
import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.Try

/**
 * The rules are held as fields because ResolveAttributes reads the aliases gathered by
 * registerTableAliases, so both batches and that lookup must use the same instances.
 */
class Analyzer(model: Model) extends RuleExecutor[QueryPlan] with CheckAnalysis {

  private val registerTableAliases = new RegisterTableAliases
  private val resolveTables = new ResolveTables
  private val resolveTablesInAttributes = new ResolveTablesInAttributes
  private val resolveAttributes = new ResolveAttributes
  val extendedResolutionRules: Seq[Rule[QueryPlan]] = Nil

  /**
   * Registration is a separate, earlier batch so the alias map is complete before any attribute
   * path is looked up. Within Resolution the order matters: tables must be in fromTables before
   * resolveAttributes searches them for members.
   */
  lazy val batches: Seq[Batch] = Seq(
    Batch("Registration", Seq(registerTableAliases), fixedPointStrategy),
    Batch("Resolution", Seq(
      resolveTables,
      resolveTablesInAttributes,
      resolveAttributes
      ), fixedPointStrategy))

  /**
   * The registration stage registers all defined aliases of the tables in the query plan
   */
  class RegisterTableAliases extends Rule[QueryPlan] {

    /**
     * Maps an alias to its normalized table name; a repeated alias is overwritten by the one seen
     * last.
     */
    private val tableAliasesMapping: mutable.Map[String, String] = mutable.Map()

    /**
     * Immutable snapshot, so readers do not see later mutations.
     */
    private[impl] def tableAliases = tableAliasesMapping.toMap

    /**
     * Collects only as a side effect and returns the node unchanged. For example, Table
     * "x/y/Person" with alias p records p -> Person.
     */
    private val aliasCollector: PartialFunction[QueryPlan, QueryPlan] = {
      case x: Table =>
        val tableName = normalizePotentialTableLongPathName(x.name)
        x.alias.foreach {
          a =>
            tableAliasesMapping += (a -> tableName)
        }
        x
    }

    /**
     * Walks the subqueries of Exists and InSubquery with aliasCollector; the rewritten subquery is
     * discarded because only the collected aliases matter.
     */
    private val predicateDescender: PartialFunction[Expression, Expression] = {
      case e @ Exists(sq) =>
        sq.resolveOperators(aliasCollector)
        e
      case e @ InSubquery(expr, subquery) =>
        subquery.resolveOperators(aliasCollector)
        e
    }

    def apply(plan: QueryPlan): QueryPlan = {
      // Where and Having are only searched for aliases in their subqueries; the nodes themselves stay unchanged
      plan resolveOperators (aliasCollector orElse {
        case x: Where =>
          x resolveExpressions predicateDescender
          x
        case x: Having =>
          x resolveExpressions predicateDescender
          x
      })
    }
  }

  class ResolveTables extends Rule[QueryPlan] {
    /**
     * Example: "x/y/Order" gives table name Order and long path Some("x/y/Order"), while plain
     * "Order" gives a long path of None. A missing entity type, which raises
     * NoSuchElementException, becomes an analysis error. The table is registered in fromTables
     * before it is returned.
     */
    private def processTable(t: Table): ResolvedTable = {
      def determineLongPath(tableName: String): Option[String] = {
        if (tableName contains '/') {
          Some(tableName)
        } else None
      }

      val tableName = normalizePotentialTableLongPathName(t.name)
      val longPath = determineLongPath(t.name)
      try {
        val rt = ResolvedTable(model.entityTypesByName(tableName), t.alias, longPath)
        addFromTable(rt)
        rt
      } catch {
        case e: NoSuchElementException => AnalysisErrorAt(t) failAnalysis ("No such table " + t.name)
      }
    }

    /**
     * Recurses into nested joins so that every Table on either side is resolved and registered;
     * other relations pass through unchanged. The casts back to Relation rely on resolved nodes
     * being Relations.
     */
    private def processJoin(j: Join): QueryPlan = {
      def processRelation(r: Relation): QueryPlan = r match {
        case t: Table => processTable(t)
        case j: Join => processJoin(j)
        case x => x.asInstanceOf[QueryPlan]
      }

      val leftRelation = processRelation(j.left)
      val rightRelation = processRelation(j.right)
      ResolvedJoin(leftRelation.asInstanceOf[Relation], j.joinType, rightRelation.asInstanceOf[Relation], j.condition)
    }

    private val tableResolver: PartialFunction[QueryPlan, QueryPlan] = {
      case t: Table => processTable(t)
      case j: Join => processJoin(j)
    }

    /**
     * Unlike the registration rule, this rebuilds Exists and InSubquery around the resolved
     * subquery so the resolved tables stay in the plan.
     */
    private val predicateDescender: PartialFunction[Expression, Expression] = {
      case Exists(sq) =>
        val newSq = sq.resolveOperators(tableResolver)
        Exists(newSq.asInstanceOf[Subquery])
      case InSubquery(inExpr, inSq) =>
        val newSq = inSq.resolveOperators(tableResolver)
        InSubquery(inExpr, newSq.asInstanceOf[Subquery])
    }

    def apply(plan: QueryPlan): QueryPlan = plan resolveOperators (tableResolver orElse {
      case x: Where => x resolveExpressions predicateDescender
      case x: Having => x resolveExpressions predicateDescender
    })

  }

  class ResolveTablesInAttributes extends Rule[QueryPlan] {
    /**
     * Only paths with at least three parts name a table. "a/Order/total" registers Order (the part
     * before the member), while "Order/total" adds nothing. A missing entity type is not caught
     * here.
     */
    private def addTableInAttribute(a: Attr): Unit = {
      val nameParts = a.name.split('/')
      if (nameParts.length > 2) {
        val tableName = nameParts.init.last
        val table = ResolvedTable(model.entityTypesByName(tableName))
        addFromTable(table)
      }
    }

    /**
     * Attributes are returned unchanged; the point is to register their tables before
     * ResolveAttributes runs.
     */
    private val tableInAttributeResolver: PartialFunction[Expression, Expression] = {
      case a: Attr if a.name.contains('/') =>
        withPosition(a) { addTableInAttribute(a) }
        a
    }

    /**
     * Subquery plans sit inside Exists and InSubquery expressions, so they are walked explicitly;
     * the InSubquery test expression is transformed as well.
     */
    def apply(plan: QueryPlan): QueryPlan = plan resolveOperators {
      case p: QueryPlan => p transformExpressionsUp (tableInAttributeResolver orElse {
        case e @ Exists(sq) =>
          val newSq = sq.resolveOperators {
            case p: QueryPlan => p transformExpressionsUp tableInAttributeResolver
          }.asInstanceOf[Subquery]
          Exists(newSq)
        case e @ InSubquery(expr, sq) =>
          val newExpr = expr transformUp tableInAttributeResolver
          val newSq = sq.resolveOperators {
            case p: QueryPlan => p transformExpressionsUp tableInAttributeResolver
          }.asInstanceOf[Subquery]
          InSubquery(newExpr, newSq)
      })
    }
  }

  class ResolveAttributes extends Rule[QueryPlan] {

    /**
     * Finds which From table owns attrName. A qualified name names the table directly and yields
     * it only if it has the member. An unqualified name yields every registered table that has the
     * member, and the first one in insertion order wins.
     */
    private def resolveAttributeTable(attr: Attr, attrName: String): ResolvedTable = {

      def resolveTableInAttrName(tableName: String, attrName: String): Seq[ResolvedTable] = {
        // The key is an alias or table name as stored by addFromTable; an unknown qualifier fails
        // in this lookup itself.
        val table = fromTables(tableName)
        if (table.entityType.membersByName.contains(attrName)) {
          Seq(table)
        } else { Nil }
      }

      def findTableForAttr(attrName: String) = {
        fromTables.values.filter(_.entityType.membersByName.contains(attrName))
      }

      // "x/Order/total" gives Order; "o.total" gives o; "a.b.c" gives "a.b", since only the last
      // dot part is the member.
      val tableName = if (attr.name contains '/') {
        Some(attr.name.split('/').init.last)
      } else if (attr.name contains '.') {
        Some(attr.name.split('.').init.mkString("."))
      } else None

      val resolvedTables = tableName map {
        resolveTableInAttrName(_, attrName)
      } getOrElse findTableForAttr(attrName)

      resolvedTables.toList match {
        case h :: _ => h
        case Nil =>
          AnalysisErrorAt(attr) failAnalysis ("No table found in From clause for attribute " + attr.name)
      }
    }

    private def processAttribute(attr: Attr): NamedExpression = {

      // Matches names like "Parent.children" (one dot, no slash) that name an association type
      // with a join table; such attributes are left unresolved.
      def isAssociationIdentityReference(attrName: String) = {
        (attrName.count(_ == '.') == 1) &&
          (!(attrName contains '/')) &&
          model.associationTypesWithJoinTable.exists(_.name == attrName)

      }

      // The first path element may be an alias. If it is registered, its real table name drives
      // the entity lookup, and only the first entity on the path keeps the alias. Every entity on
      // the path, and the target table, is added to fromTables.
      def processRelations(relationName: String): (ResolvedTable, Option[List[(ResolvedTable, ResolvedAssociation)]]) = {

        val relationNamePathElements = relationName.split('/')
        val potentialAlias = relationNamePathElements.head
        val unaliased = registerTableAliases.tableAliases.get(potentialAlias)

        val rightData = lookupEntityPlusAssociationTypes(relationName, unaliased)
        val toTable = ResolvedTable(rightData._1)
        addFromTable(toTable)
        val relations = rightData._2.map {
          m =>
            m.zipWithIndex.map {
              case ((entityType, association), index) =>
                val alias = if (index == 0 && unaliased.isDefined) Some(potentialAlias) else None
                val joinTable = ResolvedTable(entityType, alias)
                addFromTable(joinTable)
                (joinTable, ResolvedAssociation(association))

            }
        }

        (toTable, relations)

      }

      // Drops the member name, so "p/orders/Order/total" is looked up as "p/orders/Order". Paths
      // of two or fewer parts carry no relations.
      def resolvedRelations(attr: Attr): Option[List[(ResolvedTable, ResolvedAssociation)]] = {

        val nameParts = attr.name.split('/');

        if (nameParts.length > 2) {

          val normalizedNameParts = nameParts.init

          processRelations(normalizedNameParts.mkString("/"))._2

        } else None

      }

      def createResolvedAttribute(a: ModelMemberType, attr: Attr, attrTable: ResolvedTable) = {
        ResolvedAttribute(a, attrTable, resolvedRelations(attr))()
      }

      if (isAssociationIdentityReference(attr.name)) {
        attr
      } else {
        val attrName = normalizePotentialAttrLongPathName(attr.name)
        val attrTable = resolveAttributeTable(attr, attrName)

        // A missing member becomes an analysis error on a new Attr built from the bare name, not
        // on the original attribute.
        Try {
          attrTable.entityType.membersByName(attrName)
        }.toOption.map {
          a =>
            createResolvedAttribute(a, attr, attrTable)
        }.getOrElse(AnalysisErrorAt(new Attr(attrName)).failAnalysis(s"No such member $attrName"))
      }
    }

    /**
     * A qualified star such as o.* must name a From table. Otherwise it expands to all distinct
     * From tables in insertion order.
     */
    private def processStar(a: Star, tableName: Option[String]) = {
      def getTable(t: String, a: Star) = List(fromTables.getOrElse(t, failAnalysis(s"The attribute ${a} refers to the meta object ${t} which doesn't exist in this query.")))

      val resolvedTables = tableName map {
        getTable(_, a)
      } getOrElse fromTables.values.toList.distinct
      ResolvedStar(resolvedTables, tableName)
    }

    private val attributeResolver: PartialFunction[Expression, Expression] = {
      case a: Attr => withPosition(a) {
        processAttribute(a)
      }
      case a: Star => processStar(a, a.table)
    }

    def apply(plan: QueryPlan): QueryPlan = plan resolveOperators {
      case p: QueryPlan => p transformExpressionsUp (attributeResolver orElse {
        case e @ Exists(sq) =>
          val newSq = sq.resolveOperators {
            case p: QueryPlan => p transformExpressionsUp attributeResolver
          }.asInstanceOf[Subquery]
          Exists(newSq)
        case e @ InSubquery(expr, sq) =>
          val newExpr = expr transformUp attributeResolver
          val newSq = sq.resolveOperators {
            case p: QueryPlan => p transformExpressionsUp attributeResolver
          }.asInstanceOf[Subquery]
          InSubquery(newExpr, newSq)
      })
    }

    /**
     * Candidate parents are the From tables whose entity declares the association. With several
     * candidates, the first one whose association child is the given child or one of its
     * supertypes is chosen; if none matches, the .get throws.
     */
    private[impl] def findAssociationParent(child: ModelEntityType, associationName: String): String = {

      def findCorrectParentName(child: ModelEntityType, associationName: String, possibleParents: List[ModelEntityType]): String = {
        possibleParents.find { parent =>
          val association = parent.associationTypesByName(associationName)
          isSuperTypeOf(association.child, child)
        }.get.name
      }

      val possibleParents = fromTables.values.map(_.entityType).filter(_.associationTypesByName.contains(associationName)).toList
      possibleParents.size match {
        case 0 =>
          AnalysisErrorAt(new Attr(associationName)).failAnalysis(s"Association not present in any entity: $associationName")
        case 1 => possibleParents.head.name
        case _ => findCorrectParentName(child, associationName, possibleParents)
      }
    }

    /**
     * True when a equals b or any supertype of b, found by walking b's superType chain; e.g.
     * Employee with supertype Person gives isSuperTypeOf(Person, Employee) = true.
     */
    private def isSuperTypeOf(a: ModelEntityType, b: ModelEntityType): Boolean = a.name == b.name || b.superType.exists(isSuperTypeOf(a, _))

    /**
     * A single-element path returns its entity (or the alias-resolved name) with no associations.
     * Longer paths alternate entity and association, e.g. "Customer/orders/Order"; an even-length
     * path like "orders/Order" lacks its starting entity, so a parent is found and prepended.
     */
    private[impl] def lookupEntityPlusAssociationTypes(associationPath: String, entityName: Option[String]): (ModelEntityType, Option[List[(ModelEntityType, ModelAssociationType)]]) = {

      def handleShortPath(associationPath: String, entityName: Option[String]) = {
        val entityType = model.entityTypesByName(entityName.getOrElse(associationPath))
        (entityType, None)
      }

      def handleLongPath(associationPathElements: Array[String], entityName: Option[String]) = {
        val startEntityName =
          if (associationPathElements.length % 2 == 0) {
            // If the first association name is a short pathname, its parent is unknown. We can determine the parent by using the second entityname and looking for a parent of the first association name which maps to that entity directly or a supertype of it.
            val childEntityType = model.entityTypesByName(associationPathElements.tail.head)
            Seq(findAssociationParent(childEntityType, associationPathElements.head))
          } else {
            Nil
          }

        // Dropping the final entity leaves entity/association pairs. For example,
        // "Customer/orders/Order/items/Item" gives (Customer, orders) and (Order, items), and Item
        // is returned as the last entity.
        val normalizedAssociationPathElements = startEntityName ++ associationPathElements.init
        var associationPlusEntityTypes = ListBuffer[(ModelEntityType, ModelAssociationType)]()
        normalizedAssociationPathElements.zipWithIndex.foreach {
          case (pathElement, index) =>
            if (index % 2 == 0) {
              // The alias-resolved name replaces only the first entity on the path.
              val lookUpEntityName = (entityName match {
                case Some(a) if index == 0 => a
                case _ => pathElement
              })
              val entityType = model.entityTypesByName(lookUpEntityName)
              // From the second entity on, each must be the previous association's child or a
              // subtype of it; otherwise sys.error throws.
              if (index >= 2 && !isSuperTypeOf(associationPlusEntityTypes.last._2.child, entityType)) {
                sys.error(s"EntityType ${entityType.name} is not a child of association ${associationPlusEntityTypes.last._2.name}.")
              }

              val associationName = normalizedAssociationPathElements(index + 1)
              val associationType = entityType.associationTypesByName(associationName)
              associationPlusEntityTypes += ((entityType, associationType))
            }
        }
        val lastEntityType = model.entityTypesByName(associationPathElements.last)
        (lastEntityType, Some(associationPlusEntityTypes.toList))

      }

      associationPath.split('/') match {
        case Array(singleEntity) => handleShortPath(associationPath, entityName)
        case longerPath => handleLongPath(longerPath, entityName)
      }

    }
  }
  /**
   * Keyed by alias or else name; a repeated key replaces its value. Nothing shown removes entries,
   * so they persist for the life of the Analyzer.
   */
  private val fromTablesMapping: mutable.LinkedHashMap[String, ResolvedTable] = mutable.LinkedHashMap()

  private[impl] def addFromTable(table: ResolvedTable) = fromTablesMapping += (table.alias.getOrElse(table.name) -> table)

  /**
   * An ordered immutable copy; its order decides which table wins an unqualified attribute lookup.
   */
  private[impl] def fromTables = ListMap(fromTablesMapping.toSeq: _*)

  /**
   * "a/b/Order" becomes "Order".
   */
  private[impl] def normalizePotentialTableLongPathName(name: String) = if (name.contains('/')) name.split('/').last else name
  /**
   * The slash test comes first, so "a/o.x" yields "o.x". Otherwise "o.total" yields "total".
   */
  private[impl] def normalizePotentialAttrLongPathName(name: String) =
    if (name.contains('/'))
      name.split('/').last
    else if (name.contains('.'))
      name.split('.').last
    else
      name

}
