/*
 * Implements the sequent-calculus quantifier rules. Exists right, all left and expand left
 * instantiate a quantifier with terms or a program. Exists left and all right introduce fresh
 * variables. Expand left and right turn an equation between functions into a pointwise equation,
 * and choice left and right replace inner quantified variables by applications of fresh function
 * variables. Each rule has a test (some formula on the relevant side fits) and a test_arg (a given
 * position and optional instantiation fit); a locating step then feeds a rule_arg that builds a
 * single-premise proof tree. Exists right, all left and unnegated expand left share
 * quant_rule_enter_theta and quant_rule_arg.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.expr.Variables.check_substlist
import kiv.expr.Type.mkfuntype
import kiv.heuristic.Heuinteractivetype
import kiv.instantiation.{Instlist, QuantInst, SubstitutionFct, Substlist}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.prog.Prog
import kiv.proof.{Extraprog, Extraterms, Goalinfo, Maingoaltype, Seq, Text}
import kiv.proof.TreeConstrs.{mkseq, mkvtree}
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig.{bool_type, true_op}
import kiv.rule.RuleIO._
import kiv.util.Stoperror
import kiv.util.Basicfuns._
import kiv.util.ListFct.remove_element
import kiv.util.Primitive._
import scala.collection.immutable.{List => SList}

object Quants {

//   (f s) = (g s)
//  ----------------
//   ! f = g

  def mkequi(t1: Expr, t2: Expr) : Expr =
    // Boolean terms are joined with an equivalence, all other types with an equality, so expanding
    // f = g on predicates yields f(xs) <-> g(xs) rather than a boolean equation.
    if (t1.typ eq bool_type) mkequiv(t1, t2) else mkeq(t1, t2)

  /**
   * Checks a supplied instantiation against the quantified variables, which are read inside a pall
   * wrapper when present. For a program, every variable it assigns must be one of the quantified
   * variables; for a term list, check_substlist decides.
   */
  def quant_test_theta(goalinfo : Goalinfo, theta : Quantinput, exfma: Expr) : Boolean =
   { val vars = if (exfma.pallp) exfma.fma.vl else exfma.vl
     if (theta.quantprogp) detdifference_eq(theta.thequantprog.asgvars, vars).isEmpty
     else if (!check_substlist(vars, theta.thequanttermlist)) false
     else true
   }

  /**
   * Returns the test closure. With an induction hypothesis present, the last antecedent formula is
   * left out via init, so it is never offered for instantiation.
   */
  def quant_test(antep: Boolean, testpred: Expr=>Boolean): (Seq, Goalinfo, Devinfo) => Testresult =
    (seq, goalinfo, devinfo) =>
  { val lst=if (antep) if (goalinfo.indhypp) seq.ant.init else seq.ant else seq.suc
    if (lst.exists(testpred)) Oktestres else Notestres
  }

  /**
   * Besides the side and shape checks, an exrarg also has its instantiation checked by
   * quant_test_theta. A failure thrown inside the block, including the induction-hypothesis case,
   * falls back through orl to false and so gives Notestres.
   */
  def quant_test_arg(antep: Boolean, testpred: Expr=>Boolean): (Seq, Goalinfo, Devinfo, Rulearg) => Testresult =
    (seq, goalinfo, devinfo, arg) =>
    if (!arg.exrargp && !arg.fmaposargp ||
        !orl({ val fpos = arg.arg_fmapos
               // the induction hypothesis (last antecedent formula) may not be used
               if (fpos.theloc == Leftloc && goalinfo.indhypp && fpos.thepos == seq.ant.length) throw fail
               val phi = seq.select_fpos(fpos)
               // Picks leftlocp or rightlocp by antep, so all-left style predicates are only
               // accepted in the antecedent and exists-right ones only in the succedent.
               if (!(if (antep) ((loc: Fmaloc) => loc.leftlocp) else ((loc: Fmaloc) => loc.rightlocp))(fpos.theloc) || !testpred(phi)) false else
                 (if(arg.exrargp) quant_test_theta(goalinfo, arg.exrquant, phi) else true)},
             false)) Notestres else Oktestres

  /**
   * Computes the Quantinput for the formula at fpos, either directly from a closing match or from
   * get_quant_input with the matcher's candidate substitutions.
   */
  def quant_rule_enter_theta(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, fpos : Fmapos) : Quantinput =
  { val phi0 = seq.select_fpos(fpos)
    val pos = fpos.thepos
    val antep = fpos.theloc.leftlocp
    // Any antecedent equation is treated as a higher-order equation here and rewritten into an
    // all-quantified pointwise equation before matching.
    val ho_eqp = antep && phi0.eqp

    // A pall wrapper (antecedent) or pex wrapper (succedent) is stripped so that matching sees the
    // inner formula.
    val pallexp = if (antep) phi0.pallp else phi0.pexp

    val phi = if (ho_eqp) phi0.convert_hoeq2quant(seq, devinfo) else if (pallexp) phi0.fma else phi0
    // Only a quantifier of the rule's kind (all on the left, exists on the right) contributes
    // variables; anything else yields an empty list, which later counts as closing.
    val allvars = if (if (antep) phi.allp else phi.exp) phi.vl else List()

    val sysinfo = devinfo.devinfosysinfo
    val goaltype = goalinfo.goaltype
    val stmok = goaltype == Maingoaltype && pos <=
      (if (antep) goalinfo.antmainfmano else goalinfo.sucmainfmano) && !sysinfo.is_specpt
    // Previously used instantiations stored as "quantinst" heuristic info; the empty list is used
    // when none can be read.
    val substinfo = orl(goalinfo.get_goal_heuristic_info("quantinst").thelquantinfo, List())

    // With the basic-rules option no suggestions are computed, and with no quantified variables
    // the result is flagged as closing. A Stoperror from the matcher is caught and only recorded
    // as aborted, with no suggestions.
    val ((substs1, closingp1), abortedp1)  =
      try { (if (devinfo.devinfosysinfo.sysoptions.usebasicrulesp) {
              (List(), false)
             }
             else if (!allvars.isEmpty) match_quant_subst_both(seq, pos, phi, allvars, devinfo, substinfo, antep)
             else
              (List(), true), false)
      }
      catch { case Stoperror => ((List(), false), true) }

    // A closing match is returned immediately as an Extquanttermlist built from the first
    // substitution's terms, or from no terms when nothing is quantified.
    if (closingp1) Extquanttermlist(if (allvars.isEmpty) List() else substs1.head.sutermlist, abortedp1, !allvars.isEmpty, true)
    else
      // Otherwise the input is built from the candidates, the substitutions already used for this
      // formula, the sequent's free variables and the current signature.
      get_quant_input(phi, devinfo, allvars, substs1, QuantInst.get_used_substs(phi, substinfo),
                      seq.free, abortedp1, devinfo.get_unitinfo.unitinfocursig)
  }

  /**
   * Shared worker for exists right, all left and unnegated expand left. It takes theta from an
   * exrarg or computes it, adds the instantiated formula in front of that side, and records the
   * instantiation as proof extras.
   */
  def quant_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) : Ruleresult =
  { val sysinfo = devinfo.devinfosysinfo
    val fpos = arg.arg_fmapos
    val pos = fpos.thepos
    val theta = if (arg.exrargp) arg.exrquant else quant_rule_enter_theta(seq, goalinfo, devinfo, fpos)
    val antep = fpos.theloc.leftlocp

    val fmas = if (antep) seq.ant else seq.suc
    val mainfmano = if (antep) goalinfo.antmainfmano else goalinfo.sucmainfmano
    val phi0 = fmas(pos-1)
    // Unlike quant_rule_enter_theta, the higher-order case here also requires the left term to
    // have a function type.
    val ho_eqp = antep && phi0.eqp && phi0.term1.typ.funtypep
    val pallexp = if (antep) phi0.pallp else phi0.pexp

    val rulestr = if (antep) if (ho_eqp) "expand left" else "all left" else "exists right"
    val phi = if (ho_eqp) phi0.convert_hoeq2quant(seq, devinfo) else phi0
    // The formula to instantiate: the body of the quantifier, or the inner quantifier's body under
    // a pall/pex wrapper. For example, an antecedent pall over (all x. p) gives p, and all x. p on
    // its own also gives p.
    val phi1 = if (pallexp && (if (antep) phi.fma.allp else phi.fma.exp)) phi.fma.fma else phi.fma
    val allvars = if (pallexp) (if (if (antep) phi.fma.allp else phi.fma.exp) phi.fma.vl else List()) else phi.vl
    val allvars_len = allvars.length
    // A program instantiation substitutes nothing, so the quantified variables stand for
    // themselves and are bound by the diamond below.
    val qttl = if (theta.quantprogp) allvars else theta.thequanttermlist

    // Only an Extquanttermlist marked for discarding removes the quantified formula; otherwise it
    // stays on its side.
    val discp = theta.extquanttermlistp && theta.discardp
    val rem_fmas = if (discp) remove_element(pos, fmas)
                   else
                   // With a single plain variable x instantiated by a term t, the kept formula
                   // drops premises x = t / t = x via repl_by_false_all, so the same instance is
                   // not suggested again. The existential branch rebuilds the formula unchanged.
                   // With no variables, head fails and orl keeps fmas as they are.
                   if (!ho_eqp && !pallexp && !theta.quantprogp && allvars_len <= 1) {
                     orl(set(pos,
              if (phi.allp) mkall(allvars, phi1.repl_by_false_all(SList(mkeq(allvars.head, theta.thequanttermlist.head),
                                                                       mkeq(theta.thequanttermlist.head, allvars.head))))
                      else mkex(allvars, phi1.repl_by_false_ex(SList(mkeq(allvars.head, theta.thequanttermlist.head),
                                                                       mkeq(theta.thequanttermlist.head, allvars.head)))), fmas),
                  fmas) }
                   else fmas

    // A program instantiation yields <prog> phi1. Terms are substituted for the variables, and
    // unless phi1.plfmap holds, the conjunction of the terms' delta formulas is added. In the
    // antecedent it becomes a premise, in the succedent a conjunct; for two terms t1 and t2 on the
    // left: delta(t1) ∧ delta(t2) -> phi1[t1,t2/x1,x2].
    val new_phi = if (theta.quantprogp) mkdia(theta.thequantprog, phi1, ExceptionSpecification.default_dia)
                  else if (!allvars.isEmpty) {
                    val new_phi0 = phi1.subst(allvars, qttl, true, false)

                    if (phi1.plfmap) new_phi0 else { val qttl_delta_cons = mk_t_f_conjunction(qttl.map(_.delta))
                    if (qttl_delta_cons ==  true_op) new_phi0 else
                    if (antep) mkimp(qttl_delta_cons, new_phi0) else mkcon(qttl_delta_cons, new_phi0) }
                  }
                  else phi1

    // Records the program or the instantiating terms as proof extras of the step.
    val extras = Proofextras(if (theta.quantprogp) SList(Extraprog(theta.thequantprog.asInstanceOf[Prog])) else SList(Extraterms(qttl)))
    // The new formula is put first on its side, ahead of the kept or reduced formulas.
    val new_fmas = new_phi ::rem_fmas

    val new_seq =if (antep) mkseq(new_fmas, seq.suc) else mkseq(seq.ant, new_fmas)
    val new_tree = mkvtree(seq, (new_seq)::Nil, Text(rulestr))

    // A computed theta is stored in an Exrarg, so replaying the step reuses the same instantiation
    // instead of matching again.
    Ruleresult(rulestr, new_tree, Refineredtype, if (!arg.exrargp) Exrarg(fpos, theta) else arg,
               Quantrestarg(fpos, theta),  extras)
  }

/**
 * EX_R Rule.
 * (p<t/x>) ==> (? x:s . p)
 *
 * Fma needed
 */

  def ex_r_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult = quant_test(false, (phi) => phi.exp)(x0,x1, x2)
  def ex_r_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    quant_test_arg(false, (phi) => phi.exp)(x0,x1,x2, x3)

  /**
   * Locates an existential formula in the succedent; the position is 1-based, as quant_rule_arg
   * indexes with pos-1.
   */
  def ex_r_rule_enter_position(seq: Seq) : Fmapos = { val pos = get_position(seq.suc, "exists right", (phi) => phi.exp); Fmapos(Rightloc, pos) }
  def ex_r_rule_enter_theta(x0: Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Fmapos) : Quantinput =
     quant_rule_enter_theta(x0, x1, x2, x3)

  /**
   * Asks the sequent for substitutions for the quantifier at pos: all-left matching when antp,
   * exists-right matching otherwise, using the simplifier data, easy rules and stored heuristic
   * info. Only the first result group is used; each substitution is sorted into the order of
   * allvars and duplicates are removed. No results yield an empty list together with the matcher's
   * closing flag.
   */
  def match_quant_subst_both(seq: Seq, pos: Int, phi: Expr, allvars: SList[Xov],
                                     devinfo: Devinfo, substinfo: SList[(Expr, SList[SList[Expr]])], antp : Boolean) =
   { val sysinfo = devinfo.devinfosysinfo
     val syoptions = sysinfo.sysoptions
     val datas = sysinfo.sysdatas
     val simpstuff = datas.datasimp
     val easyrules = simpstuff.deasyrules

    val (oneresultslist1, closing1) =
      if (antp) seq.get_all_left_substitutions(SList((pos, phi)), simpstuff,
                                                syoptions,
                                               easyrules, substinfo, Heuinteractivetype)
      else  seq.get_ex_right_substitutions(SList((pos, phi)), simpstuff,
                                           syoptions, easyrules, substinfo, Heuinteractivetype)
    (if (oneresultslist1.isEmpty) SList()
     else oneresultslist1.head._2.map(res => SubstitutionFct.sort_substlist(res.substreslist, allvars)).distinct,
      closing1) : (SList[Substlist], Boolean)
   }

  /**
   * Same as match_quant_subst_both but collects instance lists, which are neither sorted nor
   * reordered, only deduplicated.
   */
  def match_quant_inst_both(seq: Seq, pos: Int, phi: Expr, allvars: SList[Xov],
                            devinfo: Devinfo, substinfo: SList[(Expr, SList[SList[Expr]])], antp : Boolean) =
    { val sysinfo = devinfo.devinfosysinfo
      val syoptions = sysinfo.sysoptions
      val datas = sysinfo.sysdatas
      val simpstuff = datas.datasimp
      val easyrules = simpstuff.deasyrules
      
      val (oneresultslist1, closing1) =
        if (antp) seq.get_all_left_instances(SList((pos, phi)), simpstuff,
                                             syoptions,
                                             easyrules, substinfo, Heuinteractivetype)
        else  seq.get_ex_right_instances(SList((pos, phi)), simpstuff,
                                         syoptions, easyrules, substinfo, Heuinteractivetype)

      (if (oneresultslist1.isEmpty) SList()
        else oneresultslist1.head._2.map(res => res.instreslist).distinct,
         closing1) : (SList[Instlist], Boolean)
    }

  // calls the substitution matcher with antp = false
  def match_quant_subst_right_both(seq: Seq, pos: Int, phi: Expr, allvars: SList[Xov],
                            devinfo: Devinfo, substinfo: SList[(Expr, SList[SList[Expr]])]) =
     match_quant_subst_both(seq, pos, phi, allvars, devinfo, substinfo, false)

  def match_quant_inst_right_both(seq: Seq, pos: Int, phi: Expr, allvars: SList[Xov],
                            devinfo: Devinfo, substinfo: SList[(Expr, SList[SList[Expr]])]) =
    // Instance counterpart of the wrapper above, again fixed to the succedent.
    match_quant_inst_both(seq, pos, phi, allvars, devinfo, substinfo, false)

  def ex_r_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg)
       : Ruleresult=quant_rule_arg(x0,x1,x2,x3, x4)

  /**
   * Runs the full exists-right step: locate, compute theta, then apply with that theta packed into
   * an Exrarg.
   */
  def ex_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult,  devinfo: Devinfo) : Ruleresult =
  { val fpos = ex_r_rule_enter_position(seq)
    val theta = ex_r_rule_enter_theta(seq, goalinfo, devinfo, fpos)
    ex_r_rule_arg(seq, goalinfo, testres,  devinfo, Exrarg(fpos, theta))
  }

/**
 * ALL_L Rule.
 * (>x:s< p) ==> (p<t/x>)
 *
 * pat needed
 */
  def all_l_test(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
         // Accepts a plain universal formula, or a pall wrapper whose body is universal.
         quant_test(true, (phi) => phi.allp || phi.pallp && phi.fma.allp)(seq, goalinfo, devinfo)
  def all_l_test_arg(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg: Rulearg) : Testresult =
         quant_test_arg(true, (phi) => phi.allp || phi.pallp && phi.fma.allp)(seq, goalinfo, devinfo, arg)

  /**
   * Succeeds on an antecedent equation between functions, or the negation of one; vs and sos do
   * not affect the result.
   */
  def expand_l_test(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
  { val vs=detunion_eq(seq.allvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars); val sos=vs.map(_.typ)
    if (seq.ant.exists((phi) => phi.eqp && phi.term1.typ.funtypep ||
                                phi.negp && phi.fma.eqp && phi.fma.term1.typ.funtypep)) Oktestres else Notestres
  }

  /**
   * With an exrarg, the formula must be an unnegated function equation and the instantiation must
   * be terms whose types equal the function's argument types in order. For example, f : nat × bool
   * → nat needs terms typed [nat, bool]. A plain position only needs a possibly negated function
   * equation.
   */
  def expand_l_test_arg(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg: Rulearg) : Testresult =
    if (!arg.fmaposargp && !arg.exrargp || !arg.arg_fmapos.theloc.leftlocp) Notestres else
     orl({ val phi = seq.select_fpos(arg.arg_fmapos)
           val vs=detunion_eq(seq.allvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
           val ok =
           if (arg.exrargp)
              if (!phi.eqp || !phi.term1.typ.funtypep || arg.exrquant.quantprogp ||
                  phi.term1.typ.typelist != arg.exrquant.thequanttermlist.map(_.typ)) false else true
              else { val phi1 = if (phi.negp) phi.fma else phi
                     if (phi1.eqp && phi1.term1.typ.funtypep) true else false }
           if (ok) Oktestres else Notestres
         },
         Notestres)

  /**
   * The induction hypothesis is excluded by comparing formulas with it; true_op acts as a
   * placeholder when there is none. Any pall formula is accepted here, while all_l_test also
   * requires its body to be universal.
   */
  def all_l_rule_enter_position(seq: Seq, goalinfo : Goalinfo) : Fmapos =
  { val ind_hyp = if (goalinfo.indhypp) seq.get_indhyp(goalinfo) else true_op
    val pos = get_position(seq.ant, "all left", (phi) => (phi.allp || phi.pallp) && phi != ind_hyp)
    Fmapos(Leftloc, pos)
  }

  def expand_l_rule_enter_position(seq: Seq, goalinfo : Goalinfo, vs : SList[Xov]) : Fmapos =
  { val sos=vs.map(_.typ)
    val pos = get_position(seq.ant, "expand left", (phi) => (phi.eqp && phi.term1.typ.funtypep ||
                                phi.negp && phi.fma.eqp && phi.fma.term1.typ.funtypep))
    Fmapos(Leftloc, pos)
  }

  def all_l_rule_enter_theta(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Fmapos) = quant_rule_enter_theta(x0,x1,x2, x3)
  def expand_l_rule_enter_theta(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Fmapos) = quant_rule_enter_theta(x0,x1,x2, x3)

  def all_l_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg) =
    quant_rule_arg(x0,x1,x2,x3, x4)

  /**
   * Full all-left step: locate, compute theta, then apply via quant_rule_arg.
   */
  def all_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,  devinfo : Devinfo) : Ruleresult =
  { val fpos = all_l_rule_enter_position(seq, goalinfo)
    val theta = all_l_rule_enter_theta(seq, goalinfo, devinfo, fpos)
    all_l_rule_arg(seq, goalinfo, testres,  devinfo, Exrarg(fpos, theta))
  }

  /**
   * Handles ¬(f = g) in the antecedent by replacing it with ¬(f(xs) = g(xs)), or with <-> for
   * predicates, over fresh xs.
   */
  def expand_ln_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
  { val ante = seq.ant
    val pos = arg.thefmapos.thepos
    val goaltype = goalinfo.goaltype
    // In a main goal, formulas within the main-formula range are moved to the front; otherwise the
    // result replaces the original in place.
    val switchp = goaltype == Maingoaltype && pos <= goalinfo.antmainfmano
    // The body under the negation, i.e. the equation f = g itself.
    val phi = ante(pos-1).fma

    val specvs = devinfo.devinfosysinfo.sysdatas.dataspec.specvars

    val forbs = seq.vars
    val some_vars = detunion_eq(forbs, specvs)

    // One fresh variable per argument type, chosen to avoid the sequent's variables, with spec
    // variables added to the naming pool. For f : nat → nat this gives a single fresh nat
    // variable.
    val newvars = Variables.get_new_vars_for_types(phi.term1.typ.typelist, phi.term1.typ.typelist.map((x) => false),
                                       some_vars, forbs, true)

    val new_phi = mkneg(mkequi(mkap(phi.term1, newvars), mkap(phi.term2, newvars)))
    val newante = if (switchp) new_phi::remove_element(pos, ante) else set(pos, new_phi, ante)

    val new_tree = mkvtree(seq, SList(mkseq(newante, seq.suc)), Text("expand-l-rule"))
    val sysinfo = devinfo.devinfosysinfo
    Ruleresult("expand left", new_tree, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  /**
   * Only a plain position whose formula is negated goes to the negated variant; an exrarg always
   * goes through the shared instantiation path.
   */
  def expand_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg : Rulearg) : Ruleresult =
    if(arg.fmaposargp && seq.get_fma_from_fmapos(arg.thefmapos).negp) expand_ln_rule_arg(seq,goalinfo,testres,devinfo, arg) else quant_rule_arg(seq,goalinfo,testres,devinfo, arg)
  /**
   * The located formula decides the path: a negated equation needs no instantiation, so theta is
   * only computed for the unnegated case.
   */
  def expand_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,  devinfo : Devinfo) : Ruleresult =
  { val vs = detunion_eq(seq.allvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
    val fpos = expand_l_rule_enter_position(seq, goalinfo, vs)
    if(seq.ant(fpos.thepos-1).negp)
      expand_ln_rule_arg(seq, goalinfo, testres,  devinfo, Fmaposarg(fpos))
    else {
      val theta = expand_l_rule_enter_theta(seq, goalinfo, devinfo, fpos)
      expand_l_rule_arg(seq, goalinfo, testres,  devinfo, Exrarg(fpos, theta))
    }
  }

/**
 * EX_L Rule.
 * (? x:s . p) ==> (p<c/x>)
 *
 */

  def ex_l_test[A, B](seq: Seq, goalinfo : A, devinfo : B) : Testresult =
       // Succeeds if any antecedent formula is existential; goalinfo and devinfo are ignored.
       if (seq.ant.exists((phi) => phi.exp)) Oktestres else Notestres
  def ex_l_test_arg[A, B](seq: Seq, goalinfo : A, devinfo : B, arg: Rulearg) : Testresult =
    if (!arg.fmaposargp || !orl({ val fpos = arg.thefmapos
                                  val exfma = seq.select_fpos(fpos) : Expr
                                  fpos.theloc.leftlocp && exfma.exp }, false)) Notestres else Oktestres

  /**
   * Replaces ∃ xs. p in the antecedent by p with the bound variables renamed to fresh ones,
   * following the same main-goal ordering as expand_ln_rule_arg.
   */
  def ex_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
  { val ante = seq.ant
    val pos = arg.thefmapos.thepos
    val goaltype = goalinfo.goaltype
    val switchp = goaltype == Maingoaltype && pos <= goalinfo.antmainfmano
    val phi = ante(pos-1)

    val patvars = seq.vars
    val vars = phi.vl
    val needed = vars
    val forbs = patvars
    // Fresh variables for the bound ones, avoiding every variable of the sequent so they act as
    // new constants.
    val newvars = DefNewSig.new_xov_list(needed, patvars, forbs, true, true)

    val new_phi = phi.fma.replace(needed, newvars, true)
    val newante = if (switchp) new_phi::remove_element(pos, ante) else set(pos, new_phi, ante)

    val new_tree = mkvtree(seq, SList(mkseq(newante, seq.suc)), Text("ex-l-rule"))
    val sysinfo = devinfo.devinfosysinfo
    Ruleresult("exists left", new_tree, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  /**
   * Locates an existential antecedent formula and applies exists left at that position.
   */
  def ex_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,  devinfo : Devinfo) : Ruleresult =
  { val pos = get_position(seq.ant, "exists left", (phi) => phi.exp)
    ex_l_rule_arg(seq, goalinfo, testres,  devinfo, Fmaposarg(Fmapos(Leftloc, pos)))
  }

  /**
   * Reorders vs so that its i-th variable has the i-th type, taking for each type the first
   * remaining variable of that type. For example, vs [b:bool, n:nat] with types [nat, bool] gives
   * [n, b]. Variables left over once the types run out throw fail.
   */
  def sort_vars_to_types0(vs : SList[Xov], tys : SList[Type]) : SList[Xov] =
        if (tys.isEmpty) { if (vs.isEmpty) SList() else throw fail }
        else { val ty = tys.head
               val v = find((x: Xov) => x.typ == ty, vs)
               v::sort_vars_to_types0(remove_equal_once(v, vs), tys.tail) }
  /**
   * On failure, prints the variables and types as an error through print_error_anyfail.
   */
  def sort_vars_to_types(vs : SList[Xov], tys : SList[Type]) : SList[Xov] =
        orl(sort_vars_to_types0(vs, tys),
            print_error_anyfail(Prettyprint.lformat("Error: Cannot sort vars ~A to types ~A", vs, tys)))

  /**
   * Matches all xs. ex ys. p, or all xs. (q -> ex ys. p) where q does not mention any of ys
   * freely.
   */
  def is_choice_fma_left[A](phi : Expr, funvs : SList[Xov], seqvars : A) : Boolean =
      phi.allp && (phi.fma.exp || phi.fma.impp && phi.fma.fma2.exp && disjoint_eq(phi.fma.fma1.free, phi.fma.fma2.vl))

  /**
   * Succeeds if any antecedent formula has the choice-left shape.
   */
  def choice_l_test(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
  { val seqvars = seq.allvars
    val vs = detunion_eq(seqvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
    if (seq.ant.exists((phi) => is_choice_fma_left(phi, vs, seqvars))) Oktestres else Notestres
  }

  def choice_l_test_arg(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg: Rulearg) : Testresult =
    if (!arg.fmaposargp || !orl({ val fpos = arg.thefmapos
                                  val exfma = seq.select_fpos(fpos) : Expr
                                  val seqvars = seq.allvars
                                  val vs = detunion_eq(seqvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)

                                  fpos.theloc.leftlocp &&
                                  is_choice_fma_left(exfma, vs, seqvars) }, false)) Notestres else Oktestres

  /**
   * Turns all xs. ex ys. p into all xs'. p[f(xs')/ys], with fresh xs' and one fresh function
   * variable per y. The result replaces the formula in place.
   */
  def choice_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                        devinfo : Devinfo, arg : Rulearg) : Ruleresult =
  { val ante = seq.ant
    val pos = arg.thefmapos.thepos
    val seqvars = seq.allvars
    val vs = detunion_eq(seq.vars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
    val phi = ante(pos-1)

    val allvs0 = phi.vl

    val needed = allvs0
    val forbs = detunion_eq(seq.vars, phi.fma.vars)
    // New names for the universal variables avoid both the sequent's variables and those of the
    // body.
    val newvars = DefNewSig.new_xov_list(needed, vs, forbs, true)

    // Maps each bound variable to its new name by position; orl keeps the old variable if the
    // lookup fails.
    val allvs = allvs0.map((v) => orl(newvars(posfail(v, needed)-1), v))

    val allbdy = phi.fma.replace(needed, newvars, true)
    // For the implication shape, the premise q is kept and only the existential is removed from
    // the conclusion.
    val bdy = if (allbdy.exp) allbdy.fma else mkimp(allbdy.fma1, allbdy.fma2.fma)
    val exvs = (if (allbdy.exp) allbdy else allbdy.fma2).vl
    val argtys = allvs.map(_.typ)
    // Each existential variable gets a function type from all universal variable types to its own.
    // For example, all x:nat, b:bool. ex y:nat. p gives nat × bool → nat.
    val funtys = exvs.map((exv) => mkfuntype(argtys, exv.typ))
    val forbs0 = detunion_eq(seq.vars, bdy.vars)
    val funvs = Variables.get_new_vars_for_types(funtys, funtys.map(_ => false), vs, forbs0, true)

    // Each function variable is applied to the universal variables, ordered to match its argument
    // types.
    val apps = funvs.map((funv) => mkap(funv, sort_vars_to_types(allvs, funv.typ.typelist)))
    val new_phi = mkall(allvs, bdy.subst(exvs, apps, true, false))
    val newante = set(pos, new_phi, ante)
    val new_tree = mkvtree(seq, SList(mkseq(newante, seq.suc)), Text("choice-l-rule"))
    val sysinfo = devinfo.devinfosysinfo
    Ruleresult("choice left", new_tree, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  /**
   * Locates a choice-left formula in the antecedent and applies the rule there.
   */
  def choice_l_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,  devinfo : Devinfo) : Ruleresult =
  { val seqvars = seq.allvars
    val vs = detunion_eq(seqvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
    val pos = get_position(seq.ant, "choice left", (phi) => is_choice_fma_left(phi, vs, seqvars))
    choice_l_rule_arg(seq, goalinfo, testres,  devinfo, Fmaposarg(Fmapos(Leftloc, pos)))
  }

//  (exist xs . forall ys . ...) in the succedent -->
//  (exist xs . ....[Phi(xs)/yi])
 def is_choice_fma_right(phi : Expr, funvs : SList[Xov]) : Boolean = phi.exp && phi.fma.allp

  // Succeeds if any succedent formula is an existential directly over a universal.
  def choice_r_test(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
  { val seqvars = seq.allvars
    val vs = detunion_eq(seqvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
    if (seq.suc.exists((phi) => is_choice_fma_right(phi, vs))) Oktestres else Notestres
  }

  def choice_r_test_arg(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg: Rulearg) : Testresult =
    if (!arg.fmaposargp || !orl({ val fpos = arg.thefmapos
                                  val allfma = seq.select_fpos(fpos) : Expr
                                  val seqvars = seq.allvars
                                  val vs = detunion_eq(seqvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
                                  fpos.theloc.rightlocp && is_choice_fma_right(allfma, vs) }, false)) Notestres else Oktestres

  // Turns ex xs. all ys. p in the succedent into ex xs'. p[g(xs')/ys], replacing the formula in
  // place.
  def choice_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                        devinfo : Devinfo, arg : Rulearg) : Ruleresult =
  { val succe = seq.suc
    val pos = arg.thefmapos.thepos
    val vs = detunion_eq(seq.vars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
    val phi = succe(pos-1)

    val exvs0 = phi.vl

    val needed = exvs0
    val forbs = detunion_eq(seq.vars, phi.fma.vars)
    val newvars = DefNewSig.new_xov_list(needed, vs, forbs, true)

    // Aligns the original existential variables with their fresh names by position, keeping a
    // variable if the lookup fails.
    val exvs = exvs0.map((v) => orl(newvars(posfail(v, needed)-1), v))

    val exbdy = phi.fma.replace(needed, newvars, true)
    val bdy = exbdy.fma
    val allvs = exbdy.vl

    val argtys = exvs.map(_.typ)
    val funtys = allvs.map((allv) => mkfuntype(argtys, allv.typ))

    // Here the function variables are obtained by finding an existing variable with an equal
    // function type for each needed type, then renaming those to fresh variants. The left rule
    // instead creates them by type.
    val funvs0 = funtys.map((funty) => find((v: Xov) => Variables.funtype_equal(funty, v.typ), vs))
    val forbs0 = detunion_eq(seq.vars, bdy.vars)
    val funvs = DefNewSig.new_xov_list(funvs0, vs, forbs0, true)

    val apps = funvs.map((funv) => mkap(funv, sort_vars_to_types(exvs, funv.typ.typelist)))
    val new_phi = mkex(exvs, bdy.subst(allvs, apps, true, false))
    val newsucce = set(pos, new_phi, succe)
    val new_tree = mkvtree(seq, SList(mkseq(seq.ant, newsucce)), Text("choice-r-rule"))
    val sysinfo = devinfo.devinfosysinfo
    Ruleresult("choice right", new_tree, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  def choice_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,  devinfo : Devinfo) : Ruleresult =
  { val seqvars = seq.allvars
    val vs = detunion_eq(seqvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
    val pos = get_position(seq.suc, "choice right", (phi) => is_choice_fma_right(phi, vs))
    choice_r_rule_arg(seq, goalinfo, testres,  devinfo, Fmaposarg(Fmapos(Rightloc, pos)))
  }

/**
 * ALL_R Rule.
 * (p<c/x>) ==> (! x:s . p)
 *
 */

  def all_r_test(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // Succeeds if any succedent formula is universal.
    if (!seq.suc.exists((phi)=>phi.allp)) Notestres else Oktestres

  // Besides being a function equation, the function's argument types must all occur among the
  // types of the sequent and spec variables. For example, f : nat → nat qualifies only if some nat
  // variable exists.
  def expand_r_test(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
   { val vs = detunion_eq(seq.allvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
     val sos = vs.map(_.typ)

     if (!seq.suc.exists((phi)=> phi.eqp && phi.term1.typ.funtypep &&
                                 subsetp_eq[Type](phi.term1.typ.typelist, sos))) Notestres else Oktestres
   }

  def all_r_test_arg(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg: Rulearg) : Testresult =
    if (!arg.fmaposargp || !orl({ val fpos = arg.thefmapos
                                  val allfma = seq.select_fpos(fpos) : Expr
                                  fpos.theloc.rightlocp && allfma.allp }, false)) Notestres else Oktestres

  // The position must be in the succedent and hold a function equation; the argument-type check of
  // expand_r_test is not repeated here.
  def expand_r_test_arg(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg: Rulearg) : Testresult =
    if (!arg.fmaposargp || !arg.thefmapos.theloc.rightlocp || !orl({ val phi = seq.select_fpos(arg.thefmapos)
                                  val vs = detunion_eq(seq.allvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
                                  phi.eqp && phi.term1.typ.funtypep }, false)) Notestres else Oktestres

  // Replaces ∀ xs. p in the succedent by p over fresh variables. The original is removed and the
  // new formula placed first.
  def all_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                     devinfo : Devinfo, arg : Rulearg) : Ruleresult =
  { val pos = arg.thefmapos.thepos
    val fmas = seq.suc
    val phi = fmas(pos-1)

    val patvars = seq.vars
    val vars = phi.vl
    val needed = vars
    val forbs = patvars
    val newvars = DefNewSig.new_xov_list(needed, patvars, forbs, true, true)

    val new_phi = phi.fma.replace(needed, newvars, true)

    val new_suc = new_phi::remove_element(pos, fmas)

    val new_tree = mkvtree(seq, SList(mkseq(seq.ant, new_suc)), Text("all-r-rule"))
    
    val sysinfo = devinfo.devinfosysinfo
    Ruleresult("all right", new_tree, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  def all_r_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,  devinfo : Devinfo) : Ruleresult =
  { val succe = seq.suc
    val pos = get_all_position(succe, true_op, false)
    all_r_rule_arg(seq, goalinfo, testres,  devinfo, Fmaposarg(Fmapos(Rightloc, pos)))
  }

  // Replaces f = g in the succedent by f(xs) = g(xs), or <-> for predicates, over fresh xs. The
  // new formula goes first on the succedent.
  def expand_r_rule_arg(seq: Seq, goalinfo : Goalinfo, testres : Testresult,
                        devinfo : Devinfo, arg: Rulearg) : Ruleresult =
  { val pos = arg.thefmapos.thepos
    val fmas = seq.suc
    val phi = fmas(pos-1)

    val specvs = devinfo.devinfosysinfo.sysdatas.dataspec.specvars
    val forbidden = seq.vars
    val some_vars = detunion_eq(forbidden, specvs)
    val tys = phi.term1.typ.typelist

    val newvars = Variables.get_new_vars_for_types(tys, tys.map((_) => false), some_vars, forbidden ,true)

    val new_phi = mkequi(mkap(phi.term1, newvars), mkap(phi.term2, newvars))
    val new_suc = new_phi::remove_element(pos, fmas)
    val new_tree = mkvtree(seq, SList(mkseq(seq.ant, new_suc)), Text("expand-r-rule"))
    val sysinfo = devinfo.devinfosysinfo
    Ruleresult("expand right", new_tree, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
  }

  // Locates a suitable function equation using the available variable types, then expands it.
  def expand_r_rule(seq: Seq, goalinfo : Goalinfo, testres : Testresult,  devinfo : Devinfo) : Ruleresult =  {
   val succe = seq.suc
   val vs = detunion_eq(seq.allvars,devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
   val sos = vs.map(_.typ)
   val pos = get_expand_position(succe, sos, false)
   expand_r_rule_arg(seq, goalinfo, testres,  devinfo, Fmaposarg(Fmapos(Rightloc, pos)))
  }

}

/**
 * Expression helpers used by the quantifier rules; the self type lets them read this expression's
 * structure directly.
 */
trait QuantsExpr {
  this: Expr =>

  // drops the negated equations / disjuncts of the premise that occur in eqs
  def repl_by_false_all(eqs: SList[Expr]): Expr =
    // Only an implication whose premise is a negated conjunction or a disjunction is changed;
    // every other formula is returned as is.
    if (impp) {
      if (fma1.negp && fma1.fma.conp) {
        val phis = fma1.fma.split_conjunction
        // Drops conjuncts of the form ¬e with e in eqs, so ¬(¬(x = t) ∧ q) -> r becomes ¬q -> r.
        val rphis = phis.filterNot((x) => x.negp && eqs.contains(x.fma))
        // If nothing was removed, the same expression object is returned instead of a rebuilt
        // copy.
        if (phis == rphis) this
        else mkimp(mkneg(FormulaFct.mk_conjunction(rphis)), fma2)
      } else if (fma1.disp) {
        val phis = fma1.split_disjunction
        // Drops disjuncts that are in eqs, so (x = t ∨ q) -> r becomes q -> r.
        val rphis = phis.filterNot((x) => eqs.contains(x))
        if (phis == rphis) this
        else mkimp(FormulaFct.mk_disjunction(rphis), fma2)
      } else this
    } else this

  /**
   * Returns the formula unchanged and ignores its argument.
   */
  def repl_by_false_ex[A](eqs: A): Expr = this

  // f = g  becomes  all xs. f(xs) = g(xs)
  def convert_hoeq2quant(seq: Seq, devinfo: Devinfo): Expr = {
    // Fresh variables avoid the sequent's variables, with spec variables added to the naming pool.
    val specvs = devinfo.devinfosysinfo.sysdatas.dataspec.specvars
    val forbs = seq.vars
    val some_vars = detunion_eq(forbs, specvs)
    val tys = term1.typ.typelist
    val newvs = Variables.get_new_vars_for_types(tys, tys.map((_) => false), some_vars, forbs, true)
    // One fresh variable per argument type; for example, f = g with f : nat → bool becomes all n.
    // f(n) <-> g(n).
    mkall(newvs, Quants.mkequi(mkap(term1, newvs), mkap(term2, newvs)))
  }
}
