package kiv.rule

import kiv.expr.{Expr, Exprfuns, FormulaFct, Xov}
import kiv.expr.Vars.vars_exprlist
import kiv.heuristic.{Lcntexinfo, Lcutinfo, Lheuinfo, Linductioninfo, Lquantinfo, Lsimpheuinfo, Oldstatevarsinfo}
import kiv.printer.Prettyprint.lformat
import kiv.prog.Proc
import kiv.proof.{Fmainfo, Goalinfo, Tree}
import kiv.proofreuse.Fmaidentifier
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail, set}
import kiv.util.ListFct.remove_element
import kiv.util.Primitive.{detunion_eq, disjoint_eq, make_list, mapremove, Map2, mk_union_eq, snds}
import kiv.util.Typeerror

/*4 The functions in this file modify the goalinfo dependent on the rule application. */

trait UpdateFunctionsGoalinfo {
  // Mixed into Goalinfo; every method reads and sets the formula infos of this goalinfo, so
  // positions follow the current antfmainfos and sucfmainfos.
  this: Goalinfo =>

  /*4 General update functions, used in update_generic, */

  /*a [[del_fmainfo fma_pos goalinfo]] zeiht die Formel an Stelle
     [[fma_pos]] aus der Seite heraus, aus der diese Stelle ist. */

  def del_fmainfo(fma_pos: Fmapos) =
    // Positions are 1-based. Only the side named by theloc loses an info.
    if (fma_pos.theloc.leftlocp) {
       val pos = fma_pos.thepos
      setAntfmainfos(remove_element(pos, antfmainfos))
    }
    else {val pos = fma_pos.thepos
         setSucfmainfos(remove_element(pos, sucfmainfos))}

  /*a removes instantiations from infos which contain introduced variables */

  def remove_substs_for_introduced_vars(vars: List[Xov]) = {
     // orl falls back to Nil when an entry is missing, so all three keys are written below even on
     // a goal without them.
     val qsubstinfo = orl(get_goal_heuristic_info("quantinst").thelquantinfo,Nil)
     val lsubstinfo = orl(get_goal_heuristic_info("lemma substitutions").thelquantinfo,Nil)
     val alcntexinfo = orl(get_goal_heuristic_info("constructor cut").cutvarlist, Nil)
     val qsubstinfo1 = mapremove ((x:(Expr, List[List[Expr]])) =>
       {val tlis = x._2
        // Keeps only the instantiation lists that mention none of the introduced variables.
        val rtlis = tlis.filter (tli => disjoint_eq(vars,vars_exprlist(tli)))
        if(!rtlis.isEmpty) (x._1,rtlis) else throw fail},
       qsubstinfo)
     val lsubstinfo1 = mapremove ((x:(Expr, List[List[Expr]])) =>
       {val tlis = x._2
        val rtlis = tlis.filter (tli => disjoint_eq(vars,vars_exprlist(tli)))
        if(!rtlis.isEmpty) (x._1,rtlis) else throw fail},
       lsubstinfo)
     // Entries keyed by an introduced variable keep their key but lose all collected terms.
     val alcntexinfo1 = alcntexinfo.map(apa =>
       if(vars.contains(apa._1)) (apa._1, (Nil:List[Expr])) else apa)

     set_goal_heuristic_info("lemma substitutions",new Lquantinfo(lsubstinfo1)).
     set_goal_heuristic_info("quantinst",new Lquantinfo(qsubstinfo1)).
       set_goal_heuristic_info("constructor cut",new Lcntexinfo(alcntexinfo1))
  }

  /*4 update parts of goalinfo */

  /*a [[update_insts]] adds [[taulist]] to the instantiations stored for [[phi]] under [[localheuinfoname]].
       If [[dopreferencep]] is true the preferant-info in the goalinfo is set. */

  def update_insts(taulist: List[Expr], phi: Expr,
                   preferantp: Boolean, dopreferencep: Boolean, localheuinfoname : String ) = {
     val locheuinfo = orl(get_goal_heuristic_info(localheuinfoname).thelquantinfo, List())
     // indexWhere gives -1 when phi has no entry, so pos 0 means absent. Otherwise pos is the
     // 1-based index that set expects; a match at index 2 gives pos 3.
     val pos = locheuinfo.indexWhere(entry => phi == entry._1) + 1
      val newlocheuinfo =
        // A new formula gets its entry at the front. An existing entry gets taulist prepended to
        // its list of term lists.
        if(pos == 0) (phi, List(taulist))::locheuinfo
        else set(pos, (phi, taulist::locheuinfo(pos - 1)._2), locheuinfo )
     val goalinfo1 = set_goal_heuristic_info(localheuinfoname, new Lquantinfo(newlocheuinfo))
     if (dopreferencep)
        goalinfo1.set_goal_heuristic_info("preferant", new Linductioninfo(preferantp))
     else
       goalinfo1
  }

  /*a Returns no info if the tree has no premises, otherwise the unchanged goalinfo. */
  def update_pl_fmas[A](tree: Tree): List[Goalinfo] =
    // Callers such as update_generic take .head of the result, so they rely on the tree having
    // premises.
    if (tree.premno == 0) Nil
       else List(this)

  /*4 Function for heuristics, */

  def update_cutinfo[A](phi: Expr) : Goalinfo = {
     val oldcuts = orl(get_goal_heuristic_info("cut").cutfmalist, Nil)
     // The newest cut formula goes first in the "cut" list.
     set_goal_heuristic_info("cut", Lcutinfo(phi::oldcuts))
  }
  /*a [[update_constructor_cutinfo fmaboolli]] updates the entry in the goalinfo
     which stores the cutformulas (for constructorcut).
     [[(phi::Phi ::tl)]] is the assoc-entry in [[alist]] for [[tl]], Phi is the list of pattern variables
     which have the same sort as the cut-var P.
     Furthermore updates the constructorcut-entry in the goalinfo.
   */
  def update_constructor_cutinfo(fmaboolli: List[(Expr,Boolean)]) : List[Goalinfo] = {
    val oldlinfo : Lheuinfo = orl(get_goal_heuristic_info("constructor cut"),
      ConstructorCutFct.mk_empty_lcntexheuinfo)
    val oldcuts = oldlinfo.cutvarlist
    // Only the first conjunct of each formula is used; its term1 is the cut variable and its term2
    // the constructor term.
    val fmali = fmaboolli.map(_._1.split_conjunction.head)
    val preferantpli:List[Boolean] = snds(fmaboolli)
    if(fmali.isEmpty)
      throw print_error_anyfail(lformat("empty fmali in update-constructor-cutinfo"))
    else {
      val cut_var = fmali.head.term1 // assumes strict order on split_conjunction
      val cutsort = cut_var.typ
      val patvars = mk_union_eq(fmali.map(_.vars))
      // Keeps the pattern variables that have the cut variable's sort, leaving out the cut
      // variable itself.
      val newvars = patvars.filterNot(avar =>
        if(avar != cut_var) avar.typ != cutsort else true)

      // One goalinfo per formula, each paired with its own flag for setDonotconsiderp. When the
      // cut term is not a variable, only that flag changes.
      Map2(
        (phi: Expr, ignorep: Boolean) =>
          (if (!cut_var.xovp) this else
            set_goal_heuristic_info("constructor cut", Lcntexinfo(UpdateFunctions.inc_cut_quant(cut_var.asInstanceOf[Xov], if(phi.term2.app) phi.term2.fct else phi.term2, newvars, oldcuts)))
            ).setDonotconsiderp(ignorep),
        fmali, preferantpli)
    }
    }

  /*a [[update_switch fpos]] moves the formula info at [[fpos]] to the front
         of its side (antecedent or succedent). */

  def update_switch(fpos: Fmapos) = {
    val (no, leftp) = (fpos.thepos, fpos.theloc.leftlocp)
    val fmainfos = if (leftp) antfmainfos else sucfmainfos
    // no is 1-based; a position past the side's length throws.
    val fmainfo = fmainfos(no - 1)
    val newinfos = fmainfo :: remove_element(no, fmainfos)
    if (leftp) setAntfmainfos(newinfos) else setSucfmainfos(newinfos)
  }

  /*a common update for applying a lemma, a proof lemma or a specification lemma */
  def update_apply_lemma_h(tree: Tree, rest: Rulerestarg, inductionp: Boolean): List[Goalinfo] = {
    // Proof lemmas record instantiations under their own key. Lemmas and specification lemmas
    // share "lemma substitutions".
    val (info1, tli, heuinfoname) = rest match {
      case Prooflemrestarg(thelempath, thelemtermlist) =>
        (Goalinfo.prooflemma_goalinfo(thelempath), thelemtermlist, "prooflemma substitutions")
      case Lemrestarg(thelemrest, thelemtermlist) =>
        (Goalinfo.lemma_goalinfo(thelemrest), thelemtermlist, "lemma substitutions")
      case Speclemrestarg(thespeclemrestarg) =>
        (Goalinfo.speclemma_goalinfo(thespeclemrestarg), thespeclemrestarg.pllemmagtisulist.sutermlist, "lemma substitutions")
      case _ =>
        throw Typeerror(List("Typeerror at update_apply_lemma: Rulerestarg is none of Prooflemrestarg, Lemrestarg, Speclemrestarg"))
    }
    val lem = tree.prem(1)
    // The lemma sequent Ant |- Suc becomes one formula, /\Ant -> \/Suc, which is the key for the
    // stored instantiations.
    val lemfma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lem.ant), FormulaFct.mk_disjunction(lem.suc))
    val snd_prem = tree.prem(2)
    val thrd_prems = tree.prems.drop(2)
    // Without inductionp the option is empty, so update_apply_lemma_aux requires exactly one
    // premise after the second.
    val indlemp = if (inductionp) lem.remnumexpr.indlem_content else Option.empty
    UpdateFunctions.update_apply_lemma_aux(snd_prem, thrd_prems, this, info1, lem,
      lemfma, indlemp, tli, heuinfoname)
  }

  def update_switch_left(fma_pos: Fmapos): Goalinfo = {
    val no = fma_pos.thepos
    val left_info = antfmainfos
    val fmainfo = left_info(no - 1)
    setAntfmainfos(fmainfo :: remove_element(no, left_info))
  }

  def update_switch_right(fma_pos: Fmapos): Goalinfo = {
    val no = fma_pos.thepos
    val right_info = sucfmainfos
    val fmainfo = right_info(no - 1)
    setSucfmainfos(fmainfo :: remove_element(no, right_info))
  }

  /*a updates the call infos of the first succedent formula after a call of [[n]] */
  def adjust_call_right_info(n: Proc, rest: Rulerestarg): Goalinfo = {
    val fin_r = sucfmainfos
    val fin = fin_r.head
    val cs1 = fin.callinfos
    // Every earlier call loses its last-call flag before the new call is recorded with the flag
    // set, so only the newest call is marked last.
    val cs = UpdateFunctions.remove_last_call(cs1)
    val new_cs = UpdateFunctions.call_right_info_h(n, cs, rest)
    setSucfmainfos(fin.setCallinfos(new_cs) :: fin_r.tail)
  }

  /*a updates the call infos of the first antecedent formula after a call of [[n]] */
  def adjust_call_left_info(n: Proc, rest: Rulerestarg): Goalinfo = {
    val fin_l = antfmainfos
    val fin = fin_l.head
    val cs1 = fin.callinfos
    val cs = UpdateFunctions.remove_last_call(cs1)
    val new_cs = UpdateFunctions.call_left_info_h(n, cs, rest)
    setAntfmainfos(fin.setCallinfos(new_cs) :: fin_l.tail)
  }

  /*a update after an assignment rule; renamed variables are added to the old state variables */
  def update_assign(tree: Tree, rest: Rulerestarg, antp: Boolean): List[Goalinfo] = {
    val fpos = rest.thefmaposrestarg
    // The assigned formula is moved to the front first; all later infos build on that order.
    val info0 = update_switch(fpos)
    val ren = if (rest.asgrenrestargp) rest.theasgrestrenaming else (Nil, Nil)
    // okp holds when the antecedent kept its length. Otherwise exactly one fresh formula info is
    // prepended for the added formula.
    val okp = tree.concl_2.ant.length == tree.prem(1).ant.length
    val assignfma = tree.concl_2.get_fma_from_fmapos(fpos)
    val parasg = assignfma.prog.leading_stm
    // An assignment counts as an accessor assignment when some plain assignment's left side,
    // shifted back, is not a variable.
    val is_accessor_assign = parasg.assignlist1.exists(asg =>
      asg.asgp && {
        val (left, _) = asg.vari.shift_var_term_back(asg.termAsExpr, true)
        !left.xovp
      })
    val info1a = if (is_accessor_assign) info0.set_simpheupredtest_flags(Lsimpheuinfo(true, false)) else info0
    // Renamed variables join the old state variables. Without a renaming, ren._2 is Nil and
    // nothing is added.
    val oldstatevars = orl(info1a.get_goal_heuristic_info("oldstatevars").oldstatevars, Nil)
    val info1 = info1a.set_goal_heuristic_info("oldstatevars",
      Oldstatevarsinfo(detunion_eq(oldstatevars, ren._2)))
    val info3 =
      if (okp) info1
      else {
        val new_info = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info1.maxfmaiden))
        val info2 = info1.setAntfmainfos(new_info :: info1.antfmainfos)
        if (!is_accessor_assign && tree.prem(1).ant.exists(_.conp))
          info2.set_simpheupredtest_flags(Lsimpheuinfo(true, false))
        else info2
      }
    // Only the first premise gets the extra formula info; every further premise shares info1.
    if (tree.premno == 1) List(info3)
    else if (antp) info3 :: List.fill(tree.premno - 1)(info1)
    else info3 :: List.fill(tree.premno - 1)(info1)
  }

  def update_generic(tree: Tree, rest: Rulerestarg): List[Goalinfo] = {
    val prms = tree.premno
    val infos0: List[Goalinfo] = make_list(prms, this)
    // update_pl_fmas yields one element here, because the list is nonempty only when premno is
    // positive.
    val infos1 = infos0.map(x => x.update_pl_fmas(tree).head)
    val fma_pos = rest.thefmaposrestarg
    fma_pos.thepos
    infos1.map(x => x.update_switch(fma_pos))
  }
}
