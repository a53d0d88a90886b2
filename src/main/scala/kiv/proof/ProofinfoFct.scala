/*
 * Collects what proofs recorded as extras and sorts it into lists. step_extras walks a proof tree
 * and gathers the extras held in each step's comment history. The other functions take goal infos
 * or lists of extras and pull out spec lemma sequents, concrete simplifier rules and the sequents,
 * procedure declarations, generation clauses and less-predicate operators those rules carry,
 * removing duplicates with distinct. The two used_csimpstuff functions put each concrete
 * simplifier rule into one bucket through a fixed chain of tests and report an error for rules
 * that fit none.
 */
package kiv.proof

import kiv.expr.Op
import kiv.lemmabase.{Declarationgoal, Gengoal, Lemmagoal, Noethgoal, Seqgoal}
import kiv.prog.Procdecl
import kiv.simplifier.{CsimpAssertion, Csimprule}
import kiv.spec.Gen
import kiv.util.{Basicfuns, ListFct, Primitive}
import kiv.util.ScalaExtensions._
import Basicfuns.{print_error_anyfail, print_error_fail}
import kiv.printer.Prettyprint.xformat

object ProofinfoFct {

  /** The extras that the steps of the tree recorded, with the paths of the steps. */
  def step_extras(tree : Tree, path : List[Int]) : List[(List[Int], List[Proofextra])] =
    // Sequent leaves end the walk, and only steps whose comment is a cosicomment contribute. Child
    // i gets the 1-based index i + 1 appended, so the second child of the first child of a root at
    // Nil has path List(1, 2).
    if (tree.seqp) Nil
    else (if (tree.comment.cosicommentp()) List((path, tree.comment.comhist.histextras)) else Nil) :::
         tree.subtr.zipWithIndex.flatMap { case (sub, i) => step_extras(sub, path :+ (i + 1)) }

  /* The sequent of a spec lemma goal is stored either in a pllemma or in a
     speclemma goaltypeinfo; goals of other types are dropped. */

def speclemmas_of_goalinfos(ginfos : List[Goalinfo]) : List[Seq] = {
  // A goal of another type throws Basicfuns.fail, the signal on which mapremove drops it. A spec
  // lemma goal whose goaltypeinfo is neither kind raises an error instead of being skipped.
  val seqs = Primitive.mapremove((ginfo : Goalinfo) =>
    if (ginfo.goaltype == Speclemmagoaltype) {
      val gti = ginfo.goaltypeinfo
      val seq =
        if (gti.pllemmagoaltypeinfop) gti.pllemmagtiseq
        else if (gti.speclemmagoaltypeinfop) gti.thespeclemmagtinfo
        else
          throw print_error_anyfail("Illegal goaltypeinfo for a spec lemma.")
      seq
    } else throw Basicfuns.fail,
    ginfos)
  // distinct keeps the first occurrence of each sequent, so a lemma named by several goals appears
  // once, at its first goal's position.
  seqs.distinct
}

  def speclemmagoals_of_goalinfos(ginfos : List[Goalinfo]) : List[Lemmagoal] = {
    val the_goals = Primitive.mapremove((ginfo : Goalinfo) =>
      if (ginfo.goaltype == Speclemmagoaltype) {
        val gti = ginfo.goaltypeinfo
        // This is the same selection as in speclemmas_of_goalinfos, but each sequent is wrapped as
        // a Seqgoal before duplicates are removed.
        val spgl =
          if (gti.pllemmagoaltypeinfop) Seqgoal(gti.pllemmagtiseq)
          else if (gti.speclemmagoaltypeinfop) Seqgoal(gti.thespeclemmagtinfo)
          else
            throw print_error_anyfail("Illegal goaltypeinfo for a spec lemma.")
        spgl
      } else throw Basicfuns.fail,
      ginfos)
    the_goals.distinct
  }


  def simprules_of_proofextras(proof_extras : List[Proofextra]) : List[Csimprule] = {
    // Extras without concrete simplifier rules add nothing; the rule lists of the others are
    // concatenated in order.
    val rus = Primitive.FlatMap((the_extra : Proofextra) =>
      if (the_extra.concretesimprulesp) the_extra.theconcretesimprules else Nil,
      proof_extras) 
    rus.distinct
  }
  def simpseqs_of_proofextras(proof_extras : List[Proofextra]) : List[Seq] = {
    // Within each extra, rules without a sequent throw Basicfuns.fail and are dropped by
    // mapremove, so only rule sequents remain.
    val seqs = Primitive.FlatMap((the_extra : Proofextra) =>
      if (the_extra.concretesimprulesp)
        Primitive.mapremove((c_simp : Csimprule) =>
          if (c_simp.hascsimpseqp) c_simp.thecsimpseq
          else throw Basicfuns.fail,
          the_extra.theconcretesimprules)
      else Nil,
      proof_extras)
    seqs.distinct
  }
  def simpdecls_of_proofextras(proof_extras : List[Proofextra]) : List[Procdecl] = {
    // This follows the pattern of simpseqs_of_proofextras; the next two functions use it too, each
    // keeping one kind of rule payload.
    val pdecls = Primitive.FlatMap((the_extra : Proofextra) =>
      if (the_extra.concretesimprulesp)
        Primitive.mapremove((c_simp : Csimprule) =>
          if (c_simp.csimpdeclp) c_simp.thecsimpdecl
          else throw Basicfuns.fail,
          the_extra.theconcretesimprules)
      else Nil,
      proof_extras)
    pdecls.distinct
  }
  def simplesspreds_of_proofextras(proof_extras : List[Proofextra]) : List[Op] = {
    val lprds = Primitive.FlatMap((the_extra : Proofextra) =>
      if (the_extra.concretesimprulesp)
        Primitive.mapremove((c_simp : Csimprule) =>
          if (c_simp.csimplesspredp) c_simp.thecsimplesspred
          else throw Basicfuns.fail,
          the_extra.theconcretesimprules)
      else Nil,
      proof_extras)
    lprds.distinct
  }
  def simpgens_of_proofextras(proof_extras : List[Proofextra]) : List[Gen] = {
    val genbys = Primitive.FlatMap((the_extra : Proofextra) =>
      if (the_extra.concretesimprulesp)
        Primitive.mapremove((c_simp : Csimprule) =>
          if (c_simp.csimpgenp) c_simp.thecsimpgen
          else throw Basicfuns.fail,
          the_extra.theconcretesimprules)
      else Nil,
      proof_extras)
    genbys.distinct
  }

  // Sorts the rules of all extras into seven disjoint buckets: rewrite, elimination and forward
  // sequents, declarations, generation clauses, less-predicate operators and assertions. The
  // buckets are returned in that order without duplicates.
  def used_csimpstuff_proofextras_complex_plus(proof_extras : List[Proofextra]) 
    : (List[Seq],List[Seq],List[Seq],List[Procdecl],List[Gen],List[Op],List[CsimpAssertion]) = {
    val concr_simprules = proof_extras.flatMap((pextra : Proofextra) => 
      if (pextra.concretesimprulesp) pextra.theconcretesimprules else Nil)
//simpseqs:
    val (simpseqs,others1) = 
      // PartitionMap's first list holds the values of rules whose test gives Some, and its second
      // passes the rest on. Each later test sees only what earlier ones left, so a rule that is
      // both rewrite and elim lands in simpseqs alone, and reordering these steps changes the
      // buckets.
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.isrewritep) Some(cs.thecsimpseq) else None,
        concr_simprules)
//elimseqs:
    val (elimseqs,others2) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpelimp) Some(cs.thecsimpseq) else None,
        others1)
//forwardlike (incl named forward rules)
    val (forwseqs,others3) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpforwardp || cs.csimpnamedforwardp) Some(cs.thecsimpseq) else None,
        others2)
//decls:
    val (decls,others4) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpdeclp) Some(cs.thecsimpdecl) else None,
        others3)
//genbys:
    val (gens,others5) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpgenp) Some(cs.thecsimpgen) else None,
        others4)
    val (lprds,others6) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimplesspredp) Some(cs.thecsimplesspred) else None,
        others5)
    // What is left after the six tests is split by runtime type, and only CsimpAssertion instances
    // become assertions.
    val (lassertions,others7) = others6.partitionType[CsimpAssertion]


    // Any rule still unclassified is of a kind this chain does not handle, and the error lists all
    // of them.
    if (others7.nonEmpty)
      print_error_fail(xformat("Unknown csimprules ~{~A~^,~} in used_csimpstuff_proofextras_complex",
			       others7))


    (simpseqs.distinct, elimseqs.distinct, forwseqs.distinct, decls.distinct, gens.distinct,
     lprds.distinct, 
     lassertions.distinct)
  }


  // Runs the same classification chain, but builds lemma goals and leaves assertions out of the
  // result.
  def used_csimpstuff_proofextras_complex(proof_extras : List[Proofextra]) : List[List[Lemmagoal]] = {
    val concr_simprules = proof_extras.flatMap((pextra : Proofextra) => 
      if (pextra.concretesimprulesp) pextra.theconcretesimprules else Nil)
//simpseqs:
    val (simpseqs,others1) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.isrewritep) Some(Seqgoal(cs.thecsimpseq)) else None,
        concr_simprules)
//elimseqs:
    val (elimseqs,others2) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpelimp) Some(Seqgoal(cs.thecsimpseq)) else None,
        others1)
//forwardlike (incl named forward rules)
    val (forwseqs,others3) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpforwardp || cs.csimpnamedforwardp) Some(Seqgoal(cs.thecsimpseq)) else None,
        others2)
//decls:
    val (decls,others4) = 
      // Unlike the tuple version, a declaration goal also carries the rule's thecsimppre.
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpdeclp) Some(Declarationgoal(cs.thecsimppre,cs.thecsimpdecl)) else None,
        others3)
//genbys:
    val (gens,others5) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimpgenp) Some(Gengoal(cs.thecsimpgen)) else None,
        others4)
    val (lprds,others6) = 
      ListFct.PartitionMap((cs : Csimprule) =>
          if (cs.csimplesspredp) Some(Noethgoal(cs.thecsimplesspred)) else None,
        others5)

    // Assertions produce no goal. Here they are filtered by csimpassertionp rather than by runtime
    // type.
    val others = others6.filterNot(_.csimpassertionp)

    if (others.nonEmpty) 
      print_error_fail(xformat("Unknown csimprules ~{~A~^,~} in used_csimpstuff_proofextras_complex",
			       others))



    // The six lists come in a fixed order (simp, elim, forward, declaration, gen and
    // less-predicate goals), so callers must pick them by position.
    return List(simpseqs.distinct, elimseqs.distinct, forwseqs.distinct, decls.distinct, gens.distinct,
	    lprds.distinct)
  }

}
