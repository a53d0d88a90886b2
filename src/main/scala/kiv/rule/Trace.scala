package kiv.rule

import kiv.expr._
import kiv.gui.OutputFunctions
import kiv.kivstate._
import kiv.prog._
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.util._

import ExprConstrs._
import ProgConstrs._
import TreeConstrs.mkvtree
import Primitive.{Map2, detunion, detunion_eq, fsts}

/*
\section{Trace}
*/

object Trace {

/*
These rules trace the results of repeated symbolic execution in a suitable
\verbtoken{dwhile} formula.
*/

/* 
The rules need some auxiliary functions to check wether a wpfma is a
\emph{dia} formula containing a \verbtoken{while} program. 
*/

def is_sdia_while(phi : Expr, seq : Seq, devinfo : Devinfo) : Boolean=
   if (phi.sdiap)
      phi.leading_stm_dlphi.whilep 
   else false

def is_sdia_while_pos(fpos : Fmapos, seq : Seq, devinfo : Devinfo) : Boolean= {
   val pos = fpos.thepos
   val fmas = if (fpos.theloc.rightlocp) seq.suc else seq.ant
   // Positions are 1-based, so the length check must come first; it keeps `fmas(pos-1)` from
   // indexing past the end of the list.
   pos <= fmas.length && is_sdia_while(fmas(pos-1), seq, devinfo) 
}

/*
The tests check for a \verbtoken{dwhile} formula on the respective side,
or at the position given as rule argument.
*/

def trace_l_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult=  
 if (goalinfo.goaltype == Maingoaltype && seq.ant.exists((phi => is_sdia_while(phi, seq, devinfo)))) 
    Oktestres else Notestres

def trace_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult=  
 if (goalinfo.goaltype == Maingoaltype && seq.suc.exists((phi => is_sdia_while(phi, seq, devinfo)))) 
    Oktestres else Notestres   

def trace_l_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) 
: Testresult=
   if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp && is_sdia_while_pos(arg.thefmapos, seq, devinfo))
      Oktestres else Notestres

def trace_r_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) 
: Testresult=
   if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp && is_sdia_while_pos(arg.thefmapos, seq, devinfo))
      Oktestres else Notestres

/*
Builds the trace premise for the \verbtoken{while} formula at the first position
of the antecedent or succedent. Fresh function variables $f : nat \to T$ record
the values of the variables assigned in the loop after each iteration. The loop
is replaced by $asgvs := f(n); if\ bxp\ then\ body$, and the new formula states:
if the traces start with the current values ($asgvs = f(0)$) and every step is
consistent, then for some $n$ the loop condition is false and the rest of the
formula holds.
*/

def trace_while(sucp: Boolean, con : Seq, seq: Seq, devinfo: Devinfo) : Tree= {
  // The traced formula must be first on its side; `trace_rule_arg` rotates it there before
  // calling.
  val phi = (if (sucp) seq.suc else seq.ant).head
  val whileprg = phi.leading_stm_dlphi 
  // `restphi` is `phi` with its leading while loop removed, i.e. what must hold after the loop
  // ends.
  val restphi = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)

  val asgvs = whileprg.asgvars
  // Each assigned variable `x : T` gets a trace of type `nat -> T`, giving its value after each
  // iteration.
  val asgvfuntys = asgvs.map(v => Type.mkfuntype(List(GlobalSig.nat_type), v.typ))

  val patvars = seq.vars
  val vs = detunion_eq(patvars, devinfo.devinfosysinfo.sysdatas.dataspec.specvars) 	
  val seqvs = detunion_eq(whileprg.vars, seq.vars)
  // The trace functions must be fresh with respect to the sequent, the loop and the data
  // specification variables.
  val funvs = Variables.get_new_vars_for_funtypes(asgvfuntys, asgvfuntys.map(x=>false), detunion(seqvs, vs), seqvs, true)

  val newforbs = funvs:::seqvs
  val natvar = PredefSpecs.get_nat_spec.specvars.head
  // The step counter avoids the new trace functions and the sequent variables.
  val natvli = DefNewSig.new_xov_list(List(natvar), newforbs, newforbs, true)

  /* Now we start to calculate the formulas for the conclusion */
  val fvsm =  funvs.map(funv =>  mkap(funv,natvli))
  val fvssuccm =  funvs.map(funv =>  mkap(funv, List(mkap(GlobalSig.nat_succ_op, natvli))))
  val fvszero =  funvs.map(funv =>  mkap(funv, List(GlobalSig.nat_zero.toInstOp)))
  // All assigned variables are set at once to their trace values at step `n`, so one loop body
  // runs from state `f(n)`.
  val funasg = mkparasg1(Map2((asgv: Xov ,  fvm : Expr)  => mkasg(asgv, fvm), asgvs, fvsm)) 
  val suceq  =  FormulaFct.mk_conjunction(Map2((asgv : Xov,  fvm : Expr)  => Exprfuns.mkeq(asgv, fvm), asgvs, fvssuccm))
  val zeroeq  =  FormulaFct.mk_conjunction(Map2((asgv : Xov,  fvm : Expr)  => Exprfuns.mkeq(asgv, fvm), asgvs, fvszero))
  val ifofwhile =  mkcomp(funasg, mkif(whileprg.bxp, whileprg.prog, None))
  val test = Exprfuns.mkcon(mksdia(ifofwhile, GlobalSig.true_op, ExceptionSpecification.default_box), 
			    mkdia(ifofwhile, suceq, ExceptionSpecification.default_dia))
  val thenval =  mkdia(ifofwhile, suceq, ExceptionSpecification.default_box)
  // When the step test fails, the traces stay constant from `n` to `n+1`.
  val elseval  =  FormulaFct.mk_conjunction(Map2((a : Expr,  b : Expr)  => Exprfuns.mkeq(a, b), fvsm, fvssuccm))
  val innerphi =  mkall(natvli, Exprfuns.mkite(test, thenval, elseval))
  val whilebxp = 
    // A loop test that is not an expression is reported as a type error rather than traced.
    if (whileprg.bxp.exprp) whileprg.bxp.asInstanceOf[Expr]
    else throw Typeerror(Prettyprint.xformat("Error in Trace: While-bxp should be an Expr but is ~A.", whileprg.bxp))
   
  // The exception specification of the original formula is kept on the resulting diamond.
  val exphi =  mkex(natvli, mksdia(ifofwhile, Exprfuns.mkcon(whilebxp.negate, restphi), phi.exceptions))
  val newphi =  mkall(funvs,  Exprfuns.mkimp(Exprfuns.mkcon(zeroeq, innerphi), exphi))

  /* now replace the traced formula by the new one */
  val pr1 = if (sucp) Seq(seq.ant, newphi::seq.suc.tail) else  Seq(newphi::seq.ant.tail, seq.suc)
  mkvtree(con, List(pr1), Text(if (sucp) "trace right" else "trace left"))
}

/*
The position of the \verbtoken{while} formula is given as rule argument; the
formula is rotated to the front before tracing.
*/

def trace_rule_arg(seq : Seq, goalinfo : Goalinfo,
		    testres : Testresult, devinfo : Devinfo, arg : Rulearg) 
: Ruleresult= {
  val the_pos = arg.thefmapos
  val sucp = the_pos.theloc.rightlocp

  val tree = ListFct.rotate_rule(List(the_pos), seq)
  val prem = tree.prem(1)
  if (sucp) {
    val ant = prem.ant
    val newfrsti = prem.suc.head.split_leadingstm
    val prems1 = Seq(ant, newfrsti::prem.suc.tail)}
  // The original sequent stays the conclusion, while the premise is built from the rotated
  // sequent.
  val tree1 = trace_while(sucp, seq, prem, devinfo)
  Ruleresult(if (sucp) "trace right" else "trace left", tree1, Refineredtype, 
	      Fmaposarg(the_pos), Fmaposrestarg(the_pos), testres)
}

def trace_l_rule_arg(seq : Seq, goalinfo : Goalinfo,
		     testres : Testresult, devinfo : Devinfo, arg : Rulearg) 
: Ruleresult=
   if (arg.fmaposargp && arg.thefmapos.theloc.leftlocp)
      trace_rule_arg(seq, goalinfo, testres, devinfo, arg)
   else throw Basicfuns.fail

def trace_r_rule_arg(seq : Seq, goalinfo : Goalinfo,
		      testres : Testresult, devinfo : Devinfo, arg : Rulearg)
: Ruleresult=
   if (arg.fmaposargp && arg.thefmapos.theloc.rightlocp)
      trace_rule_arg(seq, goalinfo, testres, devinfo, arg)
   else throw Basicfuns.fail

/* 
Without a position argument the user is asked which \verbtoken{dwhile}
formula to trace, unless there is only one.
*/

def trace_rule(sucp : Boolean, seq : Seq, goalinfo : Goalinfo,
	       testres : Testresult, devinfo : Devinfo)
: Ruleresult= {
  val loc = if (sucp) Rightloc else Leftloc
  val fmas = if (sucp) seq.suc else seq.ant
  val good_fps = 
    // Formulas that are not while diamonds raise `fail` so that they are left out; positions are
    // counted from 1.
    ListFct.mapremove2((phi : Expr, pos : Int) => 
                                 if (is_sdia_while(phi, seq, devinfo)) (phi, Fmapos(loc, pos)) 
				 else throw Basicfuns.fail, fmas,  List.range(1, fmas.length+1))
  val names = OutputFunctions.format_fmas(fsts(good_fps))
  val res  =
    // With a single candidate no dialog is shown; `res` is a 1-based index into `good_fps`.
    if (1==names.length) 1
    else OutputFunctions.print_buttonlist("Trace", "trace rule on which formula?", names)._1
  val apos = good_fps(res-1)._2
  return trace_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(apos))
}

def trace_l_rule(seq : Seq, goalinfo : Goalinfo,
		 testres : Testresult, devinfo : Devinfo) 
: Ruleresult=  trace_rule(false, seq, goalinfo, testres, devinfo)

def trace_r_rule(seq : Seq, goalinfo : Goalinfo,
		 testres : Testresult, devinfo : Devinfo) 
: Ruleresult=  trace_rule(true, seq, goalinfo, testres, devinfo)

}
