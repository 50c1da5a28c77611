// Stand-in for the host runtime's MxRuntime; only the members the project calls are here
// (getMainComponent.core.getMetaObjects and getMetaAssociations). It reads its meta model from a text file.
package com.dravivo.basis.component

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util
import java.util.UUID

import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation
import com.dravivo.systemwideinterfaces.core.meta._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/**
 * Reads a model text line by line into private meta objects, primitives, indexes, accesses and
 * associations; each attribute, index, unique or access line is attached to the last entity read.
 * Names of other entities and attributes (super types, association ends, index and unique members)
 * are queued and resolved only after every line is read, so a name may be used before its
 * declaration, and an unknown one fails with the line number where it was used. Afterwards every
 * entity holds all associations, and getMetaAssociationParent picks those whose parent is the
 * entity, else asks the super type.
 */
class MxRuntime(mainComponent: MxRuntime.Component) {
  def getMainComponent: MxRuntime.Component = mainComponent
}

/**
 * Reads a meta model file. One declaration per line; blank lines and lines starting with '#' are skipped;
 * the attribute, index, unique and access lines belong to the entity line above them:
 * {{{
 * entity <Module.Name> [extends <Module.Name>] [nonpersistable]
 * attribute <name> <type> [length=<n>] [values=<v1>,<v2>,...] [default=<rest of the line>]
 * index <attribute>[:asc|:desc] ...
 * unique <attribute>
 * access <role>,<role>... [create] [delete] [read=<member>,...] [write=<member>,...] [xpath=<rest of the line>]
 * association <Module.Name> reference|referenceset <parent entity> <child entity> [owner=both]
 * }}}
 * <type> is a PrimitiveType name. Ids are made from the names, so a file always gives the same ids.
 * Accesses of one entity with the same xpath text share their constraint (getIdsOfSameXPathConstraints).
 */
object MxRuntime {
  class Component(val core: Core)

  class Core(metaObjects: List[IMetaObject], metaAssociations: List[IMetaAssociation]) {
    def getMetaObjects: util.Collection[IMetaObject] = metaObjects.asJava
    def getMetaAssociations: util.Collection[IMetaAssociation] = metaAssociations.asJava
  }

  def load(file: Path): MxRuntime = parse(Files.readString(file, UTF_8))

  def parse(text: String): MxRuntime = {
    val objects = ListBuffer.empty[MetaObject]
    val associations = ListBuffer.empty[MetaAssociation]
    val resolve = ListBuffer.empty[() => Unit] // run once every entity is known

    def objectNamed(name: String) = objects.find(_.getName == name)
      .getOrElse(throw new NoSuchElementException(s"unknown entity $name"))

    for ((raw, lineNo) <- text.linesIterator.zipWithIndex; line = raw.trim; if line.nonEmpty && !line.startsWith("#")) {
      def fail(msg: String) = throw new IllegalArgumentException(s"model file line ${lineNo + 1}: $msg")
      def current = objects.lastOption.getOrElse(fail("no entity above this line"))
      val (head, rest) = Seq(" default=", " xpath=").map(k => k -> line.indexOf(k)).filter(_._2 > 0).minByOption(_._2) match {
        case Some((k, i)) => (line.substring(0, i), Some(line.substring(i + k.length)))
        case None => (line, None)
      }
      val words = head.split("\\s+").toList
      def option(key: String) = words.collectFirst { case w if w.startsWith(s"$key=") => w.drop(key.length + 1) }
      def list(key: String) = option(key).toList.flatMap(_.split(",")).filter(_.nonEmpty)
      def flag(word: String) = words.tail.contains(word)
      def resolveLater(f: => Unit) = resolve += (() => try f catch { case e: NoSuchElementException => fail(e.getMessage) })

      words match {
        case "entity" :: name :: _ =>
          val o = new MetaObject(name, !flag("nonpersistable"))
          words.sliding(2).collectFirst { case "extends" :: s :: Nil => s }
            .foreach(s => resolveLater(o.superObject = objectNamed(s)))
          objects += o
        case "attribute" :: name :: tpe :: _ =>
          val o = current
          val t = PrimitiveType.values.find(_.toString == tpe).getOrElse(fail(s"unknown type $tpe"))
          o.primitives += new MetaPrimitive(o, name, t, option("length").map(_.toInt).getOrElse(0),
            rest.orNull, list("values"))
        case "index" :: members =>
          val o = current
          val index = new MetaObjectIndex(s"${o.getName}#index${o.indices.size}")
          o.indices += index
          resolveLater(index.attributes ++= members.map { m =>
            val nameAndOrder = m.split(":")
            o.primitive(nameAndOrder(0)) -> !nameAndOrder.contains("desc")
          })
        case "unique" :: name :: Nil =>
          val o = current
          resolveLater(o.validations += new UniqueValidation(o.primitive(name)))
        case "access" :: roles :: _ =>
          val o = current
          o.accesses += new MetaObjectAccess(o, s"${o.getName}#access${o.accesses.size}", roles.split(",").toList,
            flag("create"), flag("delete"), list("read"), list("write"), rest.orNull)
        case "association" :: name :: tpe :: parent :: child :: _ =>
          val t = Map("reference" -> AssociationType.REFERENCE, "referenceset" -> AssociationType.REFERENCESET)
            .getOrElse(tpe, fail(s"unknown association type $tpe"))
          val owner = if (option("owner").contains("both")) AssociationOwner.BOTH else AssociationOwner.DEFAULT
          val a = new MetaAssociation(name, t, owner)
          resolveLater { a.parent = objectNamed(parent); a.child = objectNamed(child) }
          associations += a
        case _ => fail(s"cannot read '$line'")
      }
    }
    resolve.foreach(_())
    objects.foreach(_.associations = associations.toList)
    new MxRuntime(new Component(new Core(objects.toList, associations.toList)))
  }

  private def guid(name: String) = UUID.nameUUIDFromBytes(name.getBytes(UTF_8))

  private class MetaObject(val getName: String, val isPersistable: Boolean) extends IMetaObject {
    var superObject: MetaObject = _
    var associations: List[IMetaAssociation] = Nil
    val primitives = ListBuffer.empty[IMetaPrimitive]
    val indices = ListBuffer.empty[IMetaObjectIndex]
    val validations = ListBuffer.empty[IMetaDataValidation]
    val accesses = ListBuffer.empty[IMetaObjectAccess]

    def primitive(name: String): IMetaPrimitive =
      Option(getMetaPrimitive(name)).getOrElse(throw new NoSuchElementException(s"$getName has no attribute $name"))

    def getModelGUID = guid(getName)
    def getSuperObject = superObject
    def getNonVirtualDeclaredMetaPrimitives = primitives.asJava
    def getIndices = indices.asJava
    def getDataValidations: util.Collection[IMetaDataValidation] =
      (validations ++ Option(superObject).toList.flatMap(_.getDataValidations.asScala)).asJava
    def getMetaObjectAccesses = accesses.asJava
    def getMetaPrimitive(name: String): IMetaPrimitive = getNonVirtualDeclaredMetaPrimitives.asScala.find(_.getName == name)
      .orElse(Option(superObject).map(_.getMetaPrimitive(name))).orNull
    def getMetaAssociationParent(name: String): IMetaAssociation = associations.find(a => a.getName == name && a.getParent == this)
      .orElse(Option(superObject).map(_.getMetaAssociationParent(name))).orNull
  }

  private class MetaPrimitive(val getParent: IMetaObject, val getName: String, val getType: PrimitiveType,
                              val getLength: Int, val getDefaultValue: String, enumValues: List[String])
    extends IMetaPrimitive {
    def getModelGUID = guid(s"${getParent.getName}.$getName")
    def getEnumValues: util.Collection[IMetaEnumValue] = enumValues.map(v => new IMetaEnumValue {
      def getIdentifier = v
    }: IMetaEnumValue).asJava
  }

  private class MetaObjectIndex(name: String) extends IMetaObjectIndex {
    val attributes = ListBuffer.empty[(IMetaPrimitive, Boolean)]
    def getModelGUID = guid(name)
    def getAttributes = attributes.map(_._1).asJava
    def isAttributeAscending(attribute: IMetaPrimitive) = attributes.exists(a => a._1 == attribute && a._2)
  }

  private class MetaObjectAccess(parent: MetaObject, name: String, roles: List[String], val isAllowCreate: Boolean,
                                 val isAllowDelete: Boolean, read: List[String], write: List[String],
                                 val getXpathConstraint: String) extends IMetaObjectAccess {
    def getId = guid(name)
    def getIdsOfSameXPathConstraints: util.Set[UUID] = parent.getMetaObjectAccesses.asScala
      .filter(a => a != this && getXpathConstraint != null && a.getXpathConstraint == getXpathConstraint)
      .map(_.getId).toSet.asJava
    def getAllowedUserRoles = roles.asJava
    def getReadAccessMembers = read.toSet.asJava
    def getWriteAccessMembers = write.toSet.asJava
  }

  private class MetaAssociation(val getName: String, val getType: AssociationType, val getOwner: AssociationOwner)
    extends IMetaAssociation {
    var parent, child: IMetaObject = _
    def getModelGUID = guid(getName)
    def getParent = parent
    def getChild = child
  }
}
