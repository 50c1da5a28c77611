/*
 * Builds small models from text with MxRuntime.parse, runs them through ModelConverter.convert and
 * checks the converted entities. The cases cover attribute data types and defaults, date defaults
 * and their parse errors, association cardinality and ownership on both ends, and access rules
 * that share an xpath constraint. They also cover inheritance, persistability, unique constraints
 * and indexes. dataTypes narrows a converted model to the declared attributes of M.E as a map from
 * name to data type.
 */
package com.dravivo.datastorage.model

import java.time.Instant
import java.util.Date

import com.dravivo.basis.component.MxRuntime
import com.dravivo.datastorage.model.Association._
import com.dravivo.datastorage.model.{MemberDataType => T}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The converter's rules, on models read by the stand-in runtime. */
class ModelConverterTest {
  private def convert(modelFile: String): Model = {
    val core = MxRuntime.parse(modelFile.stripMargin).getMainComponent.core
    ModelConverter.convert(core.getMetaObjects, core.getMetaAssociations)
  }

  private def dataTypes(modelFile: String) =
    convert(modelFile)("M.E").declaredAttributeTypes.map(a => a.name -> a.dataType).toMap

  @Test def attributeTypesAndDefaults(): Unit = {
    val types = dataTypes(
      """entity M.E
        |  attribute I Integer default=42
        |  attribute L Long
        |  attribute B Boolean default=true
        |  attribute C Currency default=2.5
        |  attribute F Float
        |  attribute D Decimal default=1.25
        |  attribute A AutoNumber
        |  attribute N AutoNumber default=7
        |  attribute S String length=20 default=x y
        |  attribute U String length=0
        |  attribute H HashString length=-1 default=
        |  attribute En Enum values=A,B default=B
        |  attribute Bin Binary""")
    // Worked cases: Currency maps to Float with 2.5, a Decimal default is a java BigDecimal
    // without an Option, and AutoNumber takes its default bare as 7. A String of length 0 or -1
    // gets no length, and default= with nothing after it gives no default. Every entity gains a
    // Long ID that it never declares.
    assertEquals(Map[String, T]("ID" -> T.Long(), "I" -> T.Integer(Some(42)), "L" -> T.Long(),
      "B" -> T.Boolean(Some(true)), "C" -> T.Float(Some(2.5)), "F" -> T.Float(), "D" -> T.Decimal(new java.math.BigDecimal("1.25")),
      "A" -> T.Autonumber(), "N" -> T.Autonumber(7), "S" -> T.String(Some(20), Some("x y")), "U" -> T.String(None, None),
      "H" -> T.String(None, None), "En" -> T.Enum(Seq("A", "B"), Some("B")), "Bin" -> T.Binary), types)
  }

  @Test def dateDefaults(): Unit = {
    val types = dataTypes(
      """entity M.E
        |  attribute D DateTime default=2021-03-04
        |  attribute M DateTime default=2021-03-04 05:06
        |  attribute S DateTime default=2021-03-04 05:06:07
        |  attribute T DateTime default=[%BeginOfCurrentDay%]""")
    // DateTime defaults with no zone are read as UTC, and a missing time part means midnight; a
    // token default such as [%BeginOfCurrentDay%] gives no fixed default.
    def utc(instant: String) = T.DateTime(Some(Date.from(Instant.parse(instant))))
    assertEquals(List(utc("2021-03-04T00:00:00Z"), utc("2021-03-04T05:06:00Z"), utc("2021-03-04T05:06:07Z"), T.DateTime()),
      List("D", "M", "S", "T").map(types))
    // A day-first dotted date and a date without leading zeros both fail, with a message that
    // names the entity and the attribute.
    for (wrong <- List("04.03.2021", "2021-3-4")) {
      val e = assertThrows(classOf[DravivoRuntimeException],
        () => dataTypes(s"entity M.E\n attribute Since DateTime default=$wrong"))
      assertEquals(s"Failed to parse date default value '$wrong' for attribute M.E.Since", e.getMessage)
    }
  }

  @Test def associationOwnerAndCardinality(): Unit = {
    val model = convert(
      """entity M.A
        |entity M.B
        |entity System.User
        |association M.Ref reference M.A M.B
        |association M.RefBoth reference M.A M.B owner=both
        |association M.Set referenceset M.A M.B owner=both
        |association System.owner reference M.A System.User""")
    val (a, b) = (model("M.A"), model("M.B"))
    def cardinality(name: String) = a.declaredAssociationTypesByName(name).definedCardinality
    // A reference is one-to-many and a reference set is many-to-many, each through a join table
    // named after the association, while owner=both turns a reference into one-to-one.
    // System.owner is the exception and is stored on the right side instead.
    assertEquals(List(OneToMany(JoinTable("M.Ref")), OneToOne(JoinTable("M.RefBoth")), ManyToMany(JoinTable("M.Set")),
      OneToMany(RightSide())), List("M.Ref", "M.RefBoth", "M.Set", "System.owner").map(cardinality))
    val ref = a.declaredAssociationTypesByName("M.Ref")
    // The parent M.A is both the owner and the right side, and the child M.B is the left side.
    assertEquals(List(b, a, a), List(ref.definedLeft, ref.definedRight, ref.owner))
    // With the default owner only the parent owns an association, and owner=both lets the child
    // own it too. System.User, which is only the target of System.owner, gets no association
    // types.
    assertEquals(Set("M.Ref", "M.RefBoth", "M.Set", "System.owner"), a.declaredOwnedAssociationTypes.map(_.name).toSet)
    assertEquals(Set("M.Ref", "M.RefBoth", "M.Set"), b.declaredAssociationTypesByName.keySet)
    assertEquals(Set("M.RefBoth", "M.Set"), b.declaredOwnedAssociationTypes.map(_.name).toSet)
    assertEquals(Nil, model("System.User").declaredAssociationTypes)
  }

  @Test def accessRulesShareTheConstraintOfTheSameXPath(): Unit = {
    val e = convert(
      """entity M.E
        |  attribute Name String
        |  attribute Secret String
        |  access R1 read=Name xpath=[Name = '[%CurrentUser%]']
        |  access R2 create delete read=Name,Secret write=Secret,M.Link xpath=[Name = '[%CurrentUser%]']
        |  access R3 xpath=[Name = 'y']
        |  access R4,R5 xpath=
        |entity M.F
        |association M.Link reference M.E M.F""")("M.E")
    val rules = e.accessRules
    // R1 and R2 have the same xpath text, an empty xpath= gives None, and R4,R5 is one rule with
    // two roles.
    assertEquals(List(Some("[Name = '[%CurrentUser%]']"), Some("[Name = '[%CurrentUser%]']"), Some("[Name = 'y']"), None),
      rules.map(_.constraintText))
    assertEquals(List(Set("R1"), Set("R2"), Set("R3"), Set("R4", "R5")), rules.map(_.userRoles))
    def names(ids: Set[java.util.UUID]) = e.members.filter(m => ids(m.id)).map(_.name).toSet
    val r2 = rules(1)
    assertEquals(List(true, true, false), List(r2.createAllowed, r2.deleteAllowed, rules.head.createAllowed))
    // Read and write members are written by name in the file but come out as member ids and are
    // mapped back to names here; M.Link shows that an association can be a write member.
    assertEquals(List(Set("Name", "Secret"), Set("Secret", "M.Link")),
      List(names(r2.readAllowedMembers), names(r2.writeAllowedMembers)))
  }

  @Test def entityWithAndWithoutSuperType(): Unit = {
    val model = convert(
      """entity M.Base
        |  attribute submetaobjectname String length=255
        |  attribute Code String length=10
        |  unique Code
        |entity M.Sub extends M.Base nonpersistable
        |  attribute Extra Integer
        |  index Code Extra:desc""")
    val (base, sub) = (model("M.Base"), model("M.Sub"))
    // The sub entity finds the base's submetaobjectname attribute through inheritance, but the
    // unique constraint stays with the base only. Index directions come from a :desc suffix and
    // are ascending otherwise.
    assertEquals(List(None, Some(base)), List(base.superType, sub.superType))
    assertEquals(List(true, false), List(base.isPersistable, sub.isPersistable))
    assertEquals(List("ID", "submetaobjectname", "Code"), base.declaredAttributeTypes.map(_.name))
    assertEquals(List("submetaobjectname"), sub.subMetaObjectNameAttribute.map(_.name).toList)
    assertEquals(List(List("Code"), Nil), List(base, sub).map(_.uniqueConstraints.map(_.member.name)))
    assertEquals(List("Code" -> Index.Ascending, "Extra" -> Index.Descending),
      sub.indexes.flatMap(_.members).map(m => m.member.name -> m.direction))
  }
}
