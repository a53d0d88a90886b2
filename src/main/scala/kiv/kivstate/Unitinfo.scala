package kiv.kivstate

import kiv.lemmabase.{Lemmabase, RecDef}
import kiv.project.Unitname
import kiv.proof.{Goalinfo, Tree, Treeinfo}
import kiv.rule.UpdateUnitinfo
import kiv.signature.Currentsig
import kiv.util.KivType

/**
 * A unit that is open: its name, system state, theorem base, proof tree with the infos of its
 * goals, signature and the recursive definitions of its specification.
 */
case class Unitinfo(unitinfoname : Unitname,
                    unitinfosysinfo : Systeminfo,
                    unitinfobase : Lemmabase,
                    unitinfotreeinfo : Treeinfo,
                    unitinfocursig : Currentsig,
                    unitinforecdefs : List[RecDef])
  extends KivType with UpdateUnitinfo {

  def unitinfoctree : Tree = unitinfotreeinfo.treeinfotree

  def unitinfoseqinfo : List[Goalinfo] = unitinfotreeinfo.treeinfoinfos
}
