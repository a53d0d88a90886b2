/*
 * Replays an old proof onto a changed goal, one rule step at a time. h_replay_proof reads the
 * goal's "Replay" heuristic info and calls replay_proof_fit. That method reapplies the old node's
 * rule to the current sequent, may reorder the old premises for temporal-logic rules, and passes
 * the new tree to replay_init_next_steps. replay_init_next_steps pairs each new premise with an
 * old subtree through replay_sort_goals_to_nodes, which has special matching for case distinction,
 * structural induction and constructor cut. It stores the matched subtree, path, renaming and
 * morphism as each new goal's "Replay" info, so the next step continues there. Unmatched goals
 * lose that info, and give_up_replay marks the node in the proof window and then moves to the next
 * replayed goal or restores the saved heuristics.
 */
package kiv.proofreuse

import kiv.kivstate.Systeminfo
import kiv.heuristic._
import kiv.spec.{Gen, Morphism}
import kiv.expr.{Xov, FormulaFct, Expr}
import kiv.expr.Exprfuns.{mkneg, mkcon}
import kiv.proof.{Seq, TreeFct, Tree, Btree, Ttree, Vtree, Cosicomment, Goalinfo, Treeinfo, Treepath, Treewininfo}
import kiv.proof.Concretesimprules
import kiv.signature.{Currentsig, GlobalSig}
import kiv.rule.{Emptyarg, Rulearg, KivRules, Update}
import kiv.kivstate.Devinfo
import kiv.tlrule.TLRuleGenerator
import kiv.proof
import kiv.simplifier.Csimprule
import kiv.gui.DialogFct
import kiv.printer.Prettyprint
import kiv.util._
import kiv.util.Basicfuns.{orl, fail}
import kiv.util.ScalaExtensions._

import AdjustRenaming.adjust_optren
import ReplayAdjust._

/**
 * Result of pairing one new goal with the old proof: the goal info, the matched old subtree with
 * its path (null tree and empty path if unmatched), whether replay continues on the goal, an
 * optional morphism from adjusting the old conclusion to the current signature, the old goal infos
 * of that subtree, and the renaming to carry forward.
 */
case class SortGoalsToNodesResult(ginfo:Goalinfo,treetreepath:(Tree,Treepath),continuereplay:Boolean,
                                  optadjustmorphism:Option[Morphism],subtrginfos:List[Goalinfo], optrenaming:Option[(List[Xov],List[Xov])])

/**
 * Keeps no mutable state of its own; all state travels through Devinfo, Systeminfo and the goals'
 * heuristic infos.
 */
object Replay {

  /**
   * Builds the case formulas of a conjunctive case split, with nr counting conjuncts from 1.
   * Selected conjuncts (all of them if poslist is empty) each become a negated case; the others
   * collect in restconlist and end up as one final case. Example: conjuncts [a,b,c], poslist [2]
   * gives [¬b, ¬(c∧a)], because skipped conjuncts are prepended and so appear reversed.
   */
  def xsplit_con(nr:Int, conjlist: List[Expr], poslist:List[Int], restconlist: List[Expr]): List[Expr] =
    if(conjlist.isEmpty) {if(restconlist.isEmpty) List() else List(mkneg(FormulaFct.mk_conjunction(restconlist)))}
    else if(poslist.isEmpty || poslist.contains(nr)) mkneg(conjlist.head)::xsplit_con(nr+1, conjlist.tail, poslist, restconlist)
    else xsplit_con(nr+1, conjlist.tail, poslist, conjlist.head::restconlist)

  //die von einem generierende eq/imp formeln; da es im goalinfo kein et gibt (beim exhaust fuer and?) muss man
  //herausfinden, welche seite ausgefuehrt wurde
  def xsplit_ei(leftp:Boolean, phi:Expr) = {
    // One outer negation is stripped so phi1 and phi2 are the two sides, but the tests below still
    // look at the unstripped phi; on the left, a negated implication or equivalence therefore
    // lands in the last branch.
    val n_phi = if(phi.negp) phi.fma else phi
    val phi1 = n_phi.fma1
    val phi2 = n_phi.fma2
    if(leftp) {
      // Left-side cases: an implication yields ¬phi1 and phi2, an equivalence yields ¬phi1∧¬phi2
      // and phi1∧phi2, and a negated form yields phi1∧¬phi2 and ¬phi1∧phi2.
      if(phi.impp) List(mkneg(phi1), phi2) else
      if(phi.equivp) List(mkcon(mkneg(phi1), mkneg(phi2)), mkcon(phi1, phi2)) else
          List(mkcon(phi1, mkneg(phi2)), mkcon(mkneg(phi1), phi2))
    } else List(mkcon(phi1, mkneg(phi2)), mkcon(phi2, mkneg(phi1)))
  }

  def xsplit_ite(leftp:Boolean, phi:Expr) = {
    // split_ite_h yields the condition and the two branches; only a left-side formula that is itep
    // keeps its branches positive, every other case negates both branches.
    val (phi1, phi2, phi3) = phi.split_ite_h
    if(leftp) {
      if(phi.itep)
        List(mkcon(phi1, phi2), mkcon(mkneg(phi1), phi3))
      else List(mkcon(phi1, mkneg(phi2)), mkcon(mkneg(phi1), mkneg(phi3)))
    } else List(mkcon(phi1, mkneg(phi2)), mkcon(mkneg(phi1), mkneg(phi3)))
  }

  //von: exhaust con der rule arguments; poslist gibt an, ob es positives Argument oder nicht; es darf nicht zu
  //viele/wenige insts in rule_arg geben, da es sonst knallt

  def fmas_of_case_distinction(seq:Seq, arg:Rulearg, optren:Option[(List[Xov], List[Xov])]) = {
    // casedpos gives a 1-based index into the antecedent (left location) or succedent (right), so
    // an index beyond the chosen list throws; casedints are the conjunct positions handed to
    // xsplit_con.
    val fpos = arg.casedpos
    val pos = fpos.thepos
    val leftp = fpos.theloc.leftlocp
    val li = arg.casedints
    val flist = if(leftp) seq.ant else seq.suc
    val phi0 = flist(pos-1)
    val phi =
      optren match {
        // With a renaming carried over from an earlier replay step, the formula is first rewritten
        // to the current variable names so its cases can be compared with cases computed on the
        // new conclusion.
        case Some((oldvs, newvs)) => phi0.repl_adjust(oldvs, newvs, true)
        case None => phi0 }
    // Dispatch order: disjunctions, conjunctions and negated conjunctions are split by xsplit_con;
    // implications, equivalences and their negations by xsplit_ei; any other formula is treated as
    // an if-then-else.
    if(phi.disp) xsplit_con(1, phi.split_disjunction, li, List())
    else if(phi.conp) xsplit_con(1, phi.split_conjunction, li, List())
    else if(phi.negp && phi.fma.conp) xsplit_con(1, phi.fma.split_conjunction, li, List())
    else if(phi.impp || phi.equivp || (phi.negp && (phi.fma.impp || phi.fma.equivp))) xsplit_ei(leftp, phi)
    else xsplit_ite(leftp, phi)
  }

  //concl aendern, falls noetig
  def adjust_concl_morph(old_subtr : Tree, csig : Currentsig, adjusttopolymorphic : Boolean) : (Tree, Option[Morphism]) = {
    // Prepares an old subtree for reuse under the current signature, returning the tree to reuse
    // and the morphism applied, if any. With adjusttopolymorphic the conclusion is first made
    // polymorphic.
    val old_concl = if(adjusttopolymorphic) old_subtr.concl.make_polymorphic else old_subtr.concl
    // A sequent leaf is itself a Tree, so the (possibly polymorphic) conclusion is returned in
    // place of the subtree and no morphism is tried.
    if(old_subtr.seqp) (old_concl, None)
    else {
      // Only the optional morphism and the adjusted conclusion are used; the node is rebuilt only
      // when something changed.
      val (sigokp, optadjustmorph, old_concl_morph) = old_concl.try_to_adjust_to_cursig(csig)
      // Each rebuild yields a Vtree with the old children, comment and premise count, whatever
      // kind of node old_subtr was.
      if(optadjustmorph.nonEmpty)
        (Vtree(old_concl_morph, old_subtr.subtr, old_subtr.comment, old_subtr.premno), optadjustmorph)
      else if(adjusttopolymorphic)
        (Vtree(old_concl, old_subtr.subtr, old_subtr.comment, old_subtr.premno), None)
      else
        (old_subtr, None) }
  }

  /**
   * Shape classes for comparing the old and new cased formulas; one outer negation is looked
   * through.
   */
  def equiv_or_impp(phi:Expr) : Boolean = phi.equivp || phi.impp || (phi.negp && (phi.fma.equivp || phi.fma.impp))
  def dis_or_conp(phi:Expr) : Boolean = phi.disp || phi.conp || (phi.negp && (phi.fma.disp || phi.fma.conp))


  /**
   * Looks for a generator recorded by the simplifier: sequents and nodes without a Cosicomment
   * give None; otherwise the first concrete simplifier rule with csimpgenp in the history extras
   * supplies it.
   */
  def find_gen (tree:Tree) : Option[Gen] =
    if(tree.seqp || !tree.comment.cosicommentp) None
    else {
      val csimps = tree.comment.comhist.histextras.filterType[Concretesimprules]
      Primitive . tryo((x:Concretesimprules) =>
        Primitive.tryo((y:Csimprule) => if(y.csimpgenp) Some(y.thecsimpgen) else None, x.theconcretesimprules) , csimps) }

  def find_gen (ginfos:List[Goalinfo]) : Option[Gen] = {
    // The first goal info whose type info is a local generator type supplies the generator it
    // used.
    val optginfo = ginfos.find(gi => gi.goaltypeinfo.localgentypeinfop)
    if(optginfo.nonEmpty) Some(optginfo.get.goaltypeinfo.theusedgen) else None
  }

  /**
   * Matches goals of structural induction or constructor cut by constructor rather than by premise
   * number, so adding, removing or reordering constructors still finds the right old subtree.
   */
  def sort_goals_to_nodes_structind(mess:String, rule_name:String, rule_arg:Rulearg, new_tree:Tree, real_prems:List[Seq],
                                    goal_infos:List[Goalinfo], real_goal_infos:List[Goalinfo], old_tree:Tree,
                                    old_goal_infos:List[Goalinfo],
                                    old_subtr_and_paths:List[(Tree, Treepath)], oldinfos_split:List[List[Goalinfo]],
                                    old_optren:Option[(List[Xov], List[Xov])], adjusttopolymorphic : Boolean,
                                    csig:Currentsig):List[SortGoalsToNodesResult] = {
    val old_concl = old_tree.concl
    // The generator is taken from goal infos first and from the simplifier history of the tree
    // only as a fallback, for both the old and the new proof.
    val oldgen0 = find_gen(old_goal_infos)
    val oldgen = if(oldgen0.nonEmpty) oldgen0 else find_gen(old_tree)
    val newgen0 = find_gen(goal_infos)
    val newgen = if(newgen0.nonEmpty) newgen0 else find_gen(new_tree)
    val new_concl = new_tree.concl

    // Constructor lists are constants followed by functions; an absent generator gives an empty
    // list and thus no matches.
    val old_constrs = if(oldgen.isEmpty) Nil else oldgen.get.genconstlist:::oldgen.get.genfctlist
    val new_constrs = if(newgen.isEmpty) Nil else newgen.get.genconstlist:::newgen.get.genfctlist
    // Constructors present in both lists are matched by identity; the leftovers restnew and
    // restold are later paired by their rank among the leftovers.
    val (foundold1, notfoundold1) = new_constrs.partition(x => old_constrs.contains(x))
    val restnew = Primitive.detdifference_eq(new_constrs, foundold1)
    val restold = Primitive.detdifference_eq(old_constrs, foundold1)
    val ixrest = restold.length

    val ixnew = new_constrs.zipWithIndex
    //ix steht fuer i-te Konstruktor und nicht fuer i-ter Nachfolger; +1 da fromrule bei 1 anfaengt
    val ixmap = ixnew.map(x => (x._2+1, if(foundold1 contains x._1) Primitive.indexOf_eq(old_constrs, x._1)+1
    else { val ix = Primitive.indexOf_eq(restnew, x._1) //wenn mehr als alte Konstruktoren als neue => -1; sonst zeilennr
    if(ix < restold.length) Primitive.indexOf_eq(old_constrs, restold(ix))+1 else -1 }
      ))

    // Goal infos and premises are walked in parallel, so both lists must be aligned and of equal
    // length.
    Primitive.Map2( (goalinfo:Goalinfo, new_prem:Seq) => {
      val new_pos = goalinfo.fromrule
      val opt_new_old_pos = ixmap.find(_._1 == new_pos)
      val old_pos = if(opt_new_old_pos.isEmpty) -1 else opt_new_old_pos.get._2
      // The caller has dropped sequent leaves from old_subtr_and_paths, so every entry has a
      // comment whose fromrule can be read; -1 means no old subtree for this goal.
      val old_subtr_pos = if(old_pos == -1) -1 else old_subtr_and_paths.indexWhere(_._1.comment.cominfo.fromrule == old_pos)

      if(old_subtr_pos == -1)
        // No old counterpart: replay stops on this goal but the previous renaming is passed on
        // unchanged.
        SortGoalsToNodesResult(goalinfo, (Tree.null_tree, Treepath(List())), false, None, List(), old_optren)
      else {
        val (old_subtr, old_path) = old_subtr_and_paths(old_subtr_pos)
        val (old_subtr_morph, optadjustmorph) = adjust_concl_morph(old_subtr, csig, adjusttopolymorphic)
        // The renaming is recomputed from the old and new conclusions and the old and new premises
        // so later steps compare formulas under matching variable names.
        val new_optren = adjust_optren(old_concl, old_subtr_morph.concl, old_optren, new_concl, new_prem)
        SortGoalsToNodesResult(goalinfo, (old_subtr_morph, old_path), true, optadjustmorph, oldinfos_split(old_subtr_pos), new_optren)
      }}, real_goal_infos, real_prems)
  }

  /**
   * Matches the goals of a case distinction with old subtrees by comparing the case formulas of
   * the old and new splits, since formula positions and their order may differ after a change.
   */
  def sort_goals_to_nodes_case_distinction(mess:String, rule_name:String, rule_arg:Rulearg, new_tree:Tree,
                                           real_prems:List[Seq], real_goal_infos:List[Goalinfo], old_concl:Seq,
                                           old_subtr_and_paths:List[(Tree, Treepath)],
                                           oldinfos_split:List[List[Goalinfo]],
                                           old_optren:Option[(List[Xov], List[Xov])], adjusttopolymorphic : Boolean,
                                           csig:Currentsig):List[SortGoalsToNodesResult] = {
    val new_concl = new_tree.concl
    val oldloc = rule_arg.casedpos.theloc
    // If the new tree is just a sequent, no rule was applied: the old location is kept, the cased
    // formula is true, and the argument is empty.
    val (new_rule_arg, newloc, newphi) = if(new_tree.seqp) (Emptyarg, oldloc, GlobalSig.true_op)
    else {
      val rarg = new_tree.comment.comhist.histrulearg
      (rarg, rarg.casedpos.theloc, new_concl.select_fpos(rarg.casedpos))
    }
    val oldphi = old_concl.select_fpos(rule_arg.casedpos)
    // Old cases use the old renaming; new cases are computed directly on the new conclusion, which
    // already has the current names.
    val oldfmas = fmas_of_case_distinction(old_concl, rule_arg, old_optren)
    val newfmas = if(new_rule_arg.emptyargp) {
      // Without a new rule argument, the old case formulas that appear as new antecedent formulas
      // or negated succedent formulas are found, and the first one is taken as the single new
      // case; true is used if none is found.
      val foundfmas = Primitive.detintersection(oldfmas, new_concl.ant:::new_concl.suc.map(_.negate))
      if(foundfmas.isEmpty) List(GlobalSig.true_op) else List(foundfmas.head) }
    else fmas_of_case_distinction(new_concl, new_rule_arg, None)

    //erst einmal nach Reihenfolge fragen und dann die (exakte) Uebereinstimmung checken; funktioniert aber nur bei
    //fmaxlist durchgaengig eq/imp oder nicht; Tupel der fmax fuer alte und neue Konklusion ergeben sich dann direkt
    if(!leave_out_message(mess) && !new_rule_arg.emptyargp &&
            oldfmas.length == newfmas.length &&
            (if(equiv_or_impp(oldphi)) 1 else if(dis_or_conp(oldphi)) 2 else 3) == (
              if(equiv_or_impp(newphi)) 1 else if(dis_or_conp(newphi)) 2 else 3)) {
      // Fast path: same number of cases and the same shape class (imp/equiv, dis/con, other), so
      // the i-th new premise simply takes the old subtree whose fromrule equals its own.
      return Primitive.Map2( (goalinfo:Goalinfo, new_prem:Seq) => {
        val pos = goalinfo.fromrule
        val old_subtr_pos = old_subtr_and_paths.indexWhere(_._1.comment.cominfo.fromrule == pos)

        if(old_subtr_pos == -1)
          SortGoalsToNodesResult(goalinfo, (Tree.null_tree, Treepath(List())), false, None, List(), old_optren)
        else {
          val (old_subtr, old_path) = old_subtr_and_paths(old_subtr_pos)
          val (old_subtr_morph, optadjustmorph) = adjust_concl_morph(old_subtr, csig, adjusttopolymorphic)
          val new_optren = adjust_optren(old_concl, old_subtr_morph.concl, old_optren, new_concl, new_prem)
          SortGoalsToNodesResult(goalinfo, (old_subtr_morph, old_path), true, optadjustmorph, oldinfos_split(old_subtr_pos), new_optren)
        }
      }, real_goal_infos, real_prems )
    }

    // Flipped means the old and new case splits were done on opposite sides of the sequent, so new
    // cases are compared in negated form.
    val flipped = if(new_rule_arg.casedargp) rule_arg.casedpos.theloc != new_rule_arg.casedpos.theloc else false
    // First pass pairs each new case with an old one that is almost equal or equal modulo
    // associativity and commutativity; the two neg_fma entries collapse under distinct.
    val (oknew_old11, newfmas11) =
      ListFct.PartitionMap((newfma:Expr) => if(!flipped){
        oldfmas.find(oldfma => oldfma.almost_equal_fma(newfma) || oldfma.equal_mod_ac_test(newfma)).map((_, newfma))}
      else {
        val negnewfmas = List(newfma.negate, newfma.neg_fma, newfma.neg_fma).distinct
        oldfmas.find((oldfma:Expr) => negnewfmas.exists((negnewfma:Expr) => oldfma.almost_equal_fma(negnewfma) || oldfma.equal_mod_ac_test(negnewfma) )).map((_, newfma))
      }, newfmas)

    // Second pass runs over all new cases again, this time accepting equality up to variable
    // renaming.
    val (oknew_old21, newfmas21) = ListFct.PartitionMap((newfma: Expr) => if(!flipped)
      oldfmas.find(oldfma => oldfma.equal_mod_renaming(newfma)).map((_, newfma))
    else {
      val negnewfmas = List(newfma.negate, newfma.neg_fma, newfma.neg_fma).distinct
      oldfmas.find((oldfma:Expr) =>
        negnewfmas.exists((negnewfma:Expr) => oldfma.equal_mod_renaming(negnewfma) )).map((_, newfma))
    }, newfmas)

    // Third pass splits cases into conjuncts (right location) or disjuncts (left) and pairs cases
    // that share any almost-equal component.
    val (oknew_old31, restnews1) = ListFct.PartitionMap( (newfma:Expr) => {
      val xnewfmas = if(newloc.rightlocp) newfma.split_conjunction else newfma.split_disjunction
      oldfmas.find(oldfma => {
        val xoldfmas = if(rule_arg.casedpos.theloc.rightlocp) oldfma.split_conjunction else oldfma.split_disjunction
        xoldfmas.exists(an_old => xnewfmas.exists(a_new => a_new.almost_equal_fma(an_old) || a_new.equal_mod_ac_test(an_old))) }).
        map((_, newfma)) }, newfmas)

    // Pairs from all three passes are combined; a new case matched in several passes gives several
    // pairs.
    val oknew_old = oknew_old11 ::: oknew_old21 ::: oknew_old31
    val restolds = Primitive.detdifference(oldfmas, Primitive.snds(oknew_old))
    // If exactly one old and one new case stay unmatched, they are paired by elimination.
    // Otherwise every unmatched case of the third pass gets position 0, meaning no old subtree.
    val new_oldpos = if(restolds.length == 1 && restnews1.length == 1) (restnews1.head, oldfmas.indexOf(restolds.head)+1) ::
      oknew_old.map( (newold:(Expr, Expr)) => (newold._1, oldfmas.indexOf(newold._2)+1))
    else oknew_old.map( (newold:(Expr, Expr)) => (newold._1, oldfmas.indexOf(newold._2)+1)):::
      restnews1.map(restnew => (restnew, 0))

    Primitive.Map2( (goalinfo:Goalinfo, new_prem:Seq) => {
      // After a leave-out message only one goal exists, so the first case formula is used;
      // otherwise the goal's fromrule picks the case.
      val no_of_goal = if(ReplayAdjust.leave_out_message(mess)) 1 else goalinfo.fromrule
      // A goal numbered beyond the new case list gets 0; otherwise its case formula is looked up
      // among the pairs to get the 1-based old case position.
      val oldpos = if(newfmas.length < no_of_goal) 0 else ListFct.assocsnd(newfmas(no_of_goal-1), new_oldpos)

      if(oldpos == 0)
        SortGoalsToNodesResult(goalinfo, (Tree.null_tree, Treepath(List())), false, None, List(), old_optren)
      else {
        // The old case position is read as the fromrule of the old subtree to reuse.
        val old_subtr_pos = old_subtr_and_paths.indexWhere(_._1.comment.cominfo.fromrule == oldpos)

        if(old_subtr_pos == -1)
          SortGoalsToNodesResult(goalinfo, (Tree.null_tree, Treepath(List())), false, None, List(), old_optren)
        else {
          val (old_subtr, old_path) = old_subtr_and_paths(old_subtr_pos)
          val (old_subtr_morph, optadjustmorph) = adjust_concl_morph(old_subtr, csig, adjusttopolymorphic)
          val new_optren = adjust_optren(old_concl, old_subtr_morph.concl, old_optren, new_concl, new_prem)
          SortGoalsToNodesResult(goalinfo, (old_subtr_morph, old_path), true, optadjustmorph, oldinfos_split(old_subtr_pos), new_optren) }
      }
    }, real_goal_infos, real_prems)
  }

  /**
   * Reinserts the lemma goals, which were filtered out before matching, so results line up
   * one-to-one with goal_infos. Non-lemma goals consume the next result in order; lemma goals get
   * a non-continuing result with no renaming and consume nothing. goals_nodes must hold at least
   * one result per non-lemma goal.
   */
  def replay_add_lemmas_infos(goal_infos:List[Goalinfo], goals_nodes:List[SortGoalsToNodesResult]):List[SortGoalsToNodesResult] =
  if(goal_infos.isEmpty) List()
  else if(goal_infos.head.goaltype != proof.Lemmagoaltype && goal_infos.head.goaltype != proof.Speclemmagoaltype)
      goals_nodes.head::replay_add_lemmas_infos(goal_infos.tail , goals_nodes.tail)
    else SortGoalsToNodesResult(goal_infos.head, (Tree.null_tree, Treepath(List())), false, None, List(), None)::
  replay_add_lemmas_infos(goal_infos.tail , goals_nodes)

  /**
   * Default matching merges goals and old subtrees by ascending fromrule numbers; with no old
   * subtrees left, every remaining goal stops replaying.
   */
  def replay_sort_goals_to_nodes_h(new_concl:Seq, new_prems:List[Seq], goal_infos:List[Goalinfo], old_concl:Seq,
                                   old_subtr_and_paths:List[(Tree, Treepath)],
                                   oldinfos_split:List[List[Goalinfo]],
                                   old_optren:Option[(List[Xov], List[Xov])],
                                   adjusttopolymorphic : Boolean,
                                   csig:Currentsig):List[SortGoalsToNodesResult] = {
    if(goal_infos.isEmpty) List()
    else if(old_subtr_and_paths.isEmpty) goal_infos.map(x =>
      SortGoalsToNodesResult(x, (Tree.null_tree, Treepath(List())), false, None, List(), old_optren))
    else {

      val no_of_goal = goal_infos.head.fromrule
      // An old sequent leaf counts as fromrule 0. Example: goals [1,3] against old [1,2,3] pairs 1
      // with 1, skips old 2 (the final else drops an old subtree whose number is below the
      // goal's), then pairs 3 with 3.
      val ogono = if(old_subtr_and_paths.head._1.seqp) 0 else old_subtr_and_paths.head._1.comment.cominfo.fromrule

      //alter goalinfo wird gar nicht mehr gebraucht; also einfach continue_replay=false setzen
      if(no_of_goal < ogono)
        // A goal numbered below the current old subtree has no old counterpart; the goal and its
        // premise are consumed while the old list stays.
        SortGoalsToNodesResult(goal_infos.head, (Tree.null_tree, Treepath(List())), false, None, List(), old_optren)::
          replay_sort_goals_to_nodes_h(new_concl, new_prems.tail, goal_infos.tail, old_concl,
            old_subtr_and_paths, oldinfos_split, old_optren, adjusttopolymorphic, csig)
      else if(no_of_goal == ogono || (old_subtr_and_paths.length == 1 && oldinfos_split.length == 1)) {
        // Equal numbers pair up; a last single old subtree is also paired with a goal numbered
        // above it, and both lists advance.
        val (old_subtr, old_path) = old_subtr_and_paths.head
        val (old_subtr_morph, optadjustmorph) = adjust_concl_morph(old_subtr, csig, adjusttopolymorphic)
        val new_optren = adjust_optren(old_concl, old_subtr_morph.concl, old_optren, new_concl, new_prems.head)
        SortGoalsToNodesResult(goal_infos.head, (old_subtr_morph, old_path), true, optadjustmorph, oldinfos_split.head, new_optren)::
          replay_sort_goals_to_nodes_h(new_concl, new_prems.tail, goal_infos.tail, old_concl,
            old_subtr_and_paths.tail, oldinfos_split.tail, old_optren, adjusttopolymorphic, csig)
      }
      else replay_sort_goals_to_nodes_h(new_concl, new_prems, goal_infos, old_concl,
        old_subtr_and_paths.tail, oldinfos_split.tail, old_optren, adjusttopolymorphic, csig)
    }
  }

  /**
   * Tells whether the first formula on the chosen side of the sequent is a plfma; an empty side
   * prints an error and gives false.
   */
  def is_assertprem(oldseq:Tree, leftp:Boolean) : Boolean = {
    val antsuc = if(leftp) oldseq.ant else oldseq.suc
    if(antsuc.isEmpty) {
      System.err.println("Premise of annotation " + (if(leftp) "left" else "right") + " has empty " +
        (if(leftp) "antecedent" else "succedent"))
      return false }
    else antsuc.head.plfmap }

  /**
   * Reorders old subtrees when the old and new versions of the tl rule generator produce the same
   * premises in a different order, renumbering fromrule so the old subtrees follow the new order.
   */
  def adjust_tl_rule_prem_order(rule_name:String, rule_arg:Rulearg,
                                old_realsubtr:List[Tree], old_realinfos_split:List[List[Goalinfo]],
                                oldprems0:List[Tree], newprems0:List[Tree], heu_info:Lreplayheuinfo0) :
  (List[Tree], List[List[Goalinfo]], Lreplayheuinfo0) = {

    // Any mismatch (non-sequent premises, different count, different set) prints an error and
    // returns the inputs unchanged, as does an identical order.
    if(!oldprems0.forall(_.seqp)) {
      System.err.println("Internal error: old version of gen_tlrule_arg generates non-sequents as premises");
      return (old_realsubtr, old_realinfos_split, heu_info) }
    else if(!newprems0.forall(_.seqp)) {
      System.err.println("Internal error: new version of gen_tlrule_arg generates non-sequents as premises");
      return (old_realsubtr, old_realinfos_split, heu_info) }
    else if(newprems0.length != oldprems0.length) {
      System.err.println("Internal error: old and new version of gen_tlrule_arg generate different number of premises");
      return (old_realsubtr, old_realinfos_split, heu_info) }
    else if(!Primitive.set_equal(newprems0, oldprems0)) {
      System.err.println("Internal error: old and new version of gen_tlrule_arg generates a different set of premises");
      return (old_realsubtr, old_realinfos_split, heu_info) }
    else if(newprems0 == oldprems0) {
      System.out.println("No adjustment necessary for rule " + rule_name);
      return (old_realsubtr, old_realinfos_split, heu_info) }
    else {
      // For each new premise, ixs holds its 0-based index in the old premise list.
      val ixs = newprems0.map(x => oldprems0.indexOf(x))
      if(ixs.contains(-1)) {
        System.err.println("Internal error: cannot find premise when adjusting premise order");
        return (old_realsubtr, old_realinfos_split, heu_info) }

      // fromrule of each old subtree: open leaves take it from their goal info, other nodes from
      // their comment.
      val oldfroms = Primitive.Map2((oldtr:Tree, oldgis:List[Goalinfo]) => if(oldtr.seqp) oldgis.head.fromrule else
        oldtr.comment.cominfo.fromrule, old_realsubtr, old_realinfos_split)

      val o = oldfroms.sortWith( (x, y) => x < y)
      if(oldfroms != o) System.err.println("Warning: Old premises have non-ascending fromrule information"  + oldfroms)

      // Example: old premises [A,B], new [B,A] give ixs [1,0]; slot 1 takes the old subtree with
      // fromrule 2 and slot 2 the one with fromrule 1. Slots without an old subtree are dropped.
      val reordered = (0 until ixs.length).toList.flatMap(n => {
        val oldix = ixs(n)
        val oldfromix = oldfroms.indexOf(oldix+1)
        if(oldfromix == -1) None
        else {
          val oldtr = old_realsubtr(oldfromix)
          val oldgis = old_realinfos_split(oldfromix)

          // The new number n+1 is written into the goal info for leaves and into the Cosicomment
          // for inner nodes, which this cast requires.
          if(oldtr.seqp) Some((oldtr, List(oldgis.head.copy(fromrule=n+1))))
          else {
            val oldcom = oldtr.comment
            val newgi = oldcom.cominfo.copy(fromrule = n+1)
            val newcom = oldcom.asInstanceOf[Cosicomment].copy(cominfo=newgi)
            Some((oldtr.setComment(newcom), oldgis))
          }}})

      System.out.println("Adjusted rule " + rule_name)

      val (adj_subtr, adj_ginfos_split) = reordered.unzip
      // The replay tree is rebuilt with the reordered children, keeping node kind, conclusion and
      // comment, and the split goal infos are flattened back into one list.
      val adj_heu_info = heu_info.copy(lreplaytree=heu_info.lreplaytree match {
        case x:Seq => x
        case Vtree(z, _, zc, zpn) => Vtree(z, adj_subtr, zc, zpn)
        case Btree(z, _, bo, zc, zpn) => Btree(z, adj_subtr, bo, zc, zpn)
        case Ttree(z, _, tb, zc, zpn) => Ttree(z, adj_subtr, tb, zc, zpn) },
        lreplaygoalinfos=adj_ginfos_split.flatten)

      return (adj_subtr, adj_ginfos_split, adj_heu_info)
    }
  }

  /**
   * Pairs each new goal with an old subtree, or marks that none matches, and returns one result
   * per entry of goal_infos.
   */
  def replay_sort_goals_to_nodes(mess:String, rule_name:String, rule_arg:Rulearg, new_tree:Tree, goal_infos:List[Goalinfo],
                                 old_tree:Tree, old_goal_infos:List[Goalinfo],
                                 old_subtr_and_paths:List[(Tree, Treepath)], oldinfos_split:List[List[Goalinfo]],
                                 old_optren:Option[(List[Xov], List[Xov])],
                                 adjusttopolymorphic : Boolean, csig:Currentsig) = {
    val old_concl = old_tree.concl

    //alte und neue infos fuer die lemma goals rausfiltern
    val (real_goalinfos, real_prems) = ListFct.FilterNot2( (x:Goalinfo, p:Seq) => x.goaltype == proof.Lemmagoaltype || x.goaltype == proof.Speclemmagoaltype,
      goal_infos, new_tree.prems )

    // Old open leaves are removed with their goal infos, so new goals are matched only against old
    // subtrees that carry a rule application.
    val (old_realsubtr_and_paths, old_realinfos_split) = ListFct.FilterNot2( (x:(Tree, Treepath), y:List[Goalinfo]) => x._1.seqp,
      old_subtr_and_paths, oldinfos_split)

    val goals_nodes0 = if(real_goalinfos.isEmpty) List()
    else if(real_goalinfos.length == 1 && old_realinfos_split.length == 1) {
      val (old_subtr, old_path) = old_realsubtr_and_paths.head
      val (old_subtr_concl_morph, optadjustmorph) = adjust_concl_morph(old_subtr, csig, adjusttopolymorphic)

      List(SortGoalsToNodesResult(real_goalinfos.head, (old_subtr_concl_morph, old_path), true, optadjustmorph,
        old_realinfos_split.head, adjust_optren(old_concl, old_subtr_concl_morph.concl, old_optren, new_tree.concl, real_prems.head))) }
    else rule_name match {
      // Rules whose premise order depends on formulas or constructors get dedicated matching;
      // every other rule is merged by fromrule numbers.
      case "case distinction" => sort_goals_to_nodes_case_distinction(mess, rule_name, rule_arg, new_tree, real_prems,
        real_goalinfos, old_concl, old_realsubtr_and_paths, old_realinfos_split, old_optren, adjusttopolymorphic, csig)
      case "structural induction"|"constructor cut" =>
        // Unfiltered goal_infos are passed as well so that find_gen can see the generator in any
        // goal info.
        sort_goals_to_nodes_structind(mess, rule_name, rule_arg, new_tree, real_prems, goal_infos,
          real_goalinfos, old_tree, old_goal_infos, old_realsubtr_and_paths, old_realinfos_split, old_optren,
          adjusttopolymorphic, csig)
      case _ => replay_sort_goals_to_nodes_h(new_tree.concl, real_prems, real_goalinfos, old_concl,
        old_realsubtr_and_paths, old_realinfos_split, old_optren, adjusttopolymorphic, csig) }

    // Results are aligned with goal_infos again, lemma goals included.
    replay_add_lemmas_infos(goal_infos, goals_nodes0)
  }


  //markiert im Beweisbaumfenster den Knoten, an dem das Replay aufgegeben wurde
  def mark_replay_position(local_heu_info:Lheuinfo, sysinfo:Systeminfo):Unit = orl({
    // Everything runs inside orl with () as fallback, so a missing replay info or failed lookup
    // leaves the window untouched instead of failing.
    if(!local_heu_info.lreplayheuinfop) fail
    val tree_path = local_heu_info.lreplaytreepath
    val lem_name = sysinfo.proofname
    // The proof window is chosen by matching its name against the current proof name.
    val tree_win = Primitive.find((tw:Treewininfo) => lem_name == tw.treewinname, sysinfo.proofwindows)
    val id = tree_win.treewinid

    DialogFct.draw_text_right_to_node(id, tree_path.thetreepath, "<== give up replay")
  }, ())

  /**
   * Stops replaying the current goal and returns the updated Devinfo. With replay_laterp the goal
   * may be tried again once before replay on it is removed.
   */
  def give_up_replay(local_heu_info:Lheuinfo, global_heu_info:Heuinfo,seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo,
                     replay_laterp:Boolean):Devinfo = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val c_tree = tree_info.treeinfotree
    val seq_info = tree_info.treeinfoinfos
    val cur_goal = sysinfo.currentgoal

    local_heu_info.lreplayheuinfop

    // True only when replay was postponed before, detected by the "already replayed once" tag on
    // the goal.
    val replay_againp = replay_laterp && orl({goalinfo.get_goal_heuristic_info("already replayed once"); true}, false)

    // A first postponement only adds the tag and keeps the Replay info; a second one, or an
    // ordinary give-up, removes the Replay info.
    val new_goalinfo =
      if(replay_laterp) {
        if(replay_againp)
          goalinfo.remove_goal_heuristic_info("Replay").remove_goal_heuristic_info("already replayed once")
        else goalinfo.set_goal_heuristic_info("already replayed once", Lnameheuinfo("")) }
      else goalinfo.remove_goal_heuristic_info("Replay")

    // Finds the next goal after the current one that still has Replay info.
    val next_goal =
      Misc.select_goal_if(1+cur_goal,
        x => orl({x.get_goal_heuristic_info("Replay"); true}, false),
        seq_info)

    // When replay runs with extra heuristics this function fails instead, leaving the reaction to
    // its caller.
    if(sysinfo.sysoptions.replaywithextraheusp) fail
    val new_sysinfo: Systeminfo = {
      // Reads as (abort option and not a repeat) or no later goal: then the position is marked and
      // the heuristics saved in the Replay info are reinstalled; otherwise the next replayed goal
      // becomes current and the window is refreshed first.
      if(sysinfo.sysoptions.abortifreplayfailedp && !replay_againp || next_goal <= cur_goal)
      {
        mark_replay_position(local_heu_info, sysinfo)
        sysinfo.heuristics_set (true,
          orl(sysinfo.get_heuristic_info("Replay").replayoldheuristics, Nil)) }
      else {
        val sy1 = sysinfo.setCurrentgoal(next_goal)
        val sy2 = c_tree.update_tree_window(seq_info, sy1, true, true)
        mark_replay_position(local_heu_info, sy2)
        sy2 }
    }

    // The updated goal info is stored at the index of the goal that was current on entry, even
    // when another goal becomes current.
    val new_treeinfo = Treeinfo(c_tree, Basicfuns.set(cur_goal, new_goalinfo, seq_info))
    devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo, unitinfotreeinfo= new_treeinfo))
  }

  //die tatsaechliche Arbeit von init-next-steps erledigen
  //anmerkung: new_tree ist ein tree (rev-pruf) oder ein seq und red_type zeigt an, was damit geschehen soll
  def replay_init_next_steps(mess:String, local_heu_info:Lreplayheuinfo0, global_heu_info:Replayheuinfo, new_almostequal:Boolean,
                         new_tree:Tree,red_type:kiv.rule.Redtype, goal_infos:List[Goalinfo], conclpath:Treepath,
                         in_devinfo:Devinfo, old_infos:List[Goalinfo], old_infos_split:List[List[Goalinfo]]):Devinfo = {

    // After a replayed rule step, gives each new goal its next Replay info (or removes it),
    // records unmatched goals, and installs the new tree or adjusted goal in Devinfo.
    val csig = in_devinfo.get_unitinfo.unitinfocursig
    val sysinfo = in_devinfo.devinfosysinfo
    val adjusttopolymorphic = sysinfo.sysoptions.replayadjusttopolymorphic
    val base = in_devinfo.devinfobase
    val old_tree = local_heu_info.lreplaytree
    val old_path = local_heu_info.lreplaytreepath
    val old_optren = local_heu_info.lreplayoptren
    val hist = old_tree.comment.comhist
    val rule_name = hist.histrulename
    val rule_arg = hist.histrulearg
    val old_subtr = old_tree.subtr
    // Child paths extend the old node's path by 1-based child numbers: path [2,1] with three
    // subtrees gives [2,1,1], [2,1,2], [2,1,3].
    val old_subtr_and_paths = Primitive.Map2((tr:Tree, n:Int) => (tr, Treepath(old_path.thetreepath :+ n)), old_subtr, List.range(1, old_subtr.length+1))

    val goals_nodes = replay_sort_goals_to_nodes(mess, rule_name, rule_arg, new_tree, goal_infos, old_tree, old_infos,
      old_subtr_and_paths, old_infos_split, old_optren, adjusttopolymorphic, csig)

    // Results must stay aligned with goal_infos; any other count stops with an error.
    if(goals_nodes.length != goal_infos.length) Basicfuns.break("REPLAY-SORT-GOALS-TO-NODES changed number of goal infos!")

    //remove continue-replay umsetzen
    val new_goal_infos =goals_nodes.map(goals_nodes => {
      if(goals_nodes.continuereplay)
        goals_nodes.ginfo.set_goal_heuristic_info("Replay", Lreplayheuinfo0(goals_nodes.treetreepath._1, goals_nodes.treetreepath._2,
          goals_nodes.subtrginfos, goals_nodes.optrenaming,
          goals_nodes.optadjustmorphism, new_almostequal))
      else goals_nodes.ginfo.remove_goal_heuristic_info("Replay") })

    // Goals that stop replaying, other than lemma goals, are collected; mapremove drops the
    // entries where the function fails.
    val bad_infos = Primitive.mapremove((x:SortGoalsToNodesResult) => if(!x.continuereplay && x.ginfo.goaltype != proof.Lemmagoaltype &&
      x.ginfo.goaltype != proof.Speclemmagoaltype) x.ginfo else fail, goals_nodes)

    if(bad_infos.nonEmpty)
      mark_replay_position(local_heu_info, sysinfo)

    // Each step with unmatched goals adds a "no matching node" record to the front of the global
    // Replay info's list.
    val new_sysinfo = if(!bad_infos.isEmpty) {
      val param_no_matching_node="Found no matching node.~*"
      val new_replayinfo = Replayinfo(param_no_matching_node,
        "       Reuse: "+param_no_matching_node, new_tree.concl,
        if(new_tree.seqp)
          if(goal_infos.isEmpty) kiv.proof.Goalinfo.default_goalinfo else goal_infos.head
        else new_tree.comment.cominfo,
        old_tree.concl, hist)
      val replay_heuinfo = sysinfo.get_heuristic_info("Replay")
      sysinfo.set_heuristic_info("Replay",
        replay_heuinfo.setReplayinfos(new_replayinfo::replay_heuinfo.replayinfos))}
    else sysinfo

    if(new_goal_infos.length != goal_infos.length) Basicfuns.break("init-next-steps-h changed number of goal infos!")

    val devinfo = in_devinfo.set_devinfosysinfo(new_sysinfo)
    //adjust-goalinfo/process-rule-result-goalinfos ok
    val devinfo1 =
      // A leave-out message means no rule was applied, so only the goal info is adjusted; this
      // needs an adjust reduction type and exactly one goal info.
      if(ReplayAdjust.leave_out_message(mess)) {
        if(!red_type.adjustredtypep)
          fail
        if(new_goal_infos.length != 1)
          Basicfuns.print_error_fail(Prettyprint.lformat("replay-INIT-NEXT-STEPS: ~A new goalinfos instead of 1?", new_goal_infos.length))
        devinfo.adjust_goalinfo(new_goal_infos.head) }
      else {
        // Otherwise the new tree must come from a refinement and replaces the goal at conclpath.
        if(!red_type.refineredtypep)
          fail
        val devinfo11 = devinfo.update_treeinfo(Treeinfo(new_tree, new_goal_infos), conclpath)
        // When no open goals remain, the heuristics saved in the Replay info are reinstalled, Nil
        // if none were saved.
        val finishedp = 0 == devinfo11.devinfosysinfo.sysopengoals
        if(!finishedp) devinfo11
        else {
          var sysinfo = devinfo11.devinfosysinfo
          sysinfo = sysinfo.heuristics_set(false, orl(sysinfo.get_heuristic_info("Replay").replayoldheuristics, Nil))
          devinfo11.set_devinfosysinfo(sysinfo) } }

    devinfo1
  }

  /**
   * Rule names whose premise order is compared between the old and new tl rule generator when the
   * option for that check is set.
   */
  val gen_tlrulearg_rules=List("annotation right", "annotation left", "tl assign right", "tl assign left",
    "tl atomic call", "tl choose right", "tl choose left", "tl if right", "tl if left", "tl if positive right",
    "tl if positive left", "tl if negative right", "tl if negative left", "tl let right", "tl let left",  "tl or right",
    "tl or left", "tl skip right", "tl skip left", "tl abort right", "tl abort left", "tl throw right", "tl throw left",
    "tl try right", "tl try left", "tl while right", "tl while left", "tl while unwind right",
    "tl while unwind left", "tl while exit right",  "tl while exit left", "tl assert right", "tl assert left")

  /**
   * Performs one replay step for a goal: reapplies the rule of the old node it points to, adjusts
   * the result and continues with the new premises.
   */
  def replay_proof_fit(heu_info:Lreplayheuinfo0, global_heu_info:Replayheuinfo, seq:Seq, goalinfo:Goalinfo,
                       devinfo:Devinfo):Devinfo = {

    val old_tree = heu_info.lreplaytree
    val old_treepath = heu_info.lreplaytreepath
    val old_infos = heu_info.lreplaygoalinfos
    // Old goal infos are split per old subtree, which needs exactly one info per old premise;
    // otherwise replay breaks.
    val old_infos_split0 = if(old_tree.premno == old_infos.length)
      TreeFct.divide_goalinfos(old_tree.subtr, old_infos)
    else Basicfuns.breakany("not the right number of goalinfos for divide-goalinfos")
    val old_almostequal = heu_info.lreplayalmostequal
    val options = global_heu_info.replayoptions

    // Check if it is a start-sequent:
    if(old_tree.seqp) {
      // The old node was an open goal, so there is no rule to replay and replay on this goal
      // stops.
      give_up_replay(heu_info, global_heu_info, seq, goalinfo, devinfo, false)
    }
    else {
      val realnexts0 = old_tree.subtr
      val oldseq = old_tree.concl
      val oldcom = old_tree.comment match { case c:Cosicomment => c }
      val oldcomtext = oldcom.comtext
      val hist = oldcom.comhist
      val oldinfo = oldcom.cominfo
      val old_heu = hist.histheuname
      val rule_name = hist.histrulename
      val rule_args = hist.histrulearg
      val unit_info = devinfo.get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      val tree_info = unit_info.unitinfotreeinfo
      val opengoals = tree_info.treeinfotree
      val oldinfos = tree_info.treeinfoinfos
      val all_rules = sysinfo.allrulebags
      // The almost-equal flag survives only while the current sequent stays almost equal to the
      // old one.
      val almeq_seq = old_almostequal && seq.almost_equal_seq(oldseq)

      val optren = heu_info.lreplayoptren
      // Adapts and applies the old rule with its argument to the current sequent under the
      // renaming and morphism carried in the Replay info.
      val (rule_res, res_mess, res_str, step_sysinfo0) =
        adjust_apply_rule_on_goal(hist, seq, goalinfo, old_tree, old_treepath, optren, oldinfo, devinfo, all_rules,
          options, global_heu_info, old_infos_split0, heu_info.lreplayoptmorphism)

      // The Devinfo passed on keeps the sysinfo from before the step; step_sysinfo0 is used only
      // to build the new tree and pattern infos.
      val new_sysinfo = sysinfo

      // A give-up message stops replay; the replay-later message allows the goal one more try.
      if(giveup_message(res_mess)) {
        val devinfo2 = devinfo.set_devinfosysinfo(new_sysinfo)
        give_up_replay(heu_info, global_heu_info, seq, goalinfo, devinfo2, res_mess==ReplayAdjust.param_replay_later)
      }
      else {
        val (realnexts, old_infos_split, heu_info_adjusted) =
          // With the check enabled and a tl rule applied, the rule is applied again under the old
          // generator version to learn the old premise order.
          if(!leave_out_message(res_mess) && devinfo.devinfosysinfo.sysoptions.checkreorderingoftlpremises &&
          Replay.gen_tlrulearg_rules.contains(rule_name)) {
            import TLRuleGenerator.oldversion
            // The global generator flag is switched only for this call; the catch returns a value
            // so the reset below still runs after an exception.
            oldversion = true
            val (old_rule_res, old_res_mess, _, _) = try {
              adjust_apply_rule_on_goal(hist, seq, goalinfo, old_tree, old_treepath,
                optren, oldinfo, devinfo, all_rules, options, global_heu_info, old_infos_split0, heu_info.lreplayoptmorphism)
            } catch {
              case _:Throwable => {
                System.err.println("Internal error: calling old gen_tlrule_arg did not work")
                (null, "wrong", "", new_sysinfo) }
            }
            oldversion = false
            // If the old-version run did not succeed cleanly, the old premise order is kept.
            if(old_res_mess != ReplayAdjust.param_no_message) {
              System.err.println("Internal error: calling old gen_tlrule_arg did not work")
              (realnexts0, old_infos_split0, heu_info)
            }
            else {
              val oldprems = old_rule_res.redtree.subtr
              val newprems = rule_res.redtree.subtr
              adjust_tl_rule_prem_order(rule_name, rule_args, realnexts0, old_infos_split0,
                oldprems, newprems, heu_info) }
          }
          else (realnexts0, old_infos_split0, heu_info)

        val (new_tree, new_infos0, stopbuttonpressed, name1, red1) = {
          val name1 = rule_res.rulename
          val red1 = rule_res.ruleredtype
          // A leave-out message keeps the current sequent as the "tree", with its goal info as the
          // only new goal.
          if(leave_out_message(res_mess)) (seq, List(goalinfo), false, name1, red1)
          else {
            // Both TL variants are looked up under the single rule name "TL".
            val name1a = if(List("TL left", "TL right").contains(name1)) "TL" else name1
            val realrule = KivRules.get_rule(name1a, all_rules)
            // Only when the sequent is unchanged and the option is on, the fromrule numbers of the
            // old non-lemma premises are passed on to the update.
            val nopredtest_prems =
              if(!options.replaystepsoldsimpstrongp) None
              else if(oldseq!=seq) None
              else {
                Some(Primitive.FlatMap2((oldtr:Tree, oldginfos:List[Goalinfo]) => if(oldtr.seqp)
                  if(oldginfos.head.goaltype == proof.Lemmagoaltype || oldginfos.head.goaltype == proof.Speclemmagoaltype) List()
                  else List(oldginfos.head.fromrule) else
                  if(!oldtr.comment.cosicommentp) List()
                  else List(oldtr.comment.cominfo.fromrule), realnexts, old_infos_split)) }

            // If symbolic execution or tl step nosplit now came out as a simplifier step, the
            // comment names the simplifier heuristic.
            val old_heu11 = if(rule_res.rulename == "simplifier" && List("symbolic execution", "tl step nosplit").contains (old_heu)) "simplifier"
                           else old_heu
            val (new_tree00, new_infos00, stopbuttonpressed) =
              Update.update_plus_comment(old_heu11, rule_res, goalinfo,
                nopredtest_prems, realrule.update, step_sysinfo0, base, oldcomtext)
            (new_tree00, new_infos00, stopbuttonpressed, name1, red1) } }

        val new_infos =
          // Steps from pattern-based heuristics have their pattern heuristic infos carried over
          // from the old premises into the new goal infos.
          if(!leave_out_message(res_mess) && (old_heu == "module specific" || old_heu == "use patterns")) {
            val old_stepinfos = Primitive.Map2((tr:Tree, oldinfos:List[Goalinfo]) => if(tr.seqp) oldinfos.head else tr.comment.cominfo,
              realnexts, old_infos_split)

             val step_devinfo = devinfo.set_devinfosysinfo(step_sysinfo0)
            ReplayAdjust.update_patterns_heuinfos(seq, old_stepinfos, new_infos0, oldinfo, step_devinfo)
          }
          else new_infos0

        val new_devinfo0 = devinfo.set_devinfosysinfo(new_sysinfo)
        // A pressed stop button is recorded in Devinfo before the next steps are set up.
        val new_devinfo = if(stopbuttonpressed) new_devinfo0.update_devinfo_on_stop else new_devinfo0
        replay_init_next_steps(res_mess, heu_info_adjusted, global_heu_info, almeq_seq, new_tree, red1,
          new_infos, goalinfo.goaltreepath, new_devinfo, old_infos, old_infos_split) }
    }
  }

  /**
   * Entry point of the replay heuristic for one goal, reading the global Replay info from sysinfo
   * and the local one from the goal.
   */
  def h_replay_proof(seq:Seq,goalinfo:Goalinfo,devinfo:Devinfo):Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    val global_heu_info = sysinfo.get_heuristic_info("Replay").asInstanceOf[Replayheuinfo]

    // If replay_proof_fit fails, a message is printed and replay on the goal stops.
    orl({
      val local_heu_info = goalinfo.get_goal_heuristic_info("Replay").asInstanceOf[Lreplayheuinfo0]
      orl(replay_proof_fit(local_heu_info, global_heu_info, seq, goalinfo, devinfo),
      { println("h-replay-proof: unexpected failure in REPLAY-PROOF-FIT")
        give_up_replay(local_heu_info, global_heu_info, seq, goalinfo, devinfo,false )})},
    {
      // If the goal's own Replay info cannot be fetched, replay stops using an empty name info in
      // its place.
      give_up_replay(Lnameheuinfo(""), global_heu_info, seq, goalinfo, devinfo, false) })
  }

}
