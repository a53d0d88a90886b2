package kiv.kivstate

import kiv.lemmabase.{Lemmabase, Lemmainfo0, RecDef, Speclemmabase, SpeclemmabaseList}
import kiv.project.{Devunit, Unitname}
import kiv.proof.{Goalinfo, Seq, Tree, Treepath, Treewininfo}
import kiv.util.Basicfuns.fail
import kiv.util.Primitive

/**
 * The open units of the state and the parts of the current one: its unit info, system info,
 * theorem base and current goal.
 */
trait DevinfoFctDevinfo {
  self : Devinfo =>

  def devinfocurrentunitp : Boolean = currentUnit.isDefined

  /** The name of the current unit; fails when there is none. */
  def devinfocurrentunit : Unitname = currentUnit.getOrElse(fail)

  def devinfounitname : Unitname = devinfocurrentunit

  def unit_loadedp(unit_name : Unitname) : Boolean = devinfounits.exists(_.unitinfoname == unit_name)

  /** The unit info of an open unit; fails when the unit is not open. */
  def find_unitinfo(unit_name : Unitname) : Unitinfo =
    devinfounits.find(_.unitinfoname == unit_name).getOrElse(fail)

  def get_unitinfo : Unitinfo = find_unitinfo(devinfocurrentunit)

  def devinfounitinfo : Unitinfo = get_unitinfo

  /** Stores the unit info of an open unit, or adds it as the last open unit. */
  def put_unitinfo(unit_info : Unitinfo) : Devinfo =
    copy(devinfounits = DevinfoFct.put_unitinfo_h(unit_info.unitinfoname, unit_info, devinfounits))

  def devinfosysinfo : Systeminfo = get_unitinfo.unitinfosysinfo

  def set_devinfosysinfo(sysinfo : Systeminfo) : Devinfo = put_unitinfo(get_unitinfo.copy(unitinfosysinfo = sysinfo))

  def devinfobase : Lemmabase = get_unitinfo.unitinfobase

  def set_devinfobase(base : Lemmabase) : Devinfo = put_unitinfo(get_unitinfo.copy(unitinfobase = base))

  def devinfospecbases : List[Speclemmabase] = devinfosysinfo.sysdatas.speclemmabases

  def devinforecdefs : List[RecDef] = get_unitinfo.unitinforecdefs

  /** The development graph entry of the current unit. */
  def devinfounit : Devunit = {
    val unit_name = devinfocurrentunit
    if (unit_name.modulenamep) Primitive.find((du : Devunit) => du.modname == unit_name.name, devinfodvg.devmodlist)
    else Primitive.find((du : Devunit) => du.specname == unit_name.name, devinfodvg.devspeclist)
  }

  /****** the current proof *******/

  def devinfoctree : Tree = get_unitinfo.unitinfoctree

  /** The sequent of the current goal. */
  def devinfoseq : Seq = devinfoctree.prem(devinfosysinfo.currentgoal)

  /** The goal info of the current goal. */
  def devinfogoalinfo : Goalinfo = get_unitinfo.unitinfoseqinfo(devinfosysinfo.currentgoal - 1)

  /** The path from the root of the proof tree to the current goal. */
  def devinfoctreepath : Treepath = devinfogoalinfo.goaltreepath

  def get_treewininfo(id : Int) : Option[Treewininfo] = devinfosysinfo.get_treewininfo_sysinfo(id)

  /** The variables of the current unit's specification (for a module: of its export). */
  def varsOfCurrentUnit : List[kiv.expr.Xov] =
    if (!devinfocurrentunitp) Nil
    else if (devinfocurrentunit.modulenamep) devinfodvg.get_module_dvg(devinfocurrentunit.name).modulespec.specvars
    else devinfosysinfo.sysdatas.dataspec.specvars

  /** The theorems of the current unit and of the used specifications that have all the flags. */
  def get_all_lemmas_devinfo_flags(flags : List[String]) : List[Lemmainfo0] =
    devinfobase.featurelinfos_from_base(flags, true) :::
      SpeclemmabaseList(devinfospecbases).get_all_linfos_features(flags, true)

  /** Queues commands, run after the current one. */
  def add_currentdevcommands(coms : List[kiv.communication.CosiCommand]) : Devinfo =
    copy(devinfocommands = devinfocommands ::: coms)

  /****** short forms for the tools *******/

  def rdvg = devinfodvg
  def rbas : Lemmabase = devinfobase
  def rspb : List[Speclemmabase] = devinfospecbases
  def rsys : Systeminfo = devinfosysinfo
  def rtre : Tree = devinfoctree
  def rgis : List[Goalinfo] = get_unitinfo.unitinfoseqinfo
}
