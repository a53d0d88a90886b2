package kiv.rule

import kiv.expr._
import kiv.expr.FormulaFct._
import kiv.heuristic.HeuristicSwitch
import kiv.instantiation._
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.util._
import kiv.util.Basicfuns._

/*DEFINITION

The following general rule is implemented:
 S
 |      gp: F1, A ==> B, F2
 |      gf: F1, G, A ==> B, F2
 |      gb: F1, A ==> B, F2, G
 V
 S'
 S -> M1 -> sp: C,A ==> D -> M2

 apply-proof-lemma(G, snr, pl)

 F1, F2, S', gf ---> $T <br>
 GR(A, B, C, D) -> $T <br>
 - S' sequenz containing G<br>
 - S sequenz with justification apply proof lemma at node $tag 
   $tagi at snr, using formulas G as proof lemma 
   and instantiation S
 - pl comma-separated list of formulas specifying the instances we apply 
   the proof lemma to
 - the main goals on which we apply the proof lemma have to coincide on 
   the eigenvariables of G

DOC*/

object `Prooflemma` {

/* Given the path to a node, returns the tree path of the proof lemma used by an
   'apply proof lemma' step at the parent node of this node; fails otherwise.
*/

def pl_get_treepath_of_prooflemma (ctree: Tree, path: List[Int]): List[Int] = {
   // An empty path has no parent node to inspect.
   if (path.isEmpty) throw fail
   else {
      val tree = ctree.tree_select(new Treepath(path.init))
      if (tree.seqp || !tree.comment.cosicommentp) throw fail
      else {
	 val com = tree.comment
         val ch = com.comhist
	 val hrname = ch.histrulename; 
	 if ("apply proof lemma"==hrname) ch.histrulearg.thetreepath else throw fail 
      }}}

// check for apply proof lemma or apply VD induction

def pl_get_treepath_of_prooflemma_or_applyvdind (ctree: Tree): List[Int] = {
   if (ctree.seqp || !ctree.comment.cosicommentp) throw fail
   else {
      val com = ctree.comment
      val ch = com.comhist
      val hrname = ch.histrulename; 
      // VD induction counts only with a VD induction argument, whose lemma path is held in
      // theints.
      if ("apply proof lemma"==hrname) ch.histrulearg.thetreepath else
      if ("apply VD induction"==hrname && ch.histrulearg.vdinductionargp) ch.histrulearg.theints 
      else throw fail 
      }}


def pl_is_reachable_h (ctree: Tree, spath: List[Int], ptree: Tree, path: List[Int], done: List[List[Int]]): Boolean =  
// if path is a prefix of spath, then we are done in the sense, that we found an allowed loop in the proof.
// if ptree is not a seq node, we need to check if we are reachable from any of the subtrees (and record our path while decending)
// otherwise we need to check if the node at path is a premise of an apply proof lemma step
//    if it is, then we recursively call pl_is_reachable_h with ptree relaced by the node at the proof lemma's tree-path and 
//                                                               path replaced by this path
//    if not or if the path has been done before, we are done with this path.
   ListFct.is_prefix (path, spath) ||  
   !ptree.seqp && Primitive.Exists2 ((prm: Tree, prmno: Int) => 
                                        pl_is_reachable_h(ctree, spath, prm, path ::: List(prmno), done), ptree.subtr, List.range(1, ptree.subtr.length + 1)) ||
   orl ({ val lempath: List[Int] = pl_get_treepath_of_prooflemma(ctree, path) 
                // Lemma paths lying under an already visited path are skipped, so chains of proof
                // lemmas that refer back to each other still terminate.
                done.forall (p => !(ListFct.is_prefix (p, lempath))) && { val lemtree: Tree = ctree.tree_select(new Treepath(lempath))
                                                                       pl_is_reachable_h(ctree, spath, lemtree, lempath, lempath::done)}}, false)


/**
 * The start path is seeded as visited, so a lemma pointing into the start's own subtree is not
 * followed again.
 */
def pl_is_reachable (ctree: Tree, spath: List[Int], ptree: Tree, path: List[Int]): Boolean = pl_is_reachable_h(ctree, spath, ptree, path, List(path))

// without arguments the test always succeeds
def apply_proof_lemma_test[A,B,C] (seq: A, info: B, devinfo: C): Testresult = Oktestres 

/**
 * Any failure below yields Notestres rather than an exception.
 */
def apply_proof_lemma_test_arg[A,B] (seq: A, info: B, devinfo: Devinfo, args: Rulearg): Testresult =
   orl ({ 
	if (!args.prooflemmaargp && !args.intsargp) throw fail
	val ins_tpath = if (args.prooflemmaargp) args.thetreepath else args.theints
        val ctree = devinfo.devinfoctree
	val spath = devinfo.devinfoctreepath.thetreepath
	val ptree = ctree.tree_select (new Treepath(ins_tpath))
	// The test refuses the step when the current goal can be reached from the lemma node, since
	// the lemma's own proof would then depend on this goal.
	if (pl_is_reachable (ctree, spath, ptree, ins_tpath)) throw fail
	// A plain int path carries no substitution yet. The rule asks for it later, so the domain
	// check below applies only to full proof-lemma arguments.
	if (!args.prooflemmaargp) return Oktestres
	    val unitinfo = devinfo.get_unitinfo
	    val sysinfo = devinfo.devinfosysinfo; 
	    val treeinfo = unitinfo.unitinfotreeinfo;
	    val ginfos = treeinfo.treeinfoinfos
	    val (_, fvars) = get_seq_subst_dom_apply_proof_lemma (ctree, ginfos, ins_tpath)
	    // The given substitution must cover exactly the lemma's free variables, apart from VD
	    // induction variables.
	    if (Primitive.set_equal_eq(fvars, args.substlist.suvarlist)) Oktestres else throw fail },
       Notestres)

def get_seq_subst_dom_apply_proof_lemma (ctree: Tree, ginfos: List[Goalinfo], ins_tpath: List[Int]): (Seq, List[Xov]) = {
// given a tree and a tree path, selects the tree at this path and returns its sequent
// (the conclusion for an inner node) together with its free variables, excluding the
// variables of VD induction hypotheses.
    val (ins_tree, sub_ginfos) = ctree.tree_select_plus (new Treepath(ins_tpath), ginfos)
    val (ins_seq, ins_ginfo_opt) = ins_tree match {
      // A leaf sequent takes its goal info from the selected goal infos. An inner node has one
      // only through a cosi comment, otherwise none.
      case seq: Seq => (seq, Some(sub_ginfos.head))
      case _ => (ins_tree.concl_2, if (ins_tree.comment.cosicommentp) Some(ins_tree.comment.cominfo) else None)
    }
    val ihvars = 
      if (ins_ginfo_opt.isEmpty || !ins_ginfo_opt.get.indhypp) Nil
      else {
      val indhyp = ins_seq.get_indhyp(ins_ginfo_opt.get)
      // Variables of VD induction hypotheses are excluded, so they are never offered for
      // instantiation.
      indhyp.split_conjunction.flatMap(a => if (a.vdindhypp) List(a.fct.asInstanceOf[Xov]) else Nil)
      }
    val fvars = ins_seq.free
    (ins_seq, Primitive.detdifference_eq(fvars, ihvars))
  }

def apply_proof_lemma_rule_ask_subst (seq: Seq, goalinfo: Goalinfo, ginfos: List[Goalinfo], devinfo: Devinfo, ins_tpath: List[Int]): Substlist = {
                val unitinfo = devinfo.get_unitinfo
                val csig = unitinfo.unitinfocursig
                val sysinfo = devinfo.devinfosysinfo
                val ctree = devinfo.devinfoctree
                val base = unitinfo.unitinfobase

  val (ins_seq, fvars) = get_seq_subst_dom_apply_proof_lemma(ctree, ginfos, ins_tpath)
  val (substs, closingp) =
    try
      Lemma.match_apply_lemma_subst_both(seq, "", ins_seq, goalinfo, sysinfo, fvars, false)
    catch {case Stoperror => (Nil, false)}
  val sigma =
    // With no free variables nothing needs instantiating and no question is asked. If a match
    // closes the goal, its first substitution is taken.
    if (fvars.isEmpty) new Substlist(Nil, Nil)
    else if (closingp) substs.head
    else RuleIO.get_match_lemma_input_print_used_substs("", fvars, substs, ins_seq, None, seq.free, Nil, csig)
  sigma
}

def apply_proof_lemma_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args0: Rulearg): Ruleresult = {

   val unitinfo = devinfo.get_unitinfo
   val sysinfo = devinfo.devinfosysinfo
   val treeinfo = unitinfo.unitinfotreeinfo
   val ctree = treeinfo.treeinfotree
   val goalinfos = treeinfo.treeinfoinfos

   val ins_tpath = if (args0.prooflemmaargp) args0.thetreepath else args0.theints

   // First we get the tree/ginfos at the lemma node, and ask for substitutions 
   // of any uninstantiated meta variables occurring in the lemma.

   val sigma = if (args0.prooflemmaargp) args0.substlist else
     apply_proof_lemma_rule_ask_subst(seq, goalinfo, goalinfos, devinfo, ins_tpath)
   val args = Prooflemmaarg(ins_tpath, sigma)
   val ins_tree_ginfos = ctree.tree_select_plus(Treepath(ins_tpath), goalinfos)
   val ins_tree = ins_tree_ginfos._1
   val ins_seq = ins_tree.concl_2
   val hyp_pos = if (ins_tree.seqp) {
	 val ginfo = ins_tree_ginfos._2.head
	 if (ginfo.indhypp) Some(ins_seq.get_indhyppos(ginfo)) else None }
       else if (ins_tree.comment.cosicommentp) {
	       val ginfo = ins_tree.comment.cominfo 
               if (ginfo.indhypp) Some(ins_seq.get_indhyppos(ginfo)) else None}
       else None
   
   // rule basically as apply lemma, using the above substitutions to instantiate all meta variables
    
  val theta = Instlist(sigma.suvarlist.zip(sigma.sutermlist).toMap, Map.empty)
  val res_tree = Lemma.apply_lemma(seq, goalinfo, ins_seq, theta, false, "", "", "", hyp_pos, false)

  Ruleresult("apply proof lemma", res_tree, Refineredtype, args, Prooflemrestarg(ins_tpath, sigma.sutermlist), testres)}

// We store given proof lemma argumets (instantiation, proof lemma node-tag) in the just. 
// The rule consists of determining the sequent determined by the tag, the determining a unifier
// and then essentially applying the lemma.
   
def apply_proof_lemma_rule[A,B,C,D] (seq: A, goalinfo: B, testres: C, devinfo: D) =
  // Called without arguments, this rule only warns and fails.
  print_warning_anyfail(Prettyprint.lformat("""To use a node as a proof lemma, select the node in~%~
                                 the current tree and choose 'Apply as Proof Lemma'~%~
                                 from the tree menu."""))

/*DEFINITION

To apply a proof lemma, we
- cut with the proof lemma relativised to the inf-hyp 
- in the upper goal, close the outermost consequent and antecedent formulas (we expect this to be the prev. generalised goal)
- in the lower goal, do the same, if we are not already at a goal with a formula matching the indhyp, respectively.
- in the lower goal, the final prooflemma rule can then be executed.

 DOC*/

def sequencing_prooflemma (heuname: String, devinfo: Devinfo, goalno1: Int, goalno2: Int): Devinfo = {
// assuming the indhyp and unchanged formulas are at the front of the goals
// and assuming all formulas are ordered as in the tree node sequents and 
// were goal1 (which is on the left) is the upper goal and goal2 (on the right) the lower
// we need to see where the prooflemma can go
  var unitinfo = devinfo.get_unitinfo
  var sysinfo = devinfo.devinfosysinfo
  var ctree = unitinfo.unitinfoctree
  var goalinfos = unitinfo.unitinfoseqinfo
  if (!sysinfo.sysstate.isInstanceOf[Goalstate]) throw fail
  val seq1 = ctree.prem(goalno1)
  // Goal infos are indexed from 0, while goal numbers start at 1.
  val info1 = goalinfos(goalno1 - 1)
  val seq2 = ctree.prem(goalno2)
  val info2 = goalinfos(goalno2 - 1)
  if (!seq1.seqp || !seq2.seqp) throw fail
  val indhyp1 = seq1.maingoal_get_indhyp(info1)
  val ant1 = seq1.maingoal_get_antmains(info1)
  val suc1 = seq1.maingoal_get_sucmains(info1)
  var pl1 = seq1.maingoal_get_sides(info1)
  val indhyp2 = seq2.maingoal_get_indhyp(info2)
  val ant2 = seq2.maingoal_get_antmains(info2)
  val suc2 = seq2.maingoal_get_sucmains(info2)
  var pl2 = seq2.maingoal_get_sides(info2)
    
    
     
  // Both goals must carry the same induction hypothesis, or the lemma could not be matched against
  // it.
  if (indhyp1 != indhyp2) throw fail
  val (gengoalno, genant, genpl, geninfo, leftp) =
    // The generalised goal is the one whose main formulas are contained in the other's. On equal
    // sets the left goal wins, and if neither contains the other the heuristic fails.
    if (Primitive.subsetp(ant1, ant2) && Primitive.subsetp(suc1, suc2)) (goalno1, ant1, pl1, info1, true) else
    if (Primitive.subsetp(ant2, ant1) && Primitive.subsetp(suc2, suc1)) (goalno2, ant2, pl2, info2, false) else 
      throw fail
 
  val gentpath = ctree.treepath_to_prem(gengoalno)
  var spgoalno = if (leftp) goalno2 else goalno1
  val sptpath = ctree.treepath_to_prem(spgoalno)
 
  var pl = Primitive.detintersection(pl1,pl2)
    
  pl1 = Primitive.detdifference(pl1, pl)
  pl2 = Primitive.detdifference(pl2, pl)
  // Shared side formulas stay as one conjunct, and only the remainders are combined. Example: pl1
  // = {a, b, c} and pl2 = {a, d} give pl = {a}, remainders {b, c} and {d}, and the cut formula is
  // a ∧ ((b ∧ c) combined with d).
  val pl12 = mk_t_f_dis(mk_conjunction(pl1), mk_conjunction(pl2))
  pl = pl :+ pl12
  
  // The backtrack point records the state before the cut, weakening and lemma steps are applied.
  var devinfo1 = devinfo.devinfo_set_a_backtrackpoint
  var arg: Rulearg = Fmaarg(mk_conjunction(pl))
  // When pl12 is true, both the cut and the weakening are skipped.
  devinfo1 = if (pl12.truep) devinfo1 else devinfo1.devinfo_apply_rule_to_goal (heuname, gengoalno, "cut formula", arg)
  // The weakened positions assume the side formulas follow the optional induction hypothesis and
  // the main antecedents. Example with the hypothesis, 2 main antecedents and 3 side formulas: the
  // range is 4 to 7 exclusive, so positions 4, 5 and 6 are removed. Without a hypothesis the same
  // goal gives 3, 4 and 5.
  arg = Fmaposlistarg(List.range(genant.length+(if (geninfo.indhypp) 2 else 1), genant.length + (if (geninfo.indhypp) 1 else 0) + genpl.length + 1).map((n) => Fmapos(Leftloc,n)))
  devinfo1 = if (pl12.truep) devinfo1 else devinfo1.devinfo_apply_rule_to_goal (heuname, gengoalno, "weakening", arg)
  // fetch the goal number of the special goal again, as it may have changed through the rules above
  unitinfo = devinfo1.get_unitinfo
  sysinfo = devinfo1.devinfosysinfo
  ctree = unitinfo.unitinfoctree
  goalinfos = unitinfo.unitinfoseqinfo
  spgoalno = ctree.tree_select_plus(sptpath, goalinfos)._2.head.goalno
  // After a cut and a weakening, the generalised goal's node lies two steps below its old path,
  // under the first premise of each. When both steps were skipped, the old path still names it.
  arg = Prooflemmaarg(if (pl12.truep) gentpath.thetreepath else gentpath.thetreepath :+ 1 :+ 1, new Substlist(Nil, Nil))
  devinfo1 = devinfo1.devinfo_apply_rule_to_goal(heuname, spgoalno, "apply proof lemma", arg)

  devinfo1
}	
 

}

trait ProoflemmaDevinfo {
  this: Devinfo =>

  // records the current tree, goal infos and lemma base as a backtrack point
  def devinfo_set_a_backtrackpoint: Devinfo = {
    var sysinfo = devinfosysinfo
    val unitinfo = get_unitinfo
    val ctree = unitinfo.unitinfoctree
    val goalinfos = unitinfo.unitinfoseqinfo
    val base = get_unitinfo.unitinfobase
    sysinfo = sysinfo.set_a_backtrackpoint(ctree, goalinfos, base)
    set_devinfosysinfo(sysinfo)
  }

  def devinfo_switch_goal(goal: Int): Devinfo = {
    var sysinfo = devinfosysinfo
    val infos = get_unitinfo.unitinfoseqinfo
    val info = infos(goal - 1)
    sysinfo = sysinfo.setOutcurrentgoal(info.goalno).setCurrentgoal(goal)
    set_devinfosysinfo(sysinfo)
  }

  def devinfo_apply_rule_to_goal(heuname: String, goal: Int, rulename: String, arg: Rulearg): Devinfo = {
    var devinfo = devinfo_switch_goal(goal)
    val infos = devinfo.get_unitinfo.unitinfoseqinfo
    val seq = devinfo.get_unitinfo.unitinfoctree.prem(goal)
    val info = infos(goal - 1)
    devinfo = HeuristicSwitch.heu_switch(rulename, Some(arg), None, heuname, seq, info, devinfo)
    devinfo
  }
}
