/*
 * Turns slash-separated path strings into resolved attribute expressions or tables, checked
 * against a domain model and a query context. PathParser splits a path on '/' and sorts each step
 * by whether it contains a dot. It then builds an Item tree of candidate readings, with '/'
 * chaining steps and '||' joining alternative readings. Each public parser folds that tree over
 * StateAST states, starting from a context state, and maps each item kind to one State transition
 * such as attribute, association or tableByName. States keep a trail of earlier states, most
 * recent first, from which associations derive their join path, and FailState values carry lookup
 * errors through the fold.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.NamedExpression
import com.dravivo.datastorage.query.expressions.{Alias, Subquery}
import com.dravivo.datastorage.query.resolved.{ResolvedAssociation, ResolvedPath, ResolvedTable}

object PathParser {

  import ItemAST._
  import ItemResolver.{Item, _}
  import StateAST.State

  /**
   * Wraps a partial function over a step list as an extractor; lifting turns a non-matching list
   * into None, so the next case of a match is tried.
   */
  private case class Match[A](rule: PartialFunction[Seq[String], A]) {
    def unapply(path: Seq[String]): Option[A] = rule.lift(path)
  }

  /**
   * Matches only a step with no dot; Words is its exact complement, so each step matches exactly
   * one of the two.
   */
  private object Word {
    def unapply(step: String): Option[String] = Option.when(!hasDot(step)) { step }
  }

  private object Words {
    def unapply(step: String): Option[String] = Option.when(hasDot(step)) { step }
  }

  /**
   * Splits at the last dot, so "a.b.c" gives ("a.b", "c"); a step without a dot does not match.
   */
  private object `.` {
    def unapply(step: String): Option[(String, String)] = {
      val dot = step.lastIndexOf('.')
      Option.when(dot >= 0) { (step.substring(0, dot), step.substring(dot + 1)) }
    }
  }

  // step shapes: s = step without a dot, ss = step with a dot;
  // '/' separates steps, '.' splits a single step at its last dot
  private val s       = Match { case Seq(Word(a))                                   => a }
  private val `s/s`   = Match { case Seq(Word(a), Word(b))                          => (a, b) }
  private val ss      = Match { case Seq(Words(a))                                  => a }
  private val `s.s`   = Match { case Seq(`.`(Word(a), b))                           => (a, b) }
  private val `ss.s`  = Match { case Seq(`.`(Words(a), b))                          => (a, b) }
  private val `ss/s`  = Match { case Seq(Words(a), Word(b))                         => (a, b) }
  /**
   * Tried after `s/s` and `ss/s`, so it only receives two-step paths whose second step has a dot;
   * the first step may have either shape.
   */
  private val `ss/ss` = Match { case Seq(a, Words(b))                               => (a, b) }
  /**
   * Matches two or more steps, with c holding the rest; in parseAttributePath every two-step path
   * is taken earlier, so c is never empty there.
   */
  private val `ss/ss/*` = Match { case Seq(a, b, c@_*)                              => (a, b, c) }

  /**
   * Suffix marker that isReversed strips from an association name, as an alternative to a leading
   * '@'.
   */
  private[impl] val reversed = "[reversed()]"
  type ResolvedRelation     = (ResolvedTable, ResolvedAssociation)
  type ResolvedRelations    = List[ResolvedRelation]

  /**
   * Returns a lambda for AttributePath's single method, so nothing is resolved until resolve is
   * called. The fold starts from a lookup-only state, so a leading entity name must already be a
   * table in the context.
   */
  def parseAttribute(path: String): AttributePath = { (entityTypesByName, context) =>
    import StateResolver._
    parseAttributePath(path)
      .fold(State lookup context) {
        case (ExpressionAlias(a), state) => state expressionByAlias a
        case (EntityAlias(a), state) => state tableByAlias a
        case (Entity(a), state) => state tableByName (entityTypesByName, a)
        // The name goes through idNormalize, so any casing of the id attribute name resolves to
        // the model's spelling.
        case (Attribute(a), state) => state attribute idNormalize(a)
        case (Association(a), state) => state association a
        case (ItemResolver.Target, state) => state.target
      }
      .toResolvedExpression(path)
  }

  /**
   * Starts from a state that can create a root table from the model for an entity missing from the
   * context, and ends in a table. parseEntityPath never builds expression aliases, so no case
   * handles them.
   */
  def parseEntity(path: String): EntityPath = { (entityTypesByName, context) =>
    import StateResolver._
    parseEntityPath(path)
      .fold(State lookupAndCreate context) {
        case (EntityAlias(a), state) => state tableByAlias a
        case (Entity(a), state) => state tableByName (entityTypesByName, a)
        case (Attribute(a), state) => state attribute idNormalize(a)
        case (Association(a), state) => state association a
        case (ItemResolver.Target, state) => state.target
      }
      .toResolvedTable(path)
  }

  private def parseAttributePath(path: String): Item =
    splitOnSlash(path) match {
      // alias | attribute
      case s(a) => aliasOrAttribute(a)

      // alias.Attr | Assoc (target)
      case `s.s`((a, b)) =>
        // Example: "x.Name" reads as alias x with attribute Name, or as an association named
        // "x.Name" used for its target.
        EntityAlias(a) / Attribute(b) ||
        (Association(s"$a.$b") / ItemResolver.Target)

      // alias/Attr | Entity.Attr | Entity/Attr
      case `s/s`((a, b)) => EntityAlias(a) / Attribute(b)
      // Example: "A.B.c" splits at its last dot into ("A.B", "c"), read as alias-or-entity A.B
      // with attribute c.
      case `ss.s`((a, b)) => aliasOrEntity(a) / Attribute(b)
      case `ss/s`((a, b)) => aliasOrEntity(a) / Attribute(b)

      // Entity/Assoc (target) | Assoc/Entity
      case `ss/ss`((a, b)) =>
        aliasOrEntity(a) / (Association(b) / ItemResolver.Target) ||
        Association(a) / Entity(b)

      // three or more steps: Entity/Assoc/... | Assoc/...
      case `ss/ss/*`((a, b, c)) =>
        // b +: c puts the second step back so the association reading resolves it as its entity.
        // For "A.B/C.d/E.F", the first reading takes A.B as entity, C.d as association and [E.F]
        // as remainder; the second takes A.B as association and [C.d, E.F] as remainder.
        aliasOrEntity(a) / (Association(b) / parseAttributeRemainder(c)) ||
        Association(a) / parseAttributeRemainder(b +: c)
    }

  /**
   * Parses the steps after an association, where the first remaining step is the entity the
   * association leads to.
   */
  private def parseAttributeRemainder(path: Seq[String]): Item =
    path match {
      // a step without a dot can't name an entity
      case s(a) => Fail(s"'$a' is not a valid entity path step")
      case `s/s`((a, _)) => Fail(s"'$a' is not a valid entity path step")

      // Entity | Entity.Attr | Entity/Attr
      case `s.s`((a, b)) => Entity(s"$a.$b")
      // A step with two or more dots is ambiguous: "A.B.c" is entity A.B with attribute c, or an
      // entity named "A.B.c".
      case `ss.s`((a, b)) => Entity(a) / Attribute(b) || Entity(s"$a.$b")
      case `ss/s`((a, b)) => Entity(a) / Attribute(b)

      // Entity/Assoc (target) | Entity/Assoc/...
      case `ss/ss`((a, b)) => Entity(a) / (Association(b) / ItemResolver.Target)
      case `ss/ss/*`((a, b, c)) => Entity(a) / (Association(b) / parseAttributeRemainder(c))
    }

  /**
   * Unlike attribute paths, this offers no expression-alias or bare-attribute readings.
   */
  private def parseEntityPath(path: String): Item =
    splitOnSlash(path) match {
      // single step: a step without a dot is no entity; Entity | Assoc (target)
      case s(a) => Fail(s"'$a' is not a valid entity path")
      // A single dotted step is an entity name, or an association used for its target.
      case ss(a) => Entity(a) || (Association(a) / ItemResolver.Target)

      // Entity/Attr
      case `ss/s`((a, b)) => Entity(a) / Attribute(b)

      // Entity/Assoc (target) | Assoc/Entity
      case `ss/ss`((a, b)) =>
        aliasOrEntity(a) / (Association(b) / ItemResolver.Target) ||
        Association(a) / Entity(b)

      // three or more steps: Entity/Assoc/... | Assoc/...
      case `ss/ss/*`((a, b, c)) =>
        // Also receives two undotted steps such as "x/y", with c empty; both readings then end in
        // a Fail from parseEntityRemainder.
        aliasOrEntity(a) / (Association(b) / parseEntityRemainder(c)) ||
        Association(a) / parseEntityRemainder(b +: c)
    }

  private def parseEntityRemainder(path: Seq[String]): Item =
    path match {
      case ss(a) => Entity(a)
      case `ss/ss`((a, b)) => Entity(a) / (Association(b) / ItemResolver.Target)
      case `ss/ss/*`((a, b, c)) => Entity(a) / (Association(b) / parseEntityRemainder(c))
      // no step left, or a last step without a dot, can't name an entity
      case _ => Fail(s"'${path.mkString("/")}' is not a valid entity path step")
    }

  private def aliasOrEntity(name: String) = EntityAlias(name) || Entity(name)

  private def aliasOrAttribute(name: String) = ExpressionAlias(name) || Attribute(name)

  /**
   * String.split drops trailing empty strings, so "a/b/" gives two steps, while "a//b" keeps an
   * empty middle step.
   */
  private def splitOnSlash(path: String): Seq[String] = path.split("/").toVector

  private def hasDot(step: String) = step.indexOf('.') >= 0

  /**
   * Any casing of Model.IdAttributeName is replaced by its exact spelling; other names pass
   * through unchanged.
   */
  private def idNormalize(name: String): String =
    if (Model.IdAttributeName.equalsIgnoreCase(name)) Model.IdAttributeName else name
}

protected object StateAST {

  object State {

    def lookup(context: Context): State = LookupContext(context)

    def lookupAndCreate(context: Context): State = LookupAndCreateContext(context)

    /**
     * Transitions shared by both starting states, searching the context's root tables (rts) and
     * subqueries (sqs).
     */
    protected trait BaseContext extends State {
      def context: Context

      override def attribute(a: String): State =
        // The first root table whose entity type has the attribute wins, then the first subquery
        // with a matching column label. A name in several tables resolves to the earliest in
        // context.rts.
        context.rts
          .find(_.entityType.attributeTypesByName contains a)
          .map(Table(_, isRoot = true) attribute a)
          .orElse {
            context.sqs
              .find(_.columnLabels.map(_._1) contains a)
              .map(SubqueryState(_) attribute a)
          }
          .getOrElse(FailState(
            s"Can't find attribute with name '$a' in ${context.describeTables}"))

      override def association(a: String): State = {
        val (reversed, name) = isReversed(a)
        // Only reversed System.owner and System.changedBy are delayed, keeping every root table as
        // a candidate with an empty trail, because the owner entity comes from the next step.
        if (isDelayed(reversed, name)) {
          DelayedAssociation(name, context.rts, Nil)
        } else {
          context.rts
            .find(_.entityType.associationTypesByName contains name)
            .map(Table(_, isRoot = true) association a)
            .getOrElse(FailState(
              s"Can't find association with name '$a' in ${context.describeTables}"))
        }
      }

      override def expressionByAlias(alias: String): State =
        context.aliasMap
          .get(alias)
          .map(AliasReferenceExpression)
          .getOrElse(FailState(
            s"Can't find alias with name '$alias' in ${context.describeAliases}"))

      override def tableByAlias(alias: String): State =
        // Root tables are searched before subqueries, so an alias used by both resolves to the
        // table.
        context.rts
          .find(_.alias contains alias)
          .map(Table(_, isRoot = true))
          .orElse(context.sqs.find(_.alias contains alias).map(SubqueryState))
          .getOrElse(FailState(
            s"Can't find table by alias '$alias' in ${context.describeTables}"))

      /**
       * Only unaliased tables match by name; an aliased table must be reached through its alias.
       */
      protected def findTableByName(name: String): Option[Table] =
        context.rts
          .filter(_.alias.isEmpty)
          .find(_.name == name)
          .map(Table(_, isRoot = true))
    }

    case class LookupContext(context: Context) extends BaseContext {
      override def tableByName(entityTypesByName: Map[String, ModelEntityType], name: String): State =
        findTableByName(name)
          .getOrElse(FailState(
            s"Can't find table by name '$name' in ${context.describeTables}"))
    }

    case class LookupAndCreateContext(context: Context) extends BaseContext {
      override def tableByName(entityTypesByName: Map[String, ModelEntityType], name: String): State =
        // The fallback builds a new root table with no path straight from the model's entity type.
        findTableByName(name)
          .orElse(entityTypesByName.get(name).map(et => Table(ResolvedTable(et), isRoot = true)))
          .getOrElse(FailState(
            s"Can't find entity by name '$name' in domain model"))
    }

    case class AliasReferenceExpression(alias: Alias) extends State

    /**
     * trail lists the states walked before this table, most recent first. isRoot marks a table
     * taken from or created in the context, while nextState builds tables reached over an
     * association with isRoot false.
     */
    case class Table(rt: ResolvedTable, trail: List[State] = Nil, isRoot: Boolean = false) extends State {

      override def attribute(a: String): State =
        rt.entityType.attributeTypesByName
          .get(a)
          .map(Attribute(_, this :: trail))
          .getOrElse(FailState(
            s"Can't find attribute with name '$a' in entity ${rt.name}"))

      override def association(a: String): State = {
        val (reversed, name) = isReversed(a)
        if (isDelayed(reversed, name)) {
          DelayedAssociation(name, List(rt), this :: trail)
        } else {
          rt.entityType.associationTypesByName
            .get(name)
            .map {
              // The reversal marker only takes effect on a self-referencing association not
              // already reversed; any other association is used as stored.
              case a if reversed && !a.isReversed && a.isSelfReference => a.reverse
              case a => a
            }
            .map(Association(_, this :: trail))
            .getOrElse(FailState(
              s"Can't find association with name '$a' in entity ${rt.name}"))
        }
      }
    }

    case class SubqueryState(sq: Subquery) extends State {
      /**
       * Only a label bound to a NamedExpression resolves; any other expression kind gives a
       * FailState.
       */
      override def attribute(a: String): State =
        sq.columnLabels
          .find { case (label, _) => label == a }
          .collect { case (_, expr: NamedExpression) => SubqueryColumn(expr) }
          .getOrElse(FailState(
            s"Can't find column with name '$a' in subquery ${sq.alias.get}"))
    }

    abstract class AbstractAssociation extends State {
      import ItemResolver._

      /**
       * A root head table starts a new path at itself. A non-root head reuses its resolvedPath's
       * origin and steps, or starts at itself without one. An empty trail, or a head that is not a
       * Table, goes to parserDefinitionError.
       */
      private def parentPathOf(trail: List[State]) = {
        val (originTable, associationTypes) = trail.headOption.collect {
          case Table(rt, _, true) => (rt, List())
          case Table(rt, _, false) =>
            rt.resolvedPath
              .map(ResolvedPath.unapply(_).get)
              .getOrElse((rt, List()))
        } getOrElse parserDefinitionError("Predecessor of parent must be a Table!")
        ResolvedPath(origin = originTable, path = associationTypes)
      }

      /**
       * After an association, the entity name is looked up in the whole model, not the context,
       * and tableStep decides whether it fits.
       */
      override def tableByName(entityTypesByName: Map[String, ModelEntityType], tableName: String): State =
        entityTypesByName
          .get(tableName)
          .fold[State](FailState(
            s"Entity with name '$tableName' does not exist in the domain model"))(tableStep)

      def tableStep(entity: ModelEntityType): State

      /**
        * Calculates the next state after an association. Checks if the association is valid of the next table in the query.
        */
      def nextState(forward: Model.ModelAssociationType,
                    destination: Model.ModelEntityType,
                    a: Model.ModelAssociationType,
                    child: Model.ModelEntityType,
                    trail: List[State]): State =
        // The step is allowed when either entity is a supertype of the other. The new non-root
        // table gets this association at the front of its trail, so a later association extends
        // this table's path.
        if (isRelated(destination, forward.child)) { // can be both a generalisation and specialisation
          val parentPath = parentPathOf(trail)
          val path =
            parentPath.copy(path = parentPath.path :+ ResolvedPath.Step(a, child))
          Table(ResolvedTable(child, path), Association(a, trail) :: trail)
        } else
          // The triple-quoted message is joined back into one line by replacing its newline with a
          // space.
          FailState(
            s"""Entity '${destination.name}' is not a generalization nor specialization of entity '${forward.child.name}'
               |while traversing association '${forward.name}' from '${forward.parent.name}'""".stripMargin
              .replace("\n", " "))

      def isRelated(entity1: ModelEntityType, entity2: ModelEntityType): Boolean =
        entity1.isSuperTypeOf(entity2) || entity2.isSuperTypeOf(entity1)
    }

    case class Association(a: Model.ModelAssociationType, trail: List[State]) extends AbstractAssociation {
      override def tableStep(child: Model.ModelEntityType): State =
        // Here the traversed association is also the forward one, and the named entity is both the
        // checked destination and the appended child.
        nextState(a, child, a, child, trail)
      override def target: State = AssociationTarget(this)
    }

    /**
     * Association whose sibling and parent table are not yet known at construction time
     */
    case class DelayedAssociation(name: String, rts: List[ResolvedTable], trail: List[State])
        extends AbstractAssociation {
      /**
       * The named entity is the owner side, so the association is looked up on it. The candidate
       * table is the first one related to that association's child, falling back to the first
       * candidate. The path step uses the reversed association, leading from that table to the
       * named entity.
       */
      override def tableStep(child: Model.ModelEntityType): State =
        child.associationTypesByName
          .get(name)
          .fold[State](FailState(
            s"Can't find association with name '$name' in entity ${child.name}")) { a =>
            val rt = rts.find(rt => isRelated(rt.entityType, a.child)).getOrElse(rts.head)
            // With an empty trail, the chosen table becomes a root head so parentPathOf can start
            // the path there.
            val trail_ = if (trail.isEmpty) List(Table(rt, isRoot = true)) else trail
            nextState(a, rt.entityType, a.reverse, child, trail_)
          }
      override def target: State =
        FailState(s"Reversed association '$name' used without subsequent owner entity")
    }

    case class Attribute(a: Model.ModelAttributeType, trail: List[State]) extends State

    case class SubqueryColumn(expr: NamedExpression) extends State

    case class AssociationTarget(association: Association) extends State
  }

  trait FailureState extends State {
    /**
     * Each transition here returns the failure itself, so the first error survives the remaining
     * steps of the fold.
     */
    override def target: State = this
    override def expressionByAlias(alias: String): State = this
    override def attribute(a: String): State = this
    override def association(a: String): State = this
    override def tableByName(entityTypesByName: Map[String, ModelEntityType], name: String): State = this
  }

  case object FailState extends ItemResolver.Failure with FailureState {}

  case class FailState(reason: String) extends ItemResolver.FailWithReason with FailureState

  trait State extends ItemResolver.ItemFoldable[State] {
    import ItemResolver._
    import PathParser._

    /**
     * Maps the resolver's failures onto states: bare Fail becomes the reason-less FailState, and
     * Fail(msg) keeps its message.
     */
    override def fail(f: Failure): State =
      f match {
        case Fail => FailState
        case Fail(msg) => FailState(msg)
        case a => parserDefinitionError(s"Unexpected failure type: $a")
      }
    /**
     * Transitions a state does not support go to parserDefinitionError; each state overrides only
     * the steps valid from it.
     */
    def target: State = throwNotImplemented
    def expressionByAlias(alias: String): State = throwNotImplemented
    def tableByAlias(alias: String): State = throwNotImplemented
    def tableByName(entityTypesByName: Map[String, ModelEntityType], name: String): State = throwNotImplemented
    def attribute(a: String): State = throwNotImplemented
    def association(a: String): State = throwNotImplemented

    def isReversed(a: String): (Boolean, String) =
      if (a.startsWith("@")) {
        (true, a.tail)
      } else if (a.endsWith(reversed)) {
        (true, a.substring(0, a.length - reversed.length))
      } else {
        (false, a)
      }

    /**
     * Example: (true, "System.owner") is delayed; (false, "System.owner") and any other reversed
     * name are not.
     */
    def isDelayed(reversed: Boolean, name: String): Boolean =
      reversed && ((name == "System.owner") || (name == "System.changedBy"))

    private def throwNotImplemented[A]: A =
      parserDefinitionError("Unexpected call to not implemented function")
  }

}

/**
 * Built by parseAttribute's lambda; resolution runs only when resolve is called.
 */
trait AttributePath {
  def resolve(entityTypesByName: Map[String, ModelEntityType], context: Context): NamedExpression
}

/**
 * Built by parseEntity's lambda; resolution runs only when resolve is called.
 */
trait EntityPath {
  def resolve(entityTypesByName: Map[String, ModelEntityType], context: Context): ResolvedTable
}
