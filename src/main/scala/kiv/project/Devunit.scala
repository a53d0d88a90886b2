package kiv.project

import kiv.module.Module
import kiv.printer.Prettyprint
import kiv.prog.Anydeclaration
import kiv.spec.Spec
import kiv.util.{KivType, MoreStringFct, Typeerror}

/**
 * A unit of the development graph: a specification (Devspec) or a module (Devmod), with its
 * status and the library it comes from ("" for a unit of the project itself). Each kind answers
 * only its own accessors; the others throw.
 */
sealed abstract class Devunit extends KivType {
  def unitname : Unitname
  def unitstatus : UnitStatus
  /** the library (project) the unit comes from, "" if it is the project's own */
  def libname : String
  def libp : Boolean = libname != ""
  /** the names of the specifications the unit uses directly */
  def unit_get_used_units : List[String]

  def specname : String = throw Typeerror(List(simpleClassName + ".specname undefined"))
  def specusing : List[String] = throw Typeerror(List(simpleClassName + ".specusing undefined"))
  def specstatus : UnitStatus = throw Typeerror(List(simpleClassName + ".specstatus undefined"))
  def specspec : Option[Spec] = throw Typeerror(List(simpleClassName + ".specspec undefined"))

  def modname : String = throw Typeerror(List(simpleClassName + ".modname undefined"))
  def modexport : String = throw Typeerror(List(simpleClassName + ".modexport undefined"))
  def modimport : String = throw Typeerror(List(simpleClassName + ".modimport undefined"))
  def modstatus : UnitStatus = throw Typeerror(List(simpleClassName + ".modstatus undefined"))
  def modmodule : Option[Module] = throw Typeerror(List(simpleClassName + ".modmodule undefined"))

  /** the procedure declarations of the installed unit */
  def specdecls : List[Anydeclaration]

  def set_unitstatus(status : UnitStatus) : Devunit

  /** (name, data specification?, library?, lines, axioms, operations, sorts) of a specification */
  def spec_statistic : (String, Boolean, Boolean, Int, Int, Int, Int) =
    throw Typeerror(List(simpleClassName + ".spec_statistic undefined"))
  /** (name, lines, axioms, procedures) of a module */
  def mod_statistic : (String, Int, Int, Int) = throw Typeerror(List(simpleClassName + ".mod_statistic undefined"))
}

/** A specification of the development graph; specspec is None while it is only created. */
case class Devspec(override val specname : String,
                   override val specusing : List[String],
                   override val specstatus : UnitStatus,
                   override val specspec : Option[Spec],
                   libname : String) extends Devunit with SpecsDevspec {
  def unitname : Unitname = Specname(specname)
  def unitstatus : UnitStatus = specstatus
  def unit_get_used_units : List[String] = specusing
  def specdecls : List[Anydeclaration] = specspec.map(_.specdecls).getOrElse(Nil)
  def set_unitstatus(status : UnitStatus) : Devunit = copy(specstatus = status)

  override def spec_statistic : (String, Boolean, Boolean, Int, Int, Int, Int) = {
    val spec = specspec.getOrElse(throw Typeerror(List("Specification " + specname + " is not installed")))
    (specname, spec.basicdataspecp || spec.gendataspecp, libp, spec.top_spec_lines,
     spec.top_namedaxioms.length, spec.top_ops.length, spec.top_sorts.length)
  }
}

/**
 * A module of the development graph: it implements its export specification over its import
 * specification; modmodule is None while it is only created.
 */
case class Devmod(override val modname : String,
                  override val modexport : String,
                  override val modimport : String,
                  override val modstatus : UnitStatus,
                  override val modmodule : Option[Module],
                  libname : String) extends Devunit {
  def unitname : Unitname = Modulename(modname)
  def unitstatus : UnitStatus = modstatus
  def unit_get_used_units : List[String] = List(modexport, modimport).distinct
  def specdecls : List[Anydeclaration] = modmodule.map(_.implemspec.specdecls).getOrElse(Nil)
  def set_unitstatus(status : UnitStatus) : Devunit = copy(modstatus = status)

  override def mod_statistic : (String, Int, Int, Int) = {
    val module = modmodule.getOrElse(throw Typeerror(List("Module " + modname + " is not installed")))
    val implem = module.implemspec
    (modname, MoreStringFct.number_of_lines(Prettyprint.lformat("~A", module)),
     implem.top_namedaxioms.length, implem.top_decls.length)
  }
}
