/*
 * Builds an ASM specification from parsed procedure declarations. make_newasmspec checks that
 * every called procedure is declared, sorts the procedures so that callees come before their
 * callers, and rejects recursion. make_newasmspec_loop then registers one procedure entry per
 * declaration in that order, inferring its value and reference parameters and its determinism from
 * its body. The calls collected by the loop are used to rewrite every body and to build the top
 * procedure, a while loop that runs the rule procedure until the final predicate holds.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.prog.ProcPdlConstrs._
import kiv.util._
import kiv.util.Primitive._
import kiv.printer.Prettyprint._
import kiv.parser._
import kiv.signature._
import kiv.spec.ASMspecConstr._

trait ASMParserActions { self: Parse =>

  /**
   * Walks restdefprocsyms1 in callee-first order. calls_li1, fpl_li1 and determ_li1 grow by
   * prepending, so their heads belong to the latest procedure, and len counts the procedures
   * processed so far.
   */
  def make_newasmspec_loop[A](restdefprocsyms1: List[Symbol], defprocsyms1: List[A], defprocsyms: List[Symbol],
                           preprocdecllist: List[Procdecl], inputvars: List[Xov], statevars: List[Xov],
                           calledprocsyms_li: List[List[A]], calls_li1: List[Call], fpl_li1: List[(Symbol, Fpl)],
                           determ_li1: List[Boolean], len: Int): ((List[Call],List[(Symbol,Fpl)]),(List[Boolean],Int)) =

        if(restdefprocsyms1.isEmpty) ((calls_li1,fpl_li1),(determ_li1,len));
        else {
          val defprocsym = restdefprocsyms1.head
          // n is used as a 1-based position into defprocsyms, selecting the matching entries of
          // preprocdecllist and calledprocsyms_li.
          val n = posfail(defprocsym, defprocsyms)
          val bdy0 = preprocdecllist(n - 1).prog
          // calls_li1 holds calls only for procedures already processed, which is why callees must
          // be handled before their callers.
          val bdy = bdy0.precall_to_call(calls_li1, None)
          val rd = bdy.vars
          val wr0 = bdy.asgvars
          val wr1 = detintersection_eq(statevars, wr0)
          // Written variables become the reference parameters, with those that are state variables
          // moved to the end.
          val wr = detdifference_eq(wr0, wr1):::wr1
          val determ1 = bdy.determp
          val calledprocsyms = calledprocsyms_li(n - 1)
          val determ = determ1 && calledprocsyms.forall((calledprocsym: A) =>
            { val pos = defprocsyms1.indexOf(calledprocsym) + 1
              // determ_li1 is stored in reverse, so the procedure at 1-based position pos in
              // defprocsyms1 sits at index len - pos. For example, with len 3 and pos 1 that is
              // index 2, the first flag pushed. A callee not yet processed (pos above len) or
              // absent (pos 0) raises a Typeerror.
              if(pos != 0 && len >= pos) determ_li1(1 + len - pos - 1);
              else throw Typeerror(List(lformat("calledprocsym ~A not found", calledprocsym),
                                        "dynamic type error in make-asmspec"))})
          val val0 = detdifference_eq(rd, wr)
          val val1 = (inputvars:::statevars).filter((x: Xov) => val0.contains(x))
          // Value parameters are the variables read but never written. Those that are input or
          // state variables go last, in the order of inputvars followed by statevars.
          val vali = detdifference_eq(val0, val1):::val1
          val pmode= kiv.prog.ProcType(vali.map((x: Xov) => x.typ), wr.map((x: Xov) => x.typ), List(), GlobalSig.unit_type)
	  val pdef = PreSigProc(SymbolAndLocation(defprocsym,null),pmode.proctypeToPreProctype,determ,StringAndLocation("", ZeroLocation))
	  val proc = add_parser_entry(create_proc_entry(pdef), false) match {
                       case Left(errmsg) => throw Typeerror(List(errmsg, "Type error in make_newasmspec_loop"))
                       case Right(p) => p }
          make_newasmspec_loop(restdefprocsyms1.tail, defprocsyms1, defprocsyms, preprocdecllist,
                               inputvars, statevars, calledprocsyms_li,
                               Call(proc, Apl(vali, wr, List())) :: calls_li1,
                               (defprocsym, mkfpl(vali, wr, List())) :: fpl_li1, determ :: determ_li1, 1 + len)
  }

def make_newasmspec(specname: String, asmprocsym: Symbol, speclist: List[Spec], csignature: Csignature,
                    inputvars: List[Xov], statevars: List[Xov], initpred: Expr,
                    finalpred: Expr, asmrulesym: Symbol, predecllist: List[Anydeclaration],
                    comment: String, prelabassertions: List[PreLabAssertion]):Spec  = {

  val outputvars =  detdifference_eq(statevars, inputvars)
  val preprocdecllist = predecllist map ((x: Anydeclaration) => x.declprocdecl)
  val defprocsyms: List[Symbol]  = preprocdecllist map ((x: Procdecl) => x.procsym)
  val calledprocsyms_li      = preprocdecllist map ((x: Procdecl) => x.prog.precalled_procsyms)
  // This is only a check and its result is discarded. Any declaration that calls an undeclared
  // procedure raises a Typeerror.
  val _ = Map2((defprocsym:Symbol, calledprocsyms:List[Symbol]) => 
          { val res = detdifference_eq(calledprocsyms, defprocsyms)
	    if(res.nonEmpty) 
              throw Typeerror(List(lformat("make-newasmspec: Procedure ~A calls undefined procedures ~{~A~^,~}~%", defprocsym, res),
                                   "dynamic type error in make-asmspec")); res }, defprocsyms, calledprocsyms_li)

  // Self-calls are left out, so a procedure that calls only itself yields no pair.
  val proc_pairs = FlatMap2((defprocsym:Symbol, calledprocsyms:List[Symbol]) =>
                     FlatMap((cprocsym:Symbol) => 
                       if(defprocsym == cprocsym) Nil; else List((defprocsym, cprocsym)), calledprocsyms), defprocsyms, calledprocsyms_li)
  val nocallprocsyms = FlatMap2((defprocsym:Symbol, calledprocsyms:List[Symbol]) =>
                         if(calledprocsyms.isEmpty) List(defprocsym); else  Nil, defprocsyms, calledprocsyms_li)
  val order_rec = ASM.topsort_asm(proc_pairs)
  val rec = order_rec._2
  // topsort returns callers before callees, for example [a,b,c] when a calls b and b calls c.
  // Reversing it and putting call-free procedures missing from it in front gives the callee-first
  // order the loop needs.
  val defprocsyms1 = detdifference_eq(nocallprocsyms, order_rec._1):::order_rec._1.reverse
  if(rec.nonEmpty)
    throw Typeerror(List(lformat("At least the following ASM procedures are (mutually) recursive: ~{~A~^,~}~%", rec),
                         "dynamic type error in make-asmspec"))

  val ((calls_li1, fpl_li1),(determ_li1, len)) =
      make_newasmspec_loop(defprocsyms1, defprocsyms1, defprocsyms, preprocdecllist, inputvars, statevars,
                           calledprocsyms_li, List(), List(), List(), 0)
  val decllist = Map2((predecl: Anydeclaration, defprocsym: Symbol) =>
             { val fpl = find((x: (Symbol, Fpl)) => x._1 == defprocsym, fpl_li1)._2
               val pd = mkprocdecl(mkparsedproc(defprocsym),fpl, predecl.declprocdecl.prog.precall_to_call(calls_li1, None))
               Declaration(predecl.declname, pd, predecl.declcomment)}, predecllist, defprocsyms)
  val rule_call = find((call: Prog) => call.proc.procsym == asmrulesym, calls_li1)
  // The top body repeats the rule call while the negated final predicate holds.
  val top_bdy = While(ASM.neg_fma_asm(finalpred), rule_call)
  val top_pmode = kiv.prog.ProcType(inputvars.map((x: Xov) => x.typ), outputvars.map((x: Xov) => x.typ), List(), GlobalSig.unit_type)
  val top_pdef  = PreSigProc(SymbolAndLocation(asmprocsym,null),top_pmode.proctypeToPreProctype,determ_li1.forall((n: Boolean) => n),StringAndLocation("", ZeroLocation))
  val labassertions = prelabassertions.map(_.toLabelRangedAssertions(specname))

  // Only the top procedure is installed here, because the declared procedures were registered one
  // by one in the loop.
  val errmsgs = install_presignature(PreSignature(Nil,Nil,Nil,List(top_pdef),Nil,Nil,Nil))._1
  if(errmsgs.nonEmpty) throw Typeerror(errmsgs :+ "dynamic type error in make-asmspec")
  val top_pd = mkprocdecl(mkparsedproc(asmprocsym), mkfpl(inputvars, outputvars, List()), top_bdy)
  mkasmspec(specname, mkparsedproc(asmprocsym), speclist,
    Csignature(csignature.sortcommentlist, csignature.opcommentlist,
               csignature.proccommentlist:::((asmprocsym::detdifference_eq(defprocsyms, csignature.proccommentlist.map((x: (Proc, String)) => x._1.procsym))).map((x: Symbol) => (mkparsedproc(x),""))),
               csignature.varcommentlist,
               csignature.popcommentlist),
    inputvars, statevars, initpred, finalpred, mkparsedproc(asmrulesym),
    Declaration("asm",top_pd,"")::decllist, comment,labassertions)
  
}

}
