package kiv.proof

import kiv.lemmabase.Lemmagoal
import kiv.util.KivType

import scala.collection.mutable

/**
 * What is stored beside a proof tree: the goal infos of its premises (in premise order) and the
 * extras that the proof uses as a whole, such as local simplifier rules.
 */
case class Proofinfo(proofgoalinfos : List[Goalinfo], proofextras : List[Proofextra]) extends KivType {

  /** The sequents of the specification lemmas that close goals of the proof. */
  def speclemmas_of_proofinfo : List[Seq] = ProofinfoFct.speclemmas_of_goalinfos(proofgoalinfos)

  /** The sequents of the concrete simplifier rules that the proof used. */
  def simpseqs_of_proofinfo : List[Seq] = ProofinfoFct.simpseqs_of_proofextras(proofextras)

  def used_seq_properties_of_proofinfo : (List[Seq], List[Seq]) =
    (speclemmas_of_proofinfo, simpseqs_of_proofinfo)

  /** Every property the proof used, the specification lemmas first, then the simplifier rules. */
  def used_properties_proofinfo_flat : List[Lemmagoal] =
    (ProofinfoFct.speclemmagoals_of_goalinfos(proofgoalinfos) ::
       ProofinfoFct.used_csimpstuff_proofextras_complex(proofextras)).flatten.distinct

  /** Renames the lemmas of the theorem base that close goals of the proof. */
  def rename_lemmas(renaming : mutable.HashMap[String, String]) : Proofinfo = {
    def ren(name : String) : String = renaming.getOrElse(name, name)
    val ginfos = proofgoalinfos.map(ginfo => ginfo.goaltypeinfo match {
      case Lemmagoaltypeinfo(n) => ginfo.setGoaltypeinfo(Lemmagoaltypeinfo(ren(n)))
      case Localsimptypeinfo(n) => ginfo.setGoaltypeinfo(Localsimptypeinfo(ren(n)))
      case Localsimptypeinfowithfeature(n, f) => ginfo.setGoaltypeinfo(Localsimptypeinfowithfeature(ren(n), f))
      case Localforwardtypeinfo(n) => ginfo.setGoaltypeinfo(Localforwardtypeinfo(ren(n)))
      case Localelimtypeinfo(n) => ginfo.setGoaltypeinfo(Localelimtypeinfo(ren(n)))
      case Localgentypeinfo(n, gen) => ginfo.setGoaltypeinfo(Localgentypeinfo(ren(n), gen))
      case Locallessprdtypeinfo(n, prd) => ginfo.setGoaltypeinfo(Locallessprdtypeinfo(ren(n), prd))
      case Localdeclarationtypeinfo(n, pre, decl) => ginfo.setGoaltypeinfo(Localdeclarationtypeinfo(ren(n), pre, decl))
      case _ => ginfo
    })
    copy(proofgoalinfos = ginfos)
  }
}
