package kiv.lemmabase

import scala.collection.mutable.HashMap

import kiv.proof.Seq
import kiv.spec.{Spec, SwaiRecDef}
import kiv.lemmabase.SpeclemmabaseList._

object Speclemmabasefct {

  /**
   * The lemmas of the bases by their sequents, each with its lemma info and the names of its
   * specification, its instance and itself.
   */
  def Speclemmabase_To_ht(spec_bases : List[Speclemmabase]) : HashMap[Seq, (Lemmainfo0, List[String])] = {
    val ht = new HashMap[Seq, (Lemmainfo0, List[String])]
    for (spbase <- spec_bases; instbase <- spbase.speclbbases; linfo <- instbase.instlbbase.theseqlemmas)
      ht.getOrElseUpdate(linfo.thelemma, (linfo, List(spbase.speclbname, instbase.instlbname, linfo.lemmaname)))
    ht
  }

  /** The recursive definition, with its axioms named by the lemmas of the base that state them. */
  def swairecdef_to_recdef(srd : SwaiRecDef, base : Lemmabase) : RecDef = {
    val seqlemmas = base.theseqlemmas
    val deflemmas = srd.axioms.flatMap(ax => seqlemmas.find(_.thelemma == ax).map(_.lemmaname))
    RecDef(srd.defop, srd.rank, srd.recposses, deflemmas, srd.calls, srd.reccalls, srd.calledops, srd.optresiduum)
  }

  /**
   * The theorem base of the specification as an instance base (named ""), with the signatures and
   * recursive definitions of the parts that the specification splits into and its data sort
   * definitions. The split sees the data sort definitions of the bases below whose constructors
   * the specification has; a sort it sees instantiated has its generated clause instead.
   */
  def augment_base_to_instbase(specname : String, base : Lemmabase, speclemmabases : List[Speclemmabase],
                               topspec : Spec) : Instlemmabase = {
    val ops = topspec.specsignature.oplist
    val seenbases = speclemmabases.mapIBases(ib => ib.copy(instlbdatasortdefsbag = ib.instlbdatasortdefsbag.map(
      _.filter(_.constructordeflist.flatMap(_.constructoroplist).forall(ops.contains)))))
    val swais = topspec.splitspec(specname, base, seenbases, true)
    Instlemmabase("", base, swais.map(_.swai_topsig), swais.map(_.swai_axsig),
                  swais.flatMap(_.swai_recdefs).map(swairecdef_to_recdef(_, base)),
                  Some(topspec.datasortdeflist), None)
  }
}
