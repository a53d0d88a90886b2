/*
 * Adds the symbols a rule argument refers to into a signature, depending on its kind, passing one
 * accumulator through each part in turn. Kinds that carry only positions, names, integers or flags
 * leave it unchanged. Variables are added with cursig_xov, so each one brings its type's
 * constructors. Rely-guarantee program abstractions go through the private helper.
 */
package kiv.signature

import kiv.expr._
import kiv.rule._
import kiv.proof._

trait CurrentsigRulearg {
  self: Rulearg =>

     // A lemma abstraction contributes its substitution and then the lemma. An explicit one
     // contributes post, run, inv, guar, rely and pre, in that order.
     private def cursig_prog_abstraction(prog_abs: RgProgramAbstraction, sht: Currentsig):Currentsig = {
         prog_abs match {
           case RgProgramAbstractionLemma(lemma, _, _, subst) => lemma.cursig(subst.cursig(sht))
           case explicit: RgProgramAbstractionExplicit =>
             explicit.pre.cursig(explicit.rely.cursig(explicit.guar.cursig(explicit.inv.cursig(explicit.run.cursig(explicit.post.cursig(sht))))))
         }
     }

    def cursig(sht : Currentsig) : Currentsig = self match {
      case _:Fmaposarg => sht
      case arg: Fmaposargarg => arg.therulearg.cursig(sht)
      case arg: Fmafmaposarg => arg.thefma.cursig(sht)
      case arg: Whileinvariantarg =>
        // Exception specifications are folded first, and the optional bound, when present,
        // receives that result. The invariant formula is visited last.
        val cs_exc = arg.whileexceptionspecs.foldLeft[Currentsig](sht) { case (cs, exc) => exc.cursig(cs)}
        val cs_bound = arg.whileboundopt.map(_.cursig(cs_exc))
        arg.thefma.cursig(cs_bound.getOrElse(cs_exc))
      case arg: Whileinvariantextarg =>
        val cs_exc = arg.whileexceptionspecs.foldLeft[Currentsig](sht) { case (cs, exc) => exc.cursig(cs)}
        val cs_bound = arg.whileboundopt.map(_.cursig(cs_exc))
        // The extended form also walks the assumed formula, between the bound and the invariant.
        val cs_assume = arg.theassumefma.cursig(cs_bound.getOrElse(cs_exc))
        arg.thefma.cursig(cs_assume)
      case Annotationrulearg(_, therulearg, _) => therulearg.cursig(sht)
      case arg: Termarg => arg.theterm.cursig(sht)
      case TermGenarg(theterm, thegen) => thegen.cursig(theterm.cursig(sht))
      case Vararg(thevar) => thevar.cursig_xov(sht)
      case Vartermarg(thevar, theterm) => thevar.cursig_xov(theterm.cursig(sht))
      case arg: Varlistarg => Currentsig.cursig_list((x : Xov, cs : Currentsig) => x.cursig_xov(cs), arg.thevarlist, sht)
      case Rulearglist(therulearglist) => Currentsig.cursig_list((x : Rulearg, cs : Currentsig) => x.cursig(cs), therulearglist, sht)
      case Termlistarg(thetermlist) => Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), thetermlist, sht)
      case arg: Fmalistarg => Currentsig.cursig_list((x : Expr, cs : Currentsig) => x.cursig(cs), arg.thefmalist, sht)
      case arg: Rewritearg => arg.rewriteseq.cursig(arg.rewriteinst.cursig(sht))
      case _: Fmaposlistarg => sht
      // Walks inst_l, rewriteseq, inst_r and rewriteseq2, in that order.
      case arg: IlvRglemmaarg => arg.rewriteseq2.cursig(arg.inst_r.cursig(arg.rewriteseq.cursig(arg.inst_l.cursig(sht))))
      case ACIRewritearg(_, _, rewriteseq, rewriteinst, _, _, _, _, _) => rewriteseq.cursig(rewriteinst.cursig(sht))
      case arg: Substlistarg => arg.substlist.cursig(sht)
      case arg: Progarg => arg.theprog.cursig(sht)
      case ApplyLemmaarg(_, _, applylemmaseq, applylemmainst, _) => applylemmaseq.cursig(applylemmainst.cursig(sht))
      case Indhyparg(_, precond, postcond, indvar, indsubst, _) => precond.cursig(postcond.cursig(indvar.cursig(indsubst.cursig(sht))))
      case arg: Prooflemmaarg => arg.substlist.cursig(sht)
      case arg: Fmaarg => arg.thefma.cursig(sht)
      case SeqSubstarg(theseq, substlist) => theseq.cursig(substlist.cursig(sht))
      case Emptyarg => sht
      case _: Intboolarg => sht
      case _: Inserteqarg => sht
      case arg: Exrarg => arg.exrquant.cursig(sht)
      case _: Casedarg => sht
      case _: Namearg => sht
      // The right abstraction is walked first, then the left.
      case arg: RgParCompLemmaArg => cursig_prog_abstraction(arg.left, cursig_prog_abstraction(arg.right, sht))
      case arg: Varwithvarseqsarg =>
        // Each pair adds its sequent and then its variable; the main variable is added after all
        // pairs.
        arg.varwithvarseqsvar.cursig_xov(Currentsig.cursig_list((y : (Xov, Seq), cs : Currentsig) =>
          y._1.cursig_xov(y._2.cursig(cs)), arg.varwithvarseqsvarseqs, sht))
      case arg: VarGenwithvarseqsarg =>
        // Same as the previous case, with the generation clause walked last.
        arg.thegen.cursig(arg.varwithvarseqsvar.cursig_xov(Currentsig.cursig_list((y : (Xov, Seq), cs : Currentsig) =>
          y._1.cursig_xov(y._2.cursig(cs)), arg.varwithvarseqsvarseqs, sht)))
      case Intsarg(_) => sht
      case arg: Vdinductionarg => arg.substlist.cursig(sht)
    }

    // Starts from a fresh empty signature.
    def currentsig : Currentsig = this.cursig(Currentsig.empty_currentsig)
  }
