package kiv.lemmabase

import kiv.expr.Op
import kiv.printer.Prettyprint
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.spec.{Cgen, Theorem}
import kiv.util.MoreStringFct

/** The lemma infos of new theorems and axioms: valid, without a proof. */
object AddLemma {

  def create_new_goal_linfo(name : String, goal : Lemmagoal, comment : String, lemma_type : Lemmatype,
                            simpfeatures : List[String], logp : Boolean) : Lemmainfo0 =
    Lemmainfo.null_lemmainfo().copy(lemmaname = name, lemmagoal = goal, lemmatype = lemma_type,
      lemmacomment = comment, simpfeatures = simpfeatures,
      histinfo = if (logp) Lemmainfo.update_lemma_history(Nil, Prettyprint.xpp(goal)) else Nil)

  def create_new_linfo(name : String, seq : Seq, comment : String, lemma_type : Lemmatype,
                       simpfeatures : List[String], logp : Boolean) : Lemmainfo0 =
    create_new_goal_linfo(name, Seqgoal(seq), comment, lemma_type, simpfeatures, logp)

  def create_new_theo_linfo(theo : Theorem, lemma_type : Lemmatype) : Lemmainfo0 =
    create_new_linfo(theo.theoremname, theo.theoremseq, theo.theoremcomment, lemma_type, theo.theoremusedfors, false)

  /** The lemma of a procedure declaration: its precondition and the declaration. */
  def create_new_decl_linfo(decl : Anydeclaration, lemma_type : Lemmatype) : Lemmainfo0 =
    create_new_goal_linfo(if (decl.declname == "") "decl" else decl.declname, Declarationgoal(decl.pre, decl.declprocdecl),
      decl.declcomment, lemma_type, Nil, false)

  /**
   * The lemma of a generation clause; one without a name is "gen", or, if the specification has
   * several, "gen-" and its first sort.
   */
  def create_new_gen_linfo(cgen : Cgen, several : Boolean, lemma_type : Lemmatype) : Lemmainfo0 = {
    val name =
      if (cgen.genname != "") cgen.genname
      else if (several) "gen-" + MoreStringFct.opname_to_ascii(cgen.gen.gensortlist.head.tyco.tycosym.name)
      else "gen"
    create_new_goal_linfo(name, Gengoal(cgen.gen), cgen.gencomment, lemma_type, Nil, false)
  }

  /** The lemma of a noetherian predicate (name, predicate, comment); one without a name is "noeth". */
  def create_new_lprd_linfo(lprd : (String, Op, String), lemma_type : Lemmatype) : Lemmainfo0 =
    create_new_goal_linfo(if (lprd._1 == "") "noeth" else lprd._1, Noethgoal(lprd._2), lprd._3, lemma_type, Nil, false)
}
