/*
 * Implements the "tl atomic" rule for a program formula whose program begins with an atomic step:
 * a variable-program formula in the antecedent, or an rgbox or rgdia formula in the succedent. The
 * test functions and the rule entry points pass tl_atomic_pred to RuleGenerator, which picks the
 * formula and calls gen_tl_atomic_rule. That method removes the first step from the program and
 * turns it into a new formula. It then builds premises according to whether the step's guard can
 * be shown from the sequent or the step may block. The premises are returned as a refinement with
 * new goal infos.
 */
package kiv.tlrule

import kiv.dataasm.PredLogicPOs
import kiv.expr._
import kiv.expr.Exprfuns.{mkneg, mkcon}
import kiv.expr.FormulaFct.{mk_t_f_imp, mk_t_f_con, mk_t_f_conjunction, mk_t_f_disjunction}
import kiv.heuristic.Oldstatevarsinfo
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.{lformat}
import kiv.prog._
import kiv.prog.ProgFct.mk_comp

import kiv.proof._
import kiv.rule._
import kiv.tl.{Param, Decompose}
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.signature.GlobalSig
import kiv.spec.{Morphism, Varren}

object AtomicRule {
  /* ********************************************************************************
   * tl atomic rule
   * ********************************************************************************/

  def tl_atomic_pred(leftp: Boolean)(phi: Expr, devinfo: Devinfo): Boolean =
    (leftp && phi.varprogexprp || !leftp && (phi.rgboxp || phi.rgdiap))  &&
      phi.prog.leading_seq_stm.atomicp

  /**
   * The _arg variants test only the formula that the rule argument selects, while the plain
   * variants let RuleGenerator search the antecedent or the succedent.
   */
  def tl_atomic_r_test_arg(seq : Seq, goalinfo : Goalinfo,
                           devinfo : Devinfo, rulearg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_right(tl_atomic_pred(false) _)(seq, goalinfo, devinfo, rulearg)

  def tl_atomic_l_test_arg(seq : Seq, goalinfo : Goalinfo,
                           devinfo : Devinfo, rulearg : Rulearg) : Testresult =
    RuleGenerator.gen_test_arg_left(tl_atomic_pred(true) _)(seq, goalinfo, devinfo, rulearg)

  def tl_atomic_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_right(tl_atomic_pred(false) _)(seq, goalinfo, devinfo)

  def tl_atomic_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    RuleGenerator.gen_test_left(tl_atomic_pred(true) _)(seq, goalinfo, devinfo)

  /**
   * The left and right variants differ only in the leftp flag that they pass on, which fixes the
   * side the formula is taken from and the rule name.
   */
  def tl_atomic_r_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo,
                           rulearg : Rulearg) : Ruleresult =
    gen_tl_atomic_rule(false, seq, goalinfo, testresult, devinfo, rulearg)

  def tl_atomic_l_rule_arg(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo,
                           rulearg : Rulearg) : Ruleresult =
    gen_tl_atomic_rule(true, seq, goalinfo, testresult, devinfo, rulearg)

  /**
   * The rule name given here is the one the generator reports, and gen_tl_atomic_rule builds the
   * same string itself for the proof tree.
   */
  def tl_atomic_r_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_right("tl atomic right", tl_atomic_pred(false) _, tl_atomic_r_rule_arg _)(seq, goalinfo, testresult, devinfo)

  def tl_atomic_l_rule(seq : Seq, goalinfo : Goalinfo, testresult : Testresult, devinfo : Devinfo) : Ruleresult =
    RuleGenerator.gen_rule_left("tl atomic left", tl_atomic_pred(true) _, tl_atomic_l_rule_arg _)(seq, goalinfo, testresult, devinfo)

  /* Executes the leading atomic step of the program formula at the given position
   * (first antecedent resp. succedent formula if no position is given). */
  def gen_tl_atomic_rule(leftp: Boolean, seq : Seq, goalinfo : Goalinfo, testresult : Testresult,
                         devinfo : Devinfo, rulearg : Rulearg) : Ruleresult = {

    // Moves the selected formula to the front of its side, and rotates the goal info to match, so
    // the matches below can take it as the head of the list.
    val (rot_seq, rot_ginfo, fpos) =
      rulearg match {
        case Fmaposarg(thefmapos @ Fmapos(theloc, thepos)) =>
          (if (theloc.leftlocp) Seq(ListFct.rotate_elem(thepos, seq.ant), seq.suc)
           else Seq(seq.ant, ListFct.rotate_elem(thepos, seq.suc)),
           goalinfo.rotate_info(List(thefmapos)),
           thefmapos)
        // With no argument the first formula of the side given by leftp is used, so the sequent
        // stays as it is.
        case Emptyarg =>(seq, goalinfo, Fmapos(if (leftp) Leftloc else Rightloc, 1))
        case _ => ???
      }

    val (gamma1,phi1,delta1) =
      if (leftp) rot_seq match {
        case Seq(phi :: gamma, delta) =>
          assert(phi.varprogexprp)
          (gamma, phi, delta)
      } else rot_seq match {
        case Seq(gamma, phi :: delta) =>
          assert(! phi.varprogexprp)
          (gamma, phi, delta)
      }

    // flatten_comp lists the statements of the sequential composition, so for a program like
    // atomic{…}; p the head is the atomic step and the tail is p.
    val atomic_prog :: residual_prog = phi1 .prog .flatten_comp
    val atomic_body = atomic_prog.prog
    // A step that counts as simple atomic is put back in place as its plain body. Any other step
    // is run as a DL program on static copies of its variables.
    val is_simpleatomicstep = atomic_body.isAtomic

    val seqvars = rot_seq .vars                                     // old vars
    // pats holds every name that is already taken. It grows as fresh static variables are made, so
    // the copies made later for blocking rely steps never clash with those made for the step
    // itself.
    var pats = seqvars                                              // old vars to avoid
    val (tl_atomic_progfma, x_prog_vars) =
    if (is_simpleatomicstep) {                         // separate treatment

      val newtlprogfma = phi1 match { case Varprogexpr(vl, prog) => Varprogexpr(vl, mk_comp(atomic_body :: residual_prog))
                                      case Rgbox0(vl,rely,guar,inv,prog,fma,eb) => Rgbox0(vl,rely,guar,inv,mk_comp(atomic_body :: residual_prog),fma,eb)
                                      case Rgdia0(vl,rely,guar,inv,run,prog,fma,eb) => Rgdia0(vl,rely,guar,inv,run,mk_comp(atomic_body :: residual_prog),fma,eb)
                                      case _ => throw Usererror(
                                        lformat("unsupported formula ~A in gen_tl_atomic_rule", phi1)) }
      (newtlprogfma, Nil)

    } else {
      // The step may only assign variables of the formula's variable list, and the assert enforces
      // this.
      val asgvars = atomic_body .asgvars
      assert(ListFct.subset_eq(asgvars, phi1.vl))

      val forbs = seqvars
      val x_asg_vars = Variables.get_new_static_vars_if_needed(asgvars, pats, forbs, devinfo)
      pats = x_asg_vars ::: pats
      // These are the variables the body uses but does not assign. They are copied too, so that
      // the renamed body reads only static values.
      val f_other_vars = Primitive.detdifference_eq(atomic_body.allvars, asgvars)
      val x_other_vars = Variables.get_new_static_vars_if_needed(f_other_vars, pats, forbs ::: x_asg_vars, devinfo)
      val f_prog_vars = asgvars ::: f_other_vars                  // flex prog vars
      val x_prog_vars = x_asg_vars ::: x_other_vars               // static prog vars
      pats = x_other_vars ::: pats
      // Example: if the body is x := x + y and the fresh copies are x0 and y0, the renamed body is
      // x0 := x0 + y0.
      val morphism = new Morphism(f_prog_vars.zip(x_prog_vars).map({case (fv,xv) => Varren(fv,xv)}))
      val x_atomic_body = atomic_body ap_morphism morphism;     // rename all prog vars to their static copies

      // In that example the DL program is first x0, y0 := x, y and then x0 := x0 + y0.
      val f_x_mapping = f_prog_vars.zip(x_prog_vars) .map ({case(fv,xv) =>Asg(xv,fv)})    // save all vars
      val dl_atomic_prog = Comp(Parasg1(f_x_mapping), x_atomic_body)

      // The residual formula first runs x := x0, which copies the static result back into the
      // flexible variable before the rest of the program runs.
      val asg_result = Parasg1(asgvars.zip(x_asg_vars) .map ({case(fv,xv) =>Asg(fv,xv)})) // set assigned vars
      val tl_residual_progfma = phi1 match { case Varprogexpr(vl, prog) => Varprogexpr(vl, mk_comp(asg_result :: residual_prog))
                                             case Rgbox0(vl,rely,guar,inv,prog,fma,eb) => Rgbox0(vl,rely,guar,inv,mk_comp(asg_result :: residual_prog),fma,eb)
                                             case Rgdia0(vl,rely,guar,inv,run,prog,fma,eb) => Rgdia0(vl,rely,guar,inv,run,mk_comp(asg_result :: residual_prog),fma,eb)
                                             case _ => throw Usererror(
                                               lformat("Unsupported formula ~A in gen_tl_atomic_rule.", phi1)) }
      // A variable-program formula is wrapped in Diae, and rgbox or rgdia formulas are wrapped in
      // Sdiae.
      val newprogfma = phi1 match { case Varprogexpr(_, _) => Diae(dl_atomic_prog,tl_residual_progfma,ExceptionSpecification.default_dia)
                                    case Rgbox0(_,_,_,_,_,_,_) | Rgdia0(_,_,_,_,_,_,_,_) => Sdiae(dl_atomic_prog,tl_residual_progfma,ExceptionSpecification.default_dia)
                                    case _ => throw Usererror(
                                      lformat("Unsupported formula ~A in gen_tl_atomic_rule.", phi1)) }
      (newprogfma, x_prog_vars)
    }

    // Premises are added at the front of this list and reversed at the end, so they appear in the
    // order in which they are added below.
    var rule_prems : List[(Seq,Goalinfo)] = List()

    def gen_ginfo(ant : List[Expr], suc : List[Expr]) : Goalinfo =
      // Every formula gets a default formula info, marked as antecedent or succedent, in place of
      // the infos of the rotated goal.
      goalinfo.setAntfmainfos(ant.map(e => Fmainfo.default_fmainfo(true))).setSucfmainfos(suc.map(e => Fmainfo.default_fmainfo(false)))

    def gen_prem(ant : List[Expr], suc : List[Expr]) : (Seq,Goalinfo) =
      (Seq(ant,suc), gen_ginfo(ant,suc))

    def gen_prem2(seq : Seq) : (Seq,Goalinfo) =
      (seq, gen_ginfo(seq.ant,seq.suc))

    // The step counts as nonblocking only when the guard can be proved from the sequent without
    // the formula. If that test fails, orl falls back to false.
    val nonblocking =
      Basicfuns.orl({RuleGenerator.logic_test_uniform(atomic_prog.simplebxp, Seq(gamma1,delta1), goalinfo, devinfo, true); true},
                  false)

    // The guard must then be proved as a separate premise, which is left out when the guard is
    // literally true.
    if (nonblocking && atomic_prog.simplebxp != GlobalSig.true_op)
      rule_prems = (Seq(gamma1, (atomic_prog .simplebxp) :: delta1), goalinfo) :: rule_prems

    // For rely-guarantee formulas the main premise is guard implies new formula in the succedent.
    // For variable-program formulas it is guard and new formula in the antecedent.
    if (nonblocking)
      if (phi1.rgdiap || phi1.rgboxp)
        rule_prems = (Seq(gamma1,mk_t_f_imp(atomic_prog.simplebxp, tl_atomic_progfma) :: delta1), goalinfo) :: rule_prems
      else
        rule_prems = (Seq(mk_t_f_con(atomic_prog.simplebxp, tl_atomic_progfma) :: gamma1, delta1), goalinfo) :: rule_prems
    else
      if (phi1.rgdiap || phi1.rgboxp) {
        /* Possibly blocking step: the rely condition (extended by the always-relies of the antecedent)
           is applied to static copies of the flexible sequent variables. */

        val alwaysfmas = gamma1 .filterType[Alw] .map(_.fma) .flatMap(_.split_conjunction)
        // The variable list of the current signature, which is used for the reflexivity and
        // transitivity proof obligations below.
        val specvars = devinfo.get_unitinfo.unitinfocursig.xovlist
        // Only purely primed or double-primed always formulas count as extra rely conditions,
        // because they relate two states without reading the current state alone.
        val always_rely = alwaysfmas .filter(fma => fma.plfmap && fma.unprimedvars.isEmpty && fma.primedvars.nonEmpty && fma.dprimedvars.nonEmpty)
        // The reduced version drops the formulas that eqPDVar recognizes. It is used only for the
        // proof obligations.
        val always_rely_red = always_rely .filter(x => RGInvariant.eqPDVar(x).isEmpty)

        val ext_fullrely = mk_t_f_conjunction(phi1.fullrely.split_conjunction ++ always_rely)
        val ext_fullrely_red = mk_t_f_conjunction(phi1.rely.split_conjunction ++ always_rely_red)

        val gamma_fmas = gamma1.filter(_.unprimedplfmap)
        val delta_fmas = delta1.filter(_.unprimedplfmap)
        // Static variables keep their value over steps, so only flexible variables need copies of
        // the old state.
        val (flexible_seqvars, static_seqvars) = seqvars.partition(_.flexiblep)// only flex vars get static copies

         val new_static_seqvars = Variables.get_new_static_vars_if_needed(flexible_seqvars, pats, static_seqvars, devinfo)
         val mapping = flexible_seqvars .zip(new_static_seqvars)
         val static_gamma_fmas = gamma_fmas .map (_ mapping_apply_expr mapping)
         val static_delta_fmas = delta_fmas .map (_ mapping_apply_expr mapping)
         // A primed variable maps to its static copy and a double-primed one to the current
         // variable. The rely then relates the copied old state to the state after the environment
         // step.
         val blocked_rely = ext_fullrely mapping_apply_expr mapping.flatMap({case (flex,xov) => List((Prime(flex),xov),(Dprime(flex),flex))})
         val new_gamma = blocked_rely :: static_gamma_fmas
         val new_delta = static_delta_fmas

        // first-order always formulas can be assumed directly
        val extract_always_unprimed = alwaysfmas .filter (_.unprimedplfmap)
        // The guard, together with the relied and copied context, must yield either the step's
        // formula or one of the copied succedent formulas.
        val new_phi = mk_t_f_imp(mk_t_f_conjunction(atomic_prog.simplebxp :: (new_gamma ++ extract_always_unprimed)),
                                 mk_t_f_disjunction(tl_atomic_progfma :: new_delta))
        // Unprimed first-order formulas are dropped (true on the left, false on the right), and
        // the other formulas are cut back to their postfix by restrict_phi_postfix.
        val rest_seq = CompoundSplit.restrict_sucpos_seq(1, new_phi, Seq(gamma1,new_phi :: delta1), 0,
                                                    ((e: Expr, antp: Boolean) =>
                                                    if (e.unprimedplfmap) (if (antp) GlobalSig.true_op else GlobalSig.false_op)
                                                    else Decompose.restrict_phi_postfix(e,antp) ) )
        // A blocking step may wait through any number of environment steps, so the rely must be
        // reflexive and transitive unless it is trivially true.
        if (ext_fullrely_red != GlobalSig.true_op) {
          rule_prems = gen_prem2(PredLogicPOs.predicateReflexivePO(ext_fullrely_red, List(), specvars)) :: rule_prems
          rule_prems = gen_prem2(PredLogicPOs.predicateTransitivePO(ext_fullrely_red,List(), specvars)) :: rule_prems
        }

        // For rgdia the run condition, under the relied context, must make the guard true, so that
        // the step is eventually enabled.
        if (phi1.rgdiap)
          rule_prems = gen_prem(mk_t_f_conjunction(phi1.run :: new_gamma)  ::  List(), List(atomic_prog.simplebxp)) :: rule_prems

        // the new static variables are recorded in the goal info
        val prevoldstatevars = Basicfuns.orl(goalinfo.get_goal_heuristic_info("oldstatevars").oldstatevars,
                                             List())
        // Adds the static variables made here to the oldstatevars heuristic info, so that later
        // steps on this goal know about them.
        val nextoldstatevars = Primitive.detunion_eq(prevoldstatevars, Primitive.detunion_eq(x_prog_vars, new_static_seqvars))
        val newgoalinfo = goalinfo.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(nextoldstatevars))
        rule_prems = (rest_seq, newgoalinfo) :: rule_prems

      } else if (phi1.varprogexprp) {
        // Describes a blocked step: the guard is false, it is not the last step, the program is
        // blocked, and the primed values equal the current ones.
        val blocked_step = FormulaFct.mk_conjunction(List(mkneg(atomic_prog.simplebxp),mkneg(Laststep),Blocked,Param.mkprimedeqs(phi1.vl)))
        // The blocked case keeps the whole formula after a strong next, and the enabled case below
        // continues with the new formula.
        rule_prems = gen_prem(mkcon(blocked_step, ExprConstrs.mksnx(phi1)) :: gamma1, delta1) :: rule_prems
        rule_prems = gen_prem(mkcon(atomic_prog.simplebxp, tl_atomic_progfma) :: gamma1, delta1) :: rule_prems
      }

    val (prems1,ginfos01) = (rule_prems.reverse).unzip
    // Premises are numbered from 1 in the order in which they were added.
    val ginfos = ginfos01.zipWithIndex.map({case (ginfo , index) => ginfo setFromrule (index+1)})

    val rule_name = "tl atomic "+ (if (leftp) "left" else "right")

    Ruleresult(rule_name,
               TreeConstrs.mkvtree(seq,prems1,Text(rule_name)),
               Refineredtype,
               rulearg,
               Newinfosrestarg(ginfos),
               testresult)
  }

}
