/*
 * Implements the temporal-logic proof rule "tl atomic call", which applies when a formula's
 * leading statement is either a call to a procedure whose declared body is Atomic or an Atomic
 * wrapping a call, and the guard is shown nonblocking. tl_atomic_call_pred decides whether the
 * rule applies, and the test and rule entry points wrap it through RuleGenerator helpers. The rule
 * then hands modify_tl_atomic_call_fun to gen_tlrule_arg. That function renames the flexible
 * variables of the atomic step to fresh static ones to get a static program and builds the
 * premises. With tlwithdefinedness set, it also adds one premise per exception. It returns these
 * premises together with a simplifier declaration for the procedure it used.
 */
package kiv.tlrule

import kiv.expr.Xov
import kiv.prog._
import kiv.prog.ProgConstrs.mkcomp
import kiv.util.Basicfuns._
import kiv.rule._
import kiv.proof.Seq
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.expr._
import kiv.signature._
import kiv.util.{Primitive, Usererror}
import kiv.spec._
import kiv.tlrule.TLRuleGenerator.{TLPremise, TlRuleResult, gen_tlrule_arg}
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.{Con, Eq, Imp}
import kiv.prog.ProgFct._
import kiv.util.GlobalOptions.tlwithdefinedness
import kiv.simplifier.CsimpDeclaration

object AtomicCall {
  /**
   * The guard check is delegated wholly to RuleGenerator.logic_test_uniform, with its final flag
   * set to true.
   */
  def isNonblockingAtomic(guard: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = RuleGenerator.logic_test_uniform(guard, seq, goalinfo, devinfo, true)

  /**
   * The declaration lookup and the match are wrapped in orl, with Notestres as the alternative
   * result.
   */
  def isAtomicNonblockingCall(call: Call, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = orl(
  {
    val decl = get_procdecl_for_name_h(devinfo.devinfounit.specspec.get.specdecls ++ devinfo.devinfounit.specspec.get.specparamdecls, call.proc)
    decl.declprocdecl.prog match {
      case Atomic(_, guard, _) =>
        // Formal parameters are replaced by the call's actual arguments, so the guard speaks about
        // the caller's values. For example, with formal x and actual a + 1, the guard x > 0
        // becomes a + 1 > 0.
        val sguard = guard.subst(decl.declprocdecl.fpl.allparams, call.apl.allparamsAsExprs, false, false)
        isNonblockingAtomic(sguard, seq, goalinfo, devinfo)
      case _ => Notestres
    }
  }, Notestres)

  def tl_atomic_call_pred(loc: Fmaloc, phi: Expr, seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
  {
    // Since && binds tighter than ||, on the right side only rely-guarantee box or diamond
    // formulas pass. On every other location only Varprogexpr formulas pass.
    if (loc == Rightloc && !phi.rgboxp && !phi.rgdiap || loc != Rightloc && !phi.varprogexprp)
      return Notestres;

    orl(
      phi.leading_stm_tlphi match
      {
        case c: Call => isAtomicNonblockingCall(c, seq, goalinfo, devinfo)
        // An inline Atomic around a call already names the actual arguments, so its guard is used
        // without substitution.
        case Atomic(_, guard, _: Call) => isNonblockingAtomic(guard, seq, goalinfo, devinfo)
        case _ => Notestres
      },	
      Notestres)
  }

  def tl_atomic_call_test_arg(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    RuleGenerator.gen_test_arg_both_ext(tl_atomic_call_pred)(x0, x1, x2, x3)

  def tl_atomic_call_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.gen_test_both_ext(tl_atomic_call_pred)(x0, x1, x2)

  def tl_atomic_call_rule_arg(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo, x4: Rulearg): Ruleresult =
    gen_tlrule_arg("tl atomic call", modify_tl_atomic_call_fun _, tlwithdefinedness)(x0, x1, x2, x3, x4)

  def tl_atomic_call_rule(x0: Seq, x1: Goalinfo, x2: Testresult, x3: Devinfo): Ruleresult =
    RuleGenerator.gen_rule_both_ext("tl atomic call", tl_atomic_call_pred,
      tl_atomic_call_rule_arg)(x0, x1, x2, x3)

  /**
   * Returns the premises for phi, whose leading statement tl_atomic_call_pred accepted; restseq
   * supplies the variable names that fresh variables must avoid.
   */
  def modify_tl_atomic_call_fun(phi: Expr, restseq: Seq, rotgoalinfo: Goalinfo, devinfo: Devinfo): TlRuleResult =
  {
    val call0 = phi.leading_stm_tlphi
    val callType = call0.typ
    val (call, optuseddecl, trivialtermination)  = call0 match  {
      case call: Call =>
        val decl = get_procdecl_for_name_h(devinfo.devinfounit.specspec.get.specdecls ++ devinfo.devinfounit.specspec.get.specparamdecls, call.proc)
        val p = decl.declprocdecl.prog
        // A declared procedure reached here must have an Atomic body.
        assert(p.isInstanceOf[Atomic])
        // When this holds, the separate termination premise for the static program is left out
        // below.
        val trivialterm = p.prog.trivially_terminates && p.prog.has_no_exceptions
        (call, Some(decl), trivialterm)
      case Atomic(_, _, call : Call) =>
        (call, None, false)
      case _ => ???
    } 
    val Apl(avalparams0, arefparams, aoutparams) = call.apl
    // Value arguments must be expressions, which justifies the cast on the next line.
    assert(avalparams0 forall (_.exprp))
    val avalparams = avalparams0 map (_.asInstanceOf[Expr])
    val allparams = avalparams:::arefparams:::aoutparams
    val deltaepslist = allparams map (_.deltaEpsilon)
    // The first components of deltaEpsilon are conjoined into one definedness condition for all
    // arguments.
    val fulldelta = mk_t_f_conjunction(Primitive.fsts(deltaepslist))
    //oelems is needed for # output parameters, base for output parameters of previous actual parameters
    val epslist = Primitive.snds(deltaepslist).foldLeft(List[(Op,Expr)]())((base, oelems)=>
    {
      val newoelems = oelems.filter(oe=> !base.exists(boe => boe._1 == oe._1))     //Take all exceptions, which do not yet have a predicate. If there is already a predicate, add the conjunction, otherwise add the new type.
      base.map(boe => {val addoe = oelems.find(oe=>boe._1 == oe._1); if (!addoe.isEmpty) (boe._1, mk_t_f_con(boe._2, addoe.get._2)) else boe}):::newoelems
    })

    val optflexbody = optuseddecl.map(_.declprocdecl.prog.prog) // Flexible body from declaration

    // First case (Box-Modality): Replace program by statics and flexible, if program is known
    //                            Add set of precondition equalities if possible to account for locals
    // Second case (Dia-Modality): Insert fresh atomic variables for output variables
    val (atomicprogprem, oldstatevarsToAdd) = {
      // A step form of the body exists only when a declaration was found.
      val optoptimizedbody = optflexbody.flatMap(_.transformPExprToStep)
      // In the box case with a step-form body, formals are substituted by actuals and the body
      // replaces the leading statement directly, so no static variables are added.
      if(!optoptimizedbody.isEmpty && phi.RGFmap) {
        val fpl = optuseddecl.get.declprocdecl.fpl
        val fstaticvalparams = fpl.fvalueparams
        val fstaticrefparams = fpl.fvarparams
        val fstaticoutparams = fpl.foutparams
        val substbody = optoptimizedbody.get.tlsubst_pexpr(phi.vl,
          fstaticvalparams ::: fstaticrefparams ::: fstaticoutparams, allparams, true)
        val newprogfma = phi.repl_leading_stm_phi(Some(substbody), true)
        (newprogfma, List())
      } else {
      val forbs = phi.allvars ++ restseq.allvars
      // Fresh variables must avoid every variable in phi and restseq; pats grows as fresh names
      // are taken.
      var pats = phi.vars ++ restseq.vars

      val arefoutparams = arefparams:::aoutparams
      //HACK: This might be foolish. Actually, one cannot updatevariables in an rw-diamond, but only
      // in a dia-formula, which is exactly what we create. In this case we get an error, since the atomic vars are then new.
      val asgvars = arefoutparams map (_.top_fctvar)
      // Every ref or out argument's top variable must be in phi's variable list.
      assert(Primitive.subsetp(asgvars, phi.vl))

      // Fresh static variables that stand for the post-values of the assigned variables.
      val atomicvars :List[Xov] = Variables.get_new_static_vars_if_needed(asgvars, pats, forbs, devinfo)
      pats = atomicvars:::pats

      val resflexprog = optflexbody.getOrElse(call)
      //Get flexible variables, which are no output parameters (but may occur in output parameters). These get optionally a new static variable.
      val otherflexvars : List[Xov] = resflexprog.allvars diff asgvars
      val resflexprogvars = resflexprog.vars
      val otherstaticvars : List[Xov] = Variables.get_new_static_vars_if_needed(otherflexvars, pats, forbs ++ atomicvars, devinfo)
      val flex = asgvars ++ otherflexvars
      val stat = atomicvars ++ otherstaticvars

      // Ties each flexible variable to its static copy, but only for variables that occur in the
      // program.
      val preconeq = Con((flex zip stat).
              withFilter(x => resflexprogvars.contains(x._1)).
              map(x => Eq(x._1, x._2)))
      // Renames each flexible variable to its static counterpart, turning the program into a
      // static one.
      val morphism = new Morphism(Primitive.Map2((x: Xov, y: Xov) => Varren(x, y), flex, stat))
      val (staticprog, tlasgprog) : (PExpr, Prog) = {
        // Without a declaration, the renamed call itself is the static program.
        if (optuseddecl.isEmpty) {
          // Create tlasgprog with a parallel assignment.
          // This is possible since we have no destr. program but only a call.
          val staticcall = call.ap_morphism(morphism)
          val Apl(staticvalparams, staticrefparams, staticoutparams) = staticcall.apl

          val asgs = Primitive.Map2((asgform: Expr, ter: Expr) => {
            val (x, t) = asgform.shift_var_term(ter)
            Asg(x, t)
          }, arefoutparams, atomicvars)

          val pasg = if (asgs.isEmpty) Skip else Parasg1(asgs)
          (staticcall, pasg)
        } else {
          // With a declaration, the whole procedure declaration is renamed and its inner body is
          // used.
          val staticdecl : Procdecl = optuseddecl.get.declprocdecl.ap_morphism(morphism)
          val fpl = staticdecl.fpl
          val fstaticvalparams = fpl.fvalueparams
          val fstaticrefparams = fpl.fvarparams
          val fstaticoutparams = fpl.foutparams

          val staticbody : PExpr = staticdecl.prog.prog
          val asgs = Primitive.Map2((asgform: Expr, ter: Expr) => {
            val (x, t) = asgform.shift_var_term(ter)
            Asg(x, t)
          }, arefoutparams, atomicvars)

          val pasg = if (asgs.isEmpty) Skip else Parasg1(asgs)
          (staticbody, pasg)
        }
      }

      // Box case: under the precondition equalities, after the static program, the flexible
      // targets take the static post-values and phi continues.
      if (phi.RGFmap) {
        // Rely-Guarantee Box
        val asgs = Primitive.Map2((x: Xov, e: Expr) => Asg(x, e), asgvars, atomicvars)
        val pasg = if (asgs.isEmpty) Skip else Parasg1(asgs)
        val newprogfma = phi.repl_leading_stm_phi(Some(pasg), true)
        (Imp(preconeq, Sdiae(staticprog, newprogfma, ExceptionSpecification.default_dia)), stat)
      } else {

        // Diamond case: a second set of fresh variables, atomicvars2, receives the assignment, and
        // posteqs equates them with atomicvars after the static program.
        val atomicvars2 = Variables.get_new_static_vars_if_needed(asgvars, pats, forbs ++ atomicvars ++ otherstaticvars, devinfo)
        
        val asgs = Primitive.Map2((x: Xov, e: Expr) => Asg(x, e), asgvars, atomicvars2)
        val pasg = if (asgs.isEmpty) Skip else Parasg1(asgs)
        
        val newprogfma = phi.repl_leading_stm_phi(Some(pasg), true)
        val posteqs = Exprfuns.mk_raw_con_equation(atomicvars, atomicvars2)
        (Con(newprogfma, Con(preconeq, Diae(staticprog, posteqs, ExceptionSpecification.default_dia))), atomicvars2)
      }    
    }}

    val premlist = 
      if(!tlwithdefinedness) 
      {
        // Premise 1: atomic program
        if (phi.RGFmap) {
          // Rely-Guarantee Box
          List(TLPremise(atomicprogprem, false, false, oldstatevarsToAdd))
        } else {
          // Relies on the shape Con(newprogfma, Con(preconeq, Diae(...))) built in the diamond
          // branch above.
          val coneqandstaticcall = atomicprogprem.fma2
          val staticcallprog = coneqandstaticcall.fma2.prog
          val coneq = coneqandstaticcall.fma1

          // Premise 1: atomic program
          // Premise 2 (unless trivially terminating): the static call terminates under the precondition equalities
          List(TLPremise(atomicprogprem, false, false, oldstatevarsToAdd)) :::
            (if(trivialtermination) List() else List(TLPremise(Imp(coneq, Sdiae(staticcallprog, GlobalSig.true_op, ExceptionSpecification.default_dia)), false, false)))
        }
      }
      else 
        // With definedness, premises are added per exception and the definedness condition guards
        // the main premise.
        phi match
        {         
          // Each exception premise says that its condition implies phi with the leading statement
          // replaced by a throw of that exception.
          case phi:RGFma => 
            // Premise for each exception: if eps-post then restprog
            val eps_prems = epslist map (opeps => TLPremise(mk_t_f_imp(opeps._2,
              phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, callType))), true)), false, false))
            // Creation of Premise 1
            val delta_prem = TLPremise(mk_t_f_imp(fulldelta, atomicprogprem), false, false, oldstatevarsToAdd)
            eps_prems:::List(delta_prem)

          // Unlike the box case, fulldelta is conjoined with the main premise and also guards the
          // termination premise.
          case phi:Varprogexpr =>
            // Premise for each exception: if eps-post then restprog
            val coneqandstaticcall = atomicprogprem.fma2
            val staticcallprog = coneqandstaticcall.fma2.prog
            val coneq = coneqandstaticcall.fma1
            val eps_prems = epslist map (opeps => TLPremise(mk_t_f_imp(opeps._2,
              phi.repl_leading_stm_phi(Some(mkcomp(Skip, Throw0(opeps._1, callType))), true)), false, false))
            // Creation of Premise 1
            val cont_prem = TLPremise(mk_t_f_con(fulldelta, atomicprogprem), false, false, oldstatevarsToAdd)
            // The termination premise is dropped only when the body trivially terminates and
            // fulldelta is literally true.
            val delta_prems = if (trivialtermination && fulldelta.truep) List() else
                List(TLPremise(mk_t_f_imp(mk_t_f_con(fulldelta, coneq),
                  Sdiae(staticcallprog, GlobalSig.true_op, ExceptionSpecification.default_dia)), false, false))
            eps_prems:::List(cont_prem):::delta_prems

          // Any other formula kind is reported to the user as an error.
          case _ => throw new Usererror(List("unexpected formula in atomic call"))
        }
    // Returns the premises together with a simplifier declaration built from the procedure
    // declaration, when one was used.
    TlRuleResult(premlist, optuseddecl.toList map (d => CsimpDeclaration(d.pre, d.declprocdecl)))
  }
}
