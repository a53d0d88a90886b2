/*
 * Implements elimination in sequent proofs, either through elimination lemmas or by splitting a
 * tuple selection into fresh component variables. Candidate rules come from matching each rule's
 * elimination terms against the sequent's terms. Local lemmas that could create a proof cycle are
 * filtered out. The chosen lemma or term is then turned into a proof tree that replaces the
 * matched terms with fresh variables. Entry points are the rule test, the interactive rule, the
 * rule-with-argument replay, and context-menu entries; all of them go through the same Ruleresult
 * builders.
 */
package kiv.rule

import kiv.command.{ContextFct, Ctxtarg}
import kiv.expr._
import kiv.expr.ExprConstrs.mktuple
import kiv.expr.Exprfuns.mkeq
import kiv.expr.FormulaFct.mk_conjunction
import kiv.expr.Variables.get_new_vars_for_types
import kiv.gui.{IOFunctions, OutputFunctions}
import kiv.instantiation.Instlist
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.proof._
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.rewrite.Simpllist
import kiv.signature.Currentsig
import kiv.signature.Currentsig.legalxovp
import kiv.signature.DefNewSig.new_xov_list
import kiv.signature.GlobalSig.mktupsel
import kiv.simplifier.{Csimpelim, Elimrule}
import kiv.util.{Basicfuns, Primitive, Typeerror}
import kiv.util.Basicfuns.{el2xl, orl}
import kiv.util.ListFct.{Filter2, member_eq}
import kiv.util.Primitive.{FlatMap, Map2, contains_eq, detdifference_eq, detunion_eq, fsts, mapremove, snds, subsetp_eq, unzipMap}

object ElimRule {
  /**
   * Pairs each rule with one instantiation for every sequent term that AC-matches one of the
   * rule's elimination patterns, collected through mapremove. The rule's elimination variables get
   * fresh names that avoid seqvars, typed under the match's type substitution, and are added to
   * the match substitution. `distinct` drops repeated pairs per rule, for example when two equal
   * terms match the same pattern.
   */
  def select_applicable_elim_rules(mvelimrules : List[Elimrule], terms : List[Expr], seqvars : List[Xov], seqallvars : List[Xov]) : List[(Elimrule, Instlist)] =
    FlatMap((mvelimrule : Elimrule) => {
      val lemma = mvelimrule.elimlemmainfo
      val mvterms = mvelimrule.elimtermlist
      val mvtvarinfo = mvelimrule.elimtermvarlist
      val nvars = mvelimrule.elimvarlist
      FlatMap((mvter : Expr) =>
        mapremove((ter : Expr) => {
          val (inst, _) = ter.acmatch_expr(mvter, Simpllist.null_acilist)
          val newvars = new_xov_list(nvars, seqvars, seqvars, true).map(_.typesubst(inst.tysubst))
          val adjsubst = inst.subst ++ (nvars zip newvars)
          (mvelimrule, Instlist(adjsubst, inst.tysubst))
        }, terms), mvterms).distinct
    }, mvelimrules)

  /**
   * Cheap test: the rule is offered if any elimination rule exists at all, or if some sequent term
   * is a tuple selection.
   */
  def apply_elim_test(seq : Seq, info : Goalinfo, devinfo : Devinfo) : Testresult = {
    val goaltype = info.goaltype
    val sysinfo = devinfo.devinfosysinfo
    val res = sysinfo.sysdatas.elimrulelist.nonEmpty ||
      seq.terms_of_seq(true, false).exists(_.is_tuplesel)
    if (res) Oktestres else Notestres
  }

  /**
   * An apply-lemma argument means lemma elimination; any other argument is treated as a selected
   * tuple-selection term.
   */
  def apply_elim_test_arg(seq : Seq, info : Goalinfo, devinfo : Devinfo,
                          real_arg : Rulearg) = {
    if(real_arg.applylemmaargp) apply_elim_lemma_test_arg(seq, info, devinfo, real_arg)
    else apply_tuple_elim_test_arg(seq, info, devinfo, real_arg)}

  def apply_tuple_elim_test_arg(seq : Seq, info : Goalinfo,
                                devinfo : Devinfo, real_arg : Rulearg) : Testresult = {
    // Succeeds only if the argument term is a tuple selection that literally occurs among the
    // sequent's terms.
    if(real_arg.termargp &&
       real_arg.theterm.is_tuplesel &&
       (seq.terms_of_seq(true, false) contains real_arg.theterm)
    ) Oktestres
    else Notestres
  }

  /**
   * Checks a replayed lemma argument: the lemma must exist and be usable as an elimination rule,
   * and its instantiation must touch only the lemma's free variables. After instantiation, at
   * least one right-hand term t of the left-side equations x = t must occur in the sequent. Every
   * failure, including exceptions caught by orl, yields Notestres through a non-local return.
   */
  def apply_elim_lemma_test_arg(seq : Seq, info : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = {
    val goaltype = info.goaltype
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val sysdatas = sysinfo.sysdatas
    val lemName = arg.applylemmaname
    val lemma_seq =
      arg.applylemmaoptspecinst match {
        case None =>
          val lemmaInfo = orl(base.theseqlemmas.get_lemma(lemName), return Notestres)
          orl({
            lemmaInfo.fail_if_lemma_not_good_for_current_proof(sysinfo, base)
            // note that this does not prevent loops when applying local lemmas
            if(!lemmaInfo.thelemma.good_as_elim_rule) return Notestres}, return Notestres)
          lemmaInfo.thelemma
        case Some((specName, instName)) =>
          val lemseq =
            orl(sysinfo.sysdatas.speclemmabases.get_speclemma_plus(specName, instName, lemName),
              return Notestres)
          if(!lemseq.good_as_elim_rule) return Notestres
          lemseq
      }

    // substitution part for the lemma_seq
    val oksubst = subsetp_eq(arg.applylemmainst.instvarlist, lemma_seq.free)
    if(!oksubst) return Notestres
    val theta = arg.applylemmainst
    // 1. adjust types
    val inst_lemma = lemma_seq.inst_seq(theta.subst, theta.tysubst, true, false)

    // The lemma's first succedent formula has the shape `[cond ->] (x1 = t1 ∧ ... ↔ rhs)`, and
    // only the equations' t side is inspected here.
    val phi = inst_lemma.suc.head
    val theequiv = if (phi.impp) phi.fma2 else phi
    val lhsofequiv = theequiv.fma1
    val xeqt_li = lhsofequiv.split_conjunction

    val seqterms = seq.terms_of_seq(true, false)
    val have_termp = xeqt_li exists {xeqt => seqterms contains xeqt.term2}
    if(!have_termp) return Notestres

    Oktestres
    }

  /**
   * Builds one button label per candidate, "lemmaname: instantiated lemma", paired with the
   * candidate itself. The recursion preserves list order, so the button position maps back to the
   * same list index.
   */
  def mk_elim_buttons(li : List[(Elimrule, Instlist)]) : List[(String, (Elimrule, Instlist))] = {
    if (li.isEmpty) Nil else {
      val lem = li.head._1.elimlemmainfo
      val instli = li.head._2
      val the_lem = lem.thelemma
      val the_subst_lem = the_lem.inst_seq(instli.subst, instli.tysubst, true, false)
      (xformat("~A: ~A", lem.lemmaname, the_subst_lem), li.head)::mk_elim_buttons(li.tail)}}

  /**
   * Reads the lemma shape directly: v is the left side of the first conjunct of the right-hand
   * side, looked under an existential if present, and must be a variable or the cast throws. xs0
   * are the equation variables x_i. tvars is v plus every other left-side variable. For `x = f(y)
   * ↔ ∃ z. y = g(x,z)`, v = y, xs0 = [x], tvars = [y].
   */
  def elimdom_rest(lemma_seq : Seq) =  {
    val phi0 = lemma_seq.suc.head
    val theequiv0 = if (phi0.impp) phi0.fma2 else phi0
    val lhsofequiv0 = theequiv0.fma1
    val xeqt_li0 = lhsofequiv0.split_conjunction
    val rhsequiv0 = theequiv0.fma2
    val v = (if(rhsequiv0.exp) rhsequiv0.fma else rhsequiv0).split_conjunction.head.term1.asInstanceOf[Xov]

    val xs0 = el2xl(xeqt_li0 map (_.term1))
    val ts0 = xeqt_li0 map (_.term2)
    val tvars = v :: detdifference_eq(lhsofequiv0.vars, v::xs0)
    (tvars, xs0)
  }

  def apply_elim_lemma(seq : Seq,
                       goalinfo : Goalinfo,
                       lemma_seq : Seq,
                       theta : Instlist,
                       csig : Currentsig) : (Tree, Instlist) = {
    // Instantiates the lemma so its x_i become fresh variables. Then the sequent is rewritten by
    // replacing each t_i with x_i, and the lemma's right-hand side is assumed. The second premise
    // is the rewritten sequent. When side conditions exist, a first premise must prove them from
    // the original sequent.
    val seqvars = seq.vars
    val seqallvars = seq.allvars
    val (tvars01, xs01) = elimdom_rest(lemma_seq)
    val (suvarlist, sutermlist) = unzipMap(theta.subst)
    val (vs,ts) = Filter2((x : Xov, y : Expr) => contains_eq(tvars01,x), suvarlist, sutermlist)
    val insttvars0 = tvars01.map(_.typesubst_xov(theta.tysubst))

    // chk insttvars = vs
    val insttvars = insttvars0.filter {x : Xov =>
      val legal = legalxovp(x, csig, seqallvars, csig.sortlist)
      legal.isEmpty || legal.get._2.isEmpty }

    val new_vars =
      new_xov_list(xs01.map(_.typesubst_xov(theta.tysubst)),
                   insttvars:::seqvars, insttvars:::seqallvars, true, true)
    // toMap keeps the last binding for a duplicate key, so when theta already maps some x_i, the
    // fresh variable replaces that binding.
    val adjvarlist = suvarlist:::xs01
    val adjtermlist = sutermlist:::new_vars
    val adjsubst = (adjvarlist zip adjtermlist).toMap

    val inst_lemma = lemma_seq.inst_seq(adjsubst, theta.tysubst, true, false)

    val phi = inst_lemma.suc.head
    val theequiv = if (phi.impp) phi.fma2 else phi
    val lhsofequiv = theequiv.fma1
    val xeqt_li = lhsofequiv.split_conjunction
    val rhsequiv = theequiv.fma2
    // Side conditions are the conjuncts of the implication premise plus the lemma's antecedent
    // formulas.
    val appl_conds =
      if (phi.impp) phi.fma1.split_conjunction ::: inst_lemma.ant
      else inst_lemma.ant

    // care for capture by replacing bound var in rhsequiv.
    val pats = detunion_eq(seq.vars, theequiv.fma1.vars)
    val forbs = pats
    val newrhs =
      if(rhsequiv.exp) rhsequiv.fma.replace(rhsequiv.vl,
                new_xov_list(rhsequiv.vl,pats,forbs,true), true)
      else rhsequiv

    val rhspsis = newrhs.split_conjunction
    val veqt = rhspsis.head

    // do actual replacement
    val new_gamma0 =
      for (phi <- seq.ant)
      yield xeqt_li.foldLeft((phi, false)){(resphi,rhseq) =>
        val (nphi, _, inprog) =
          resphi._1.subst_term_even_in_prog(rhseq.term2, rhseq.term1, Simpllist.null_acilist)
        (nphi, inprog || resphi._2)}

    val new_delta0 =
      for (phi <- seq.suc)
      yield xeqt_li.foldLeft((phi, false)){(resphi,rhseq) =>
        val (nphi, _, inprog) =
          resphi._1.subst_term_even_in_prog(rhseq.term2, rhseq.term1, Simpllist.null_acilist)
        (nphi, inprog || resphi._2)}
    val new_gamma = fsts(new_gamma0)
    val new_delta = fsts(new_delta0)

    val inprog = snds(new_gamma0).contains(true) || snds(new_delta0).contains(true)


    // Equals rhspsis; the whole right-hand body is added as one antecedent conjunction.
    val addfmas1 = veqt::rhspsis.tail

    // add only conditions that are not already in the sequent
    val addfmas2 =
      // A condition is dropped if it already holds: a positive one found in the new antecedent, or
      // a negated one whose body is in the new succedent or which appears as is in the new
      // antecedent.
      appl_conds.filterNot(cond_fma =>
        if(cond_fma.negp) (member_eq(cond_fma.fma, new_delta) || member_eq(cond_fma, new_gamma))
        else (member_eq(cond_fma, new_gamma)))

    val addconj = mk_conjunction(addfmas1:::addfmas2)

    // add equation and simplified versions of the other formulas
    val new_seq = mkseq(addconj::new_gamma, new_delta)

      /* apply condition is
      seq.ant ==> \Sub{t}{x}{p_i}, seq.suc1
      */

    val all_conds = if(inprog)
    (appl_conds:::(xeqt_li map (_.term2.delta) filterNot (_.truep))).distinct
    else appl_conds
    val tree =
      if (all_conds.isEmpty)
        mkvtree(seq, List(new_seq), new Text("apply elim lemma"))
      else {
        val cond_seq =
          mkseq(seq.ant, mk_conjunction(all_conds)::seq.suc)

        mkvtree(seq, List(cond_seq, new_seq), new Text("apply elim lemma"))
      }
    (tree, Instlist(adjsubst, theta.tysubst))
  }

  def apply_elim_rule_arg(seq : Seq,
                          goalinfo : Goalinfo,
                          testres : Testresult,
                          devinfo : Devinfo,
                          real_arg : Rulearg) = {
    if(real_arg.applylemmaargp) {
      apply_elim_lemma_rule_arg(seq,
                                goalinfo,
                                testres,
                                devinfo,
                                real_arg)}
    else apply_tuple_elim_rule_arg(seq,
                             goalinfo,
                             testres,
                             devinfo,
                             real_arg)
  }

  def apply_tuple_elim_rule_arg(seq : Seq,
                          goalinfo : Goalinfo,
                          testres : Testresult,
                          devinfo : Devinfo,
                          real_arg : Rulearg) = {
    // Splits a tuple selection: for a tuple of n components, fresh variables x1..xn get equations
    // xi = sel_i(tup). Every sel_i(tup) in the sequent becomes xi, and `tup = (x1,...,xn)` is
    // assumed. For tup of type nat × bool, sel2(tup) becomes the second fresh bool variable. The
    // fresh variables are recorded as extra terms.
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val sysdatas = sysinfo.sysdatas
    val selterm = real_arg.theterm
    if(!selterm.is_tuplesel)
      throw Typeerror(List("Internal error: elimination should be called with tuple selection"))
    val tup = selterm.termlist.head
    val tuptype = tup.typ
    val comptypes = tuptype.typeargs
    val tuplelen = comptypes.length
    val selfct = selterm.fct
    val alltypes = tuptype :: comptypes
    val seqvars = seq.vars
    val constructedtuple = tup.app && tup.fct.opp && tup.fct.rawop.tupconstropp

    //make new vars
    val tupargvars = get_new_vars_for_types(comptypes,
                                            comptypes map (_ => false),
                                            seqvars,
                                            seqvars,
                                            true,
                                            true)
    val xeqt_li = Map2((compvar : Expr, compno : Int) =>
                         mkeq(compvar,
                              Ap(InstOp(mktupsel(compno, tuplelen),
                                        Type.mkfuntype(List(tuptype), compvar.typ)),
                                 List(tup))),
                       tupargvars,
                       (1 to tuplelen).toList)
    val veqt = mkeq(tup,mktuple(tupargvars))
    val new_gamma =
      for (phi <- seq.ant)
      yield xeqt_li.foldLeft(phi){(resphi,rhseq) =>
        resphi.subst_term_even_in_prog(rhseq.term2, rhseq.term1, Simpllist.null_acilist)._1}
    val new_delta =
      for (phi <- seq.suc)
      yield xeqt_li.foldLeft(phi){(resphi,rhseq) =>
        resphi.subst_term_even_in_prog(rhseq.term2, rhseq.term1, Simpllist.null_acilist)._1}
    val new_seq = mkseq(veqt::new_gamma, new_delta)
    val res_tree = mkvtree(seq,
                           List(new_seq),
                           new Text("apply elim lemma"))
    val extraterms = Extraterms(tupargvars)
    Ruleresult("apply elim lemma",
               res_tree,
               Refineredtype,
               real_arg,
               Emptyrestarg,
               Proofextras(List(extraterms)))

  }

  /**
   * Replays or performs a lemma elimination: the lemma is looked up by name, or taken from the
   * argument for spec lemmas unless that stored sequent is empty. The argument must be an
   * ApplyLemmaarg, since the cast below throws otherwise.
   */
  def apply_elim_lemma_rule_arg(seq : Seq,
                          goalinfo : Goalinfo,
                          testres : Testresult,
                          devinfo : Devinfo,
                          real_arg : Rulearg) = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val sysdatas = sysinfo.sysdatas
    val csig = devinfo.get_unitinfo.unitinfocursig
    val lemName = real_arg.applylemmaname

    val lemma_seq =
      real_arg.applylemmaoptspecinst match {
        case None => base.theseqlemmas.get_lemma(lemName).thelemma
        case Some((specName, instName)) =>
          if(real_arg.applylemmaseq.emptyseqp)
            sysinfo.sysdatas.speclemmabases.get_speclemma_plus(specName, instName, lemName)
          else real_arg.applylemmaseq
      }
    val theta = real_arg.applylemmainst

    val (res_tree, adjtheta) = apply_elim_lemma(seq,
                                                goalinfo,
                                                lemma_seq,
                                                theta,
                                                csig)

    // Stores the adjusted substitution, including the fresh x_i, so that a replay produces the
    // same variable names.
    val adj_real_arg = real_arg.asInstanceOf[ApplyLemmaarg].copy(applylemmainst = adjtheta)

    val (lem_tree,used_lems,glob_used) =
      // Attaches the lemma's own proof obligation to the tree; globally used simplifier rules are
      // reported as Concretesimprules only when non-empty.
      res_tree.mk_lemma_tree_plus(List(Csimpelim(lemma_seq)), "elimination", base, sysinfo)

    val sutermlist = adjtheta.subst.values.toList

    val rest_arg =
    // Local lemmas restart from name and instantiated terms; spec lemmas keep the original theta
    // rather than the adjusted one.
    if (real_arg.applylemmaoptspecinst.isEmpty) Lemrestarg(lemName, sutermlist)
    else {
      val (specname,instname) = real_arg.applylemmaoptspecinst.get
      Speclemrestarg(Pllemmagoaltypeinfo(lemma_seq, theta.to_substlist, specname, instname, lemName))}

    val extraterms = Extraterms(sutermlist)

    Ruleresult("apply elim lemma",
               lem_tree,
               Refineredtype,
               adj_real_arg,
               rest_arg,
               Proofextras(extraterms ::
                             (if (!(glob_used.isEmpty)) List(Concretesimprules(glob_used)) else Nil)))
  }

  /**
   * Non-local rules always pass. A local rule is removed if its lemma is the current proof,
   * transitively uses the current proof, or, when only proved lemmas are allowed, is transitively
   * unproved. With no local rules, the full list is returned unchanged.
   */
  def non_cyclic_elim_rules(cur_lem : String,
                            sysinfo: Systeminfo,
                            base : Lemmabase) = {
    val all_elimrules = sysinfo.sysdatas.elimrulelist
    val local_elimrules = all_elimrules.filter(_.localp)
    if (local_elimrules.isEmpty) all_elimrules
    else {
      val used_by = sysinfo.trans_users_of(cur_lem)
      var bad_lems = cur_lem::used_by
      val onlyprop = sysinfo.sysoptions.allowonlyprovedlemmasp
      val unpros = if(onlyprop) sysinfo.all_trans_unproved(base) else Nil
      bad_lems = bad_lems ::: unpros
      all_elimrules.filterNot(x => x.localp &&
                              (bad_lems contains x.elimlemmainfo.lemmaname))}}

  /**
   * Interactive version: the user chooses from one button list that shows lemma candidates first,
   * then tuple selections. It fails with an error when neither kind exists.
   */
  def apply_elim_rule(seq : Seq,
                      goalinfo : Goalinfo,
                      testres : Testresult,
                      devinfo : Devinfo) : Ruleresult = {
    val terms = seq.terms_of_seq(true, false)
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val cur_lem = sysinfo.proofname
    val elim_rules = non_cyclic_elim_rules(cur_lem, sysinfo, base)

    val applic_lems = select_applicable_elim_rules(elim_rules, terms, seq.vars, seq.allvars)
    val applic_tuplesels = terms.filter(_.is_tuplesel)

    if (applic_lems.isEmpty && applic_tuplesels.isEmpty) Basicfuns.print_error_fail("There are no applicable elimination lemmas.")

    val elim_lems = mk_elim_buttons(applic_lems)
    val lem_names = Primitive.fsts(elim_lems)
    val elim_termstrings = IOFunctions.format_buttons(applic_tuplesels)
    val (pos,_) =
      OutputFunctions.print_buttonlist("Elimination",
                                       if (applic_tuplesels.isEmpty) "Select the elimination rule."
                                       else  "Select the elimination rule or the tuple-selection.",
                                       lem_names:::elim_termstrings)

    val lemlen = elim_lems.length
    // Positions are 1-based: with 2 lemma buttons, pos 3 selects applic_tuplesels(0) and pos 2
    // selects elim_lems(1).
    if (pos > lemlen) {
      val args = Termarg(applic_tuplesels(pos - lemlen - 1))
      apply_tuple_elim_rule_arg(seq, goalinfo, testres, devinfo, args)}
    else {
      val (elimru, lemma_input) = elim_lems(pos-1)._2
      val lem_name = elimru.elimlemmainfo.lemmaname
      val the_lem = elimru.elimlemmainfo.thelemma

      // A local lemma is checked for proof cycles again before it is applied, and that check fails
      // when a cycle is found.
      if(elimru.localp)
        base.detect_cycle_fail(lem_name, sysinfo)

      val args =
        ApplyLemmaarg(if(elimru.localp) None else Some((elimru.elimspecname, elimru.elimspecinst)),
                      lem_name, the_lem, lemma_input, false)
      apply_elim_lemma_rule_arg(seq, goalinfo, testres, devinfo, args)
    }
  }

  /**
   * Builds context-menu entries for the selected expressions, each with a label and a thunk that
   * applies the lemma only when the entry is chosen. It fails when the elimination heuristic is
   * running, when no selected expression is a non-connective term, or when no non-cyclic rule
   * matches.
   */
  def crule_apply_elim_lemma_test_context(seq : Seq,
                                   ginfo : Goalinfo,
                                   devinfo : Devinfo,
                                   arg : Ctxtarg) = {
    val sysinfo = devinfo.devinfosysinfo

    val elim_heup = sysinfo.currentheuristics exists(x => "elimination" == x._1)
    if (elim_heup) throw Basicfuns.fail //make sure we're not in elimination heuristic

    val xprs0 = ContextFct.carg_xprs(seq, arg).map(_._1)
    val xprs = xprs0.filter(xpr => xpr.termp && !xpr.conp && !xpr.disp && !xpr.impp && !xpr.equivp)
    if(xprs.isEmpty) throw Basicfuns.fail

    val seqvars = seq.vars
    val seqallvars = seq.allvars
    var el_rules = select_applicable_elim_rules(sysinfo.sysdatas.elimrulelist, xprs, seqvars, seqallvars)
    if(el_rules.isEmpty) throw Basicfuns.fail

    val base = devinfo.devinfobase
    val cur_lem = sysinfo.proofname
    val used_by = sysinfo.trans_users_of(cur_lem)
    var bad_lems = cur_lem::used_by
    val onlyprop = sysinfo.sysoptions.allowonlyprovedlemmasp
    val unpros = if(onlyprop) sysinfo.all_trans_unproved(base) else Nil
    bad_lems = bad_lems ::: unpros

    // Same cycle filter as non_cyclic_elim_rules, but applied to the matched pairs rather than the
    // rule list.
    el_rules = el_rules.filterNot(x => x._1.localp &&
                                  (bad_lems contains x._1.elimlemmainfo.lemmaname))
    if(el_rules.isEmpty) throw Basicfuns.fail

    val entries =
      el_rules.map {
        case (elimru, lem_input) =>
          val lem_name = elimru.elimlemmainfo.lemmaname
          val the_lem = elimru.elimlemmainfo.thelemma
          val phi = the_lem.suc.head
          val theequiv = if (phi.impp) phi.fma2 else phi
          val lhsofequiv = theequiv.fma1
          val spec_str = if(elimru.localp) "" else lformat(" (~A)", elimru.elimspecname)
          // The label shows lemma name, spec name for non-local rules, and the uninstantiated left
          // side of the equivalence.
          val str = xformat("~A~A : ~A \u2194 ...", lem_name, spec_str, lhsofequiv)
          val args =
            ApplyLemmaarg(if(elimru.localp) None else Some((elimru.elimspecname, elimru.elimspecinst)),
                          lem_name, the_lem, lem_input, false)
          (str,
           () => ContextFct.ckivrule_app(devinfo, "apply elim lemma",
                                         args, Oktestres))
      }
    entries
  }
}
