/*
 * Two operations on pattern rule arguments: mvtise_patspec rewrites the pattern expressions inside
 * an argument, and fpatrulearg renders an argument as text using Lisp-style format directives (~A
 * value, ~% newline, ~{~^~} list loop).
 */
package kiv.command
import kiv.expr._
import kiv.printer.Prettyprint
import kiv.mvmatch._
import kiv.rule._

trait PatternsPatRulearg {
  self: PatRulearg =>

    def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]) : PatRulearg = self match {
        // Position, position-list, inserted-equation, case and integer arguments are returned
        // unchanged.
        case _ : Fmaposarg => self
        case _ : Fmaposlistarg => self
        case _ : Inserteqarg => self
        case _ : Casedarg => self
        case _ : Intsarg => self
        case PatFmaarg(f) => PatFmaarg(f.mvtise_patspec(vars, mvs))
        case PatTermarg(t) => PatTermarg(t.mvtise_patspec(vars, mvs))
        case PatSubstlistarg(sl) => PatSubstlistarg(sl.mvtise_patspec(vars, mvs))
        // Only pre, post, the variable and the formula are rewritten; t and y are copied as given.
        case PatIndhyparg(t, pre, post, v, form, y)=> PatIndhyparg(t, pre.mvtise_patspec(vars, mvs), post.mvtise_patspec(vars, mvs), 
                v.mvtise_patspec_term(vars, mvs), form.mvtise_patspec(vars, mvs), y)
        case PatTermlistarg(tl) => PatTermlistarg(tl.map(_.mvtise_patspec_term(vars, mvs)))
        // A quantifier program is rewritten inside; a plain term list becomes an extended list
        // with abort true and discard and computed false; an extended list keeps its three flags.
        case PatExrarg(pos, q) => PatExrarg(pos, if (q.patquantprogp) PatQuantprog(q.patthequantprog.mvtise_patspec(vars, mvs)) 
             else if (q.patquanttermlistp) PatExtquanttermlist(q.patthequanttermlist.map(_.mvtise_patspec_term(vars, mvs)), true, false, false)
             else PatExtquanttermlist(q.patthequanttermlist.map(_.mvtise_patspec_term(vars, mvs)), q.patabortp, q.patdiscardp, q.patcomputedp))
        case PatApplyLemmaarg(osi, n, sn, sul, sap) => PatApplyLemmaarg(osi, n, sn, sul.mvtise_patspec(vars, mvs), sap)
        // Only the substitution list is rewritten; name, reverse flag and other fields are kept.
        case PatRewritearg(osi, n, sn, sul, re, p) => PatRewritearg(osi, n, sn, sul.mvtise_patspec(vars, mvs), re, p)
     }

    def fpatrulearg = self match {
    case PatApplyLemmaarg(osi, n, sn, sul, sap) => osi match {
        // With a source specification, the line also names it and the second component in
        // brackets; ~11T indents the continuation lines to column 11.
        case Some((spn, in)) => Prettyprint.xformat(" ~A~%~11Tfrom specification ~A [~A]~%~11Twith~A;~%",n,spn,in,sul.fpatsubstlist)
        case None => Prettyprint.xformat(" ~A~%~11Twith~A;~%",n,sul.fpatsubstlist) }
    case PatRewritearg(osi, n, sn, sul, re, p) => osi match {
        // re inserts " reverse " just before "with".
        case Some((spn, in)) => Prettyprint.xformat(" ~A~%~11Tfrom specification ~A [~A]~%~11T~Awith~A;~%",n,spn,in,if(re) " reverse " else "",sul.fpatsubstlist)
        case None => Prettyprint.xformat(" ~A~%~11T~Awith~A;~%",n,if(re) " reverse " else "",sul.fpatsubstlist) }
    case Fmaposarg(pos) => Prettyprint.xformat(" ~A;~%",pos.thepos)
    case Fmaposlistarg(poss) => Prettyprint.xformat(" ~{~A~^,~};~%",poss)
    case PatFmaarg(fma) => Prettyprint.xformat(" ~A;~%", fma)
    case PatTermlistarg(term_list) => Prettyprint.xformat(" with [~{~A~^, ~}];~%",term_list)
    case PatExrarg(pos, q) => Prettyprint.xformat(" ~A~%~11Twith~A;~%",pos.thepos,q.fpatquant)
    case Emptyarg => Prettyprint.xformat(";~%")
    // The position is printed only when the integer list is empty; otherwise a placeholder.
    case Casedarg(pos, ints) => if (ints == Nil) Prettyprint.xformat("~A;~%",pos)  else  Prettyprint.xformat("<some integers>;~%")
    case Intsarg(ints) => 
       if (ints == List(1,1)) "~%" else Prettyprint.lformat(" ints: ~A~%",ints)
    // Term, substitution-list and induction-hypothesis arguments fall through to this placeholder.
    case _ => Prettyprint.xformat("<some unknown object>~%")
}

  }
