/*
 * Implements the split rule for program formulas on either side of a sequent: it takes the leading
 * statement off a modality and replaces the formula by one case for normal completion and one per
 * exception. The test functions find eligible formulas with split_l_test_phi. The rule functions
 * get a formula position, either from the argument or from RuleIO.get_position, and hand
 * modify_dl_split_fun, curried with the side, to RuleGenerator.gen_rule_arg_nosplit. The object
 * holds no state.
 */
package kiv.rule

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, Expr, ExprConstrs, Exprfuns, FormulaFct, OpExceptionSpecification, Sdiae}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Tree, TreeConstrs}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns

object Split {

  /**
   * Returns the 1-based antecedent position of the first diamond that passes split_l_test_phi, so
   * list index 2 gives Fmapos(Leftloc, 3); fails with Basicfuns.fail if no formula matches.
   */
  def get_first_split_left(fmas:List[Expr]) : Fmapos = {
    val res = fmas.indexWhere(phi => phi.diap && split_l_test_phi(phi))
    if(res == -1)
      throw Basicfuns.fail
    else
      Fmapos(Leftloc, res+1)
  }


  /**
   * Checks whether the formula phi can be split.
   * @param phi The formula
   * @return A flag indicating whether the formula is valid.
   */
  def split_r_test_phi(phi:Expr) = {
    // Rejected are non-WPFmap formulas and those with postcondition true and default_box
    // exceptions where the block holds: a unit-typed leading statement differs from the whole
    // program, or else the program is not a one-element parallel assignment whose term is the
    // leading statement. Every other formula is accepted.
    if(!phi.WPFmap) false
    else if (phi.fma.truep && phi.exceptions == ExceptionSpecification.default_box && {
      val lstm = phi.prog.leading_stm
      if (lstm.typ == GlobalSig.unit_type)
        phi.prog.leading_stm != phi.prog
      else
        !(phi.prog.parasgp && phi.prog.assignlist1.length == 1 && phi.prog.assignlist1.head.asgp &&
          phi.prog.assignlist1.head.term == lstm)
    })
    false
    else true
  }


  /**
   * Checks whether the formula phi is a valid formula for split
   * @param phi The formula
   * @return A flag indicating whether the formula is valid.
   */
  def split_l_test_phi(phi:Expr) =
    // Non-diamonds and diamonds over compound programs pass at once.
    phi.WPFmap && (
      !phi.diap || phi.prog.compp ||
        Basicfuns.orl({
          // Picks the postcondition to inspect: the main formula under default_dia, the head
          // exception's formula when main is false with exactly two exceptions, or the last one's
          // when main is false, the last is no op exception and all earlier ones are false;
          // anything else fails.
          val expr = if(phi.exceptions == ExceptionSpecification.default_dia)
            phi.fma
          else if (phi.fma.falsep && phi.exceptions.length == 2)
            phi.exceptions.head.fma
          else if (phi.fma.falsep && !phi.exceptions.last.opexceptionp && phi.exceptions.init.forall(_.fma.falsep))
            phi.exceptions.last.fma
          else throw Basicfuns.fail
          
          // The block always ends in false, so a true result here can come only from the fallback
          // passed to Basicfuns.orl.
          FormulaFct.get_values_for_vars(phi.prog.asgvars,expr,Nil)
          false
        }, true)
    )

  /**
   * Splits off the leading statement of the modality phi and returns the resulting formulas.
   * @param leftp whether the formula is in the antecedent
   */
  def modify_dl_split_fun(leftp:Boolean)(phi:Expr, restseq:Seq, devinfo:Devinfo) : List[Expr] = {

    val theFma = phi.split_leadingstm
    val leadingProg = theFma.prog

    val gamma = restseq.ant
    val delta = restseq.suc
    val newSeq = TreeConstrs.mkseq(theFma::gamma,delta)
    val seqvars = newSeq.vars
    val seqavars = seqvars

    val asgVars = leadingProg.asgvars

    // Fresh variables avoiding every variable of the sequent extended by theFma; the equations
    // asgVars = newAsgVars used as postconditions below make them hold the values after the
    // leading statement.
    val newAsgVars = DefNewSig.new_xov_list(asgVars,seqvars,seqavars,true)
    val newPhi = theFma.fma.replace(asgVars, newAsgVars, false)

    val newExceptions = theFma.exceptions.map(_.repl_exc(asgVars, newAsgVars, false))

    // Only the last specification may be a default one; the cast in the default case below relies
    // on this.
    assert(newExceptions.init.forall(_.opexceptionp))

    // One case per exception: the leading statement exits through it with its values captured in
    // newAsgVars, conjoined with that exception's renamed formula. For an op exception, normal
    // exit and other exceptions get false; for the default one, every listed op is set to false.
    val exceptionCases = newExceptions.map({
      case OpExceptionSpecification(op, fma) =>
        val rexpr = fma.replace(asgVars, newAsgVars, false)
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg, GlobalSig.false_op, List(
          OpExceptionSpecification(op,Exprfuns.mk_con_equation(asgVars,newAsgVars)),DefaultExceptionSpecification(GlobalSig.false_op)
        )), rexpr)
      case DefaultExceptionSpecification(fma) =>
        val rexpr = fma.replace(asgVars, newAsgVars, false)
        val forbiddenExcs = newExceptions.init.map(x =>
              OpExceptionSpecification(x.asInstanceOf[OpExceptionSpecification].op, GlobalSig.false_op))
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(
          leadingProg, GlobalSig.false_op, forbiddenExcs:+DefaultExceptionSpecification(Exprfuns.mk_con_equation(asgVars,newAsgVars))
        ), rexpr)
    })

    // Left side: a diamond yields the cases as they are, a box adds the negated termination goal
    // first, and any other modality conjoins each case with phi.
    if (leftp) {
      val regularCase =
        FormulaFct.mk_t_f_con(ExprConstrs.mkdia(leadingProg, Exprfuns.mk_con_equation(asgVars, newAsgVars), ExceptionSpecification.default_dia), newPhi)

      if(phi.diap) {
        regularCase::exceptionCases
      } else if (phi.boxp) {
        val terminationGoal = Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        FormulaFct.mk_t_f_neg(terminationGoal)::regularCase::exceptionCases
      } else {
        (regularCase::exceptionCases).map(FormulaFct.mk_t_f_con(phi,_))
      }
    } else {
      // Right side: the regular case becomes an implication, exception cases are negated, and the
      // termination goal is added first unless phi is a box.
      val regularCase =
        FormulaFct.mk_t_f_imp(ExprConstrs.mkdia(leadingProg, Exprfuns.mk_con_equation(asgVars, newAsgVars), ExceptionSpecification.default_dia), newPhi)

      val negatedExceptionCases = exceptionCases.map(FormulaFct.mk_t_f_neg)

      if(phi.diap) {
        val termination_goal = Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        termination_goal::regularCase::negatedExceptionCases
      } else if (phi.boxp) {
        regularCase::negatedExceptionCases
      } else {
        val termination_goal = Sdiae(leadingProg, GlobalSig.true_op, ExceptionSpecification.default_box)
        termination_goal::regularCase::negatedExceptionCases
      }

    }
  }

  // right split, no argument

  def split_r_test[A, B](seq:Seq, goalinfo:A, devinfo:B) : Testresult =
    // Uses split_l_test_phi, the same test as on the left.
    if (seq.suc.exists(split_l_test_phi))  Oktestres else Notestres

  def split_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, arg:Rulearg) : Testresult =
    // Accepts an empty argument when goalinfo names a main succedent formula and the first
    // succedent formula passes, or a right-side position whose formula passes; a failing selection
    // gives false via Basicfuns.orl.
    if (arg.emptyargp && goalinfo.sucmainfmano != 0 && split_l_test_phi(seq.suc.head) ||
        arg.fmaposargp && arg.thefmapos.theloc.rightlocp &&
        Basicfuns.orl(split_l_test_phi(seq.select_fpos(arg.thefmapos)), false)) Oktestres else Notestres

  def split_r_rule_arg(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, arg:Rulearg) : Ruleresult  =
    RuleGenerator.gen_rule_arg_nosplit(Rightloc, "split right", modify_dl_split_fun(false))(seq, goalinfo, testres, devinfo, arg)

  def split_r_rule(seq:Seq,goalinfo:Goalinfo,testres:Testresult, devinfo:Devinfo) : Ruleresult =
  {
    // The position comes from RuleIO.get_position, limited to formulas passing split_l_test_phi,
    // then the argument version runs.
    val pos = RuleIO.get_position(seq.suc, "split right", (phi) => split_l_test_phi(phi))
    val the_pos = Fmapos(Rightloc, pos)
    val the_arg = Fmaposarg(the_pos)
    split_r_rule_arg(seq, goalinfo, testres, devinfo, the_arg)
  }

  def split_l_test[A, B](seq:Seq, goalinfo:A, devinfo:B) : Testresult =
    if (seq.ant.exists(split_l_test_phi))  Oktestres else Notestres

  def split_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, arg:Rulearg) : Testresult =
     // Mirrors split_r_test_arg on the antecedent, using antmainfmano and a left location.
     if (arg.emptyargp && goalinfo.antmainfmano != 0 && split_l_test_phi(seq.ant.head) ||
         arg.fmaposargp && arg.thefmapos.theloc.leftlocp &&
         Basicfuns.orl(split_l_test_phi(seq.select_fpos(arg.thefmapos)), false)) Oktestres else Notestres

  def split_l_rule_arg(seq:Seq, goalinfo:Goalinfo, testres:Testresult, devinfo:Devinfo, arg:Rulearg) : Ruleresult =
    RuleGenerator.gen_rule_arg_nosplit(Leftloc, "split left",modify_dl_split_fun(true)) (seq, goalinfo, testres, devinfo, arg)

  def split_l_rule(seq:Seq,goalinfo:Goalinfo,testres:Testresult, devinfo:Devinfo) : Ruleresult =
  {
    val pos = RuleIO.get_position(seq.ant, "split left", (phi) => split_l_test_phi(phi))
    val the_pos = Fmapos(Leftloc, pos)
    val the_arg = Fmaposarg(the_pos)
    split_l_rule_arg(seq, goalinfo, testres, devinfo, the_arg)
  }

  /**
   * Both update functions delegate straight to RuleGenerator.generic_update_fun.
   */
  def update_split_l_rule(x0:Tree, x1:Goalinfo, x2:Rulerestarg):List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)

  def update_split_r_rule(x0:Tree, x1:Goalinfo, x2:Rulerestarg):List[Goalinfo] =
    RuleGenerator.generic_update_fun(x0, x1, x2)
}
