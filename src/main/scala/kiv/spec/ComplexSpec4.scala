/*
 * Holds an immutable complex specification: its imported specs, signatures, generators, axioms,
 * theorems, declarations and label assertions. The methods derive views from these fields, such as
 * the used-spec lists and the pool of candidate contracts, and return changed copies rather than
 * mutating. Renaming also rewrites the label assertions, and contract lookup gathers several
 * theorem lists before handing off to a shared search.
 */
package kiv.spec

import kiv.parser.Location
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.util.Typeerror
import kiv.expr.{Op, Xov}
import kiv.parser.Machine
import kiv.prog.{Anydeclaration, SpecAssertions}

/**
 * In extintusedspeclist, entries flagged true are used directly, while entries flagged false are
 * expanded by extusedspeclist.
 */
case class ComplexSpec4(override val specname: String,
                        override val parameterspeclist: List[Spec],
                        override val availablesubmachines_direct: List[Machine], //direct imported machines
                        override val extintusedspeclist: List[(Spec, Boolean)],
                        override val datasortdeflist: List[Datasortdef],
                        override val varcommentlist: List[(Xov, String)], //comments on variables, info only
                        override val sizefctcommentlist: List[(Op, String)], //comments on sizefcts, info only
                        override val lessprdcommentlist: List[(Op, String)], //comments on lessfcts,info only
                        override val csignature: Csignature,
                        override val cgenlist: List[Cgen],
                        override val axiomlist: List[Theorem],
                        override val theoremlist: List[Theorem],
                        override val rawdecllist: List[Anydeclaration],
                        override val decllist: List[Anydeclaration],
                        override val annotations: List[LabelAssertions2],
                        override val labassertions: List[LabelRangedAssertions0],
                        override val speccomment: String,
                        override val genaxiomlist: List[Theorem],
                        override val freeaxiomlist: List[Theorem],
                        override val specparamsignature: Signature,
                        override val specparamaxioms: List[Seq],
                        override val specparamdecls: List[Anydeclaration],
                        override val specsignature: Signature,
                        override val specgens: List[Gen],
                        override val specaxioms: List[Seq],
                        override val specdecls: List[Anydeclaration],
                        override val speclabels: List[LabelVars1])
                   extends Spec
{

  /**
   * Inside copy, specname still means the old name, so the annotations are renamed from the old
   * name to the new one in the returned copy.
   */
  override def setSpecname(name: String): Spec = copy(specname = name, annotations = SpecAssertions.rename_spec_labassertions( annotations,  specname,  name) )

  override def complexspecp = true
  /**
   * Printing is delegated to the environment's complex-spec case, which is passed this spec.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_complexspec(container, pos, this)

  /**
   * Drops the flag and keeps order and duplicates, so [(A,true),(B,false)] gives [A,B].
   */
  override def intusedspeclist: List[Spec] = extintusedspeclist.map ({ case (sp, _) => sp})
  /**
   * With [(A,true),(R,false)] and R a renaming of B, the result is [A,B]. An actualized spec
   * becomes its parameterized spec followed by its actual specs. The renamed case is tested first,
   * and any other false entry throws Typeerror.
   */
  override def extusedspeclist: List[Spec] = extintusedspeclist.flatMap({
    case (sp, false) if sp.renamedspecp => List(sp.renspec)
    case (sp, false) if sp.actualizedspecp => List(sp.parameterizedspec) ++ sp.actualspeclist
    case (_, false) => throw Typeerror(List("Illegal extern used spec in complex spec"))
    case (sp, true) => List(sp) } )

  override def findBaseContract(baseContractName: String, specnameOpt : Option[String], extratheorems : List[Theorem], baseContractNameLocOpt : Option[Location]) : Theorem = {
    // Axioms, theorems, free axioms and generated axioms are merged into one candidate list for
    // the search, which also receives speclist.
    val potentialContracts = axiomlist ++ theoremlist ++ freeaxiomlist ++ genaxiomlist
    findBaseContract(baseContractName, specnameOpt, potentialContracts , extratheorems, speclist, baseContractNameLocOpt)
  }

}
