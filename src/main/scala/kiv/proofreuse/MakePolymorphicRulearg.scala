/*
 * Rebuilds a rule argument so that every formula, term, variable, sequent and type inside it is
 * replaced by its polymorphic form, recursing into nested arguments and handing each concrete case
 * to its own branch. Local helpers convert exception specifications, simplifier rules and program
 * abstractions. The lemma-applying cases compute an element name, convert the sequent with it,
 * convert the substitution pairs, and add a type-variable binding only when a converted variable's
 * type differs from its term's type. When a type substitution is already present, a simpler
 * conversion runs instead and a warning goes to standard error. Cases that hold no convertible
 * content are returned as they are.
 */
package kiv.proofreuse

import kiv.expr.{Type, _}
import kiv.instantiation.{Instlist, Substlist}
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.simplifier._
import kiv.util._

trait MakePolymorphicRulearg {
  // The self type lets make_polymorphic match on this against the Rulearg cases and build new ones
  // of the same kind.
  this: Rulearg =>

  import MakePolymorphic._

  def make_polymorphic: Rulearg = {
    // Numeral operators are kept as they are; any other operator is rebuilt through mkcachedop
    // with the same symbol and priority but a polymorphic type and domain. The attached formula is
    // converted in both cases.
    def polyExc(x: ExceptionSpecification) = x match {
      case OpExceptionSpecification(op, phi) =>
        val polyop =
          if (op.numeralp) op
          else OpXovConstrs.mkcachedop(op.opsym, op.typ.make_polymorphic, op.prioint, op.optdomain.map(_.make_polymorphic))
        OpExceptionSpecification(polyop, phi.make_polymorphic)
      case DefaultExceptionSpecification(phi) => DefaultExceptionSpecification(phi.make_polymorphic)
    }
    // maps the type variable to the element type only if the substitution changed some type
    def polyTysubst(elemna: String, changed: Boolean, elemty: => Type) =
      // Both conditions must hold: an empty element name and at least one changed pair. elemty is
      // by-name, so the caller's type expression is only evaluated when the binding is actually
      // built.
      if (elemna == "" && changed) Map((GlobalSig.typevara, elemty)) else Map[TyOv, Type]()
    // For elemname "cell" this gives cellof(typevara) and for "node" it gives nodeof(typevara);
    // any other name becomes the constant type of that name.
    def cellOrNodeTy:Type =
      if(elemname == "cell") cellof(GlobalSig.typevara)
      else if(elemname == "node") nodeof(GlobalSig.typevara)
      else mkty0(elemname)
    def mk_poly(prog_abs:RgProgramAbstraction) = prog_abs match {
      case l:RgProgramAbstractionLemma =>
        // The lemma form keeps its other fields through copy and converts only the lemma and both
        // halves of its substitution.
        l.copy(lemma = l.lemma.make_polymorphic, subst = Substlist(l.subst.suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]), l.subst.sutermlist.map(_.make_polymorphic)))
      // The explicit form converts all six of its components in the same order they are passed.
      case ae:RgProgramAbstractionExplicit => RgProgramAbstractionExplicit(ae.pre.make_polymorphic, ae.rely.make_polymorphic, ae.guar.make_polymorphic, ae.inv.make_polymorphic, ae.run.make_polymorphic, ae.post.make_polymorphic)
    }

    // Spec, instance, name and feature are kept; only the contained sequent is converted.
    // Generator, declaration, assertion and less-predicate entries are not accepted here and raise
    // a Typeerror.
    def polySimp(simp:Csimprule) = simp match {
      case Csimpforward(thecsimpseq) => Csimpforward(thecsimpseq.make_polymorphic)
      case Csimpelim(thecsimpseq) => Csimpelim(thecsimpseq.make_polymorphic)
      case Csimpnamedforward(thecsimpspec, thecsimpinst, thecsimpname, thecsimpseq) => Csimpnamedforward(thecsimpspec, thecsimpinst, thecsimpname, thecsimpseq.make_polymorphic)
      case Csimpseq(thecsimpseq) => Csimpseq(thecsimpseq.make_polymorphic)
      case Csimpseqwithfeature(thecsimpseq, thefeature) => Csimpseqwithfeature(thecsimpseq.make_polymorphic, thefeature)
      case Csimpnamedseqwithfeature(thecsimpspec, thecsimpinst, thecsimpname, thecsimpseq, thefeature) =>
        Csimpnamedseqwithfeature(thecsimpspec, thecsimpinst, thecsimpname, thecsimpseq.make_polymorphic, thefeature)
      case Csimpnamedseq(thecsimpspec, thecsimpinst, thecsimpname, thecsimpseq) =>
        Csimpnamedseq(thecsimpspec, thecsimpinst, thecsimpname, thecsimpseq.make_polymorphic)
      case _:Csimpgen | _:CsimpDeclaration | _:CsimpAssertion | _:Csimplesspred =>
        throw Typeerror("Unexecpted non-simplifierrule in make_polymorphic")
    }

    this match {
      case Annotationrulearg(rulename, therulearg, thefmapos) => Annotationrulearg(rulename, therulearg.make_polymorphic, thefmapos)

      case Rewritearg(optspecinst, lemna, seq, Instlist(subst, tysubst), rot, pths) =>
        // norefpair is true only when refargtype is not the type variable, a spec instance is
        // given, and its name is not "node". It only selects the norefpair conversion inside the
        // fallback branch below.
        val norefpair = (refargtype != GlobalSig.typevara && optspecinst.nonEmpty && optspecinst.get._1 != "node")
        // Fallback path: keys of the existing type substitution are kept, their types are
        // converted, and variables are converted without any element name.
        if(tysubst.nonEmpty) {
          System.err.println("Warning: Nonempty typesubst in Rewritearg. Weak adjust to polymorphic")
          Rewritearg(optspecinst, lemna, if(norefpair) seq.make_polymorphic_norefpair else seq.make_polymorphic,
            Instlist(subst.map{case (v, t) => ((if(norefpair) v.make_polymorphic_norefpair else v.make_polymorphic).asInstanceOf[Xov], t.make_polymorphic)}, tysubst.map({case (tv, ty) => (tv, ty.make_polymorphic)})), rot, pths)
        } else {
        // The element name comes from the spec instance when one is given; otherwise it is "" if
        // topspecpoly holds and elemname if not.
        val elemna0 = if (optspecinst.isEmpty) if(topspecpoly) "" else elemname else compute_elemname(optspecinst.get._1)
        // Converting the sequent also yields the element name that the substituted variables must
        // use, so they agree with the adjusted sequent.
        val (adjseq, elemna1) = seq.make_polymorphic(elemna0)

        // The flag is set inside the map closure and read after it. Example: a variable converted
        // to a type over typevara paired with a term that keeps a concrete type makes it true.
        var changed = false
        // Keys must be Xov; any other key would fail this pattern with a MatchError.
        val polysubst = subst.map({ case (v: Xov, t) =>
          val newv = v.mk_polymorphic(elemna1).asInstanceOf[Xov]
          val newt = t.make_polymorphic
          changed = changed || newv.typ != newt.typ
          (newv, newt)
        })
        // The result is an empty map unless elemna1 is "" and some pair changed.
        val polytysubst = polyTysubst(elemna1, changed, cellOrNodeTy)
        Rewritearg(optspecinst, lemna, adjseq, Instlist(polysubst, polytysubst), rot, pths)
        }

      case IlvRglemmaarg(optspecinst, lemna, seq, Instlist(subst, tysubst),
      optspecinst2, lemna2, seq2, Instlist(subst2, tysubst2), fpos) =>
        // The fallback is taken if either half carries a type substitution. Unlike the
        // single-lemma cases, no norefpair choice is made here.
        if(tysubst.nonEmpty || tysubst2.nonEmpty) {
          System.err.println("Warning: Nonempty typesubst in Rewritearg. Weak adjust to polymorphic")
          IlvRglemmaarg(optspecinst, lemna, seq.make_polymorphic,
            Instlist(subst.map{case (v, t) => (v.make_polymorphic.asInstanceOf[Xov], t.make_polymorphic)},
              tysubst.map({case (tv, ty) => (tv, ty.make_polymorphic)})), optspecinst2, lemna2, seq2.make_polymorphic,
            Instlist(subst2.map{case (v, t) => (v.make_polymorphic.asInstanceOf[Xov], t.make_polymorphic)}, tysubst2.map({case (tv, ty) => (tv, ty.make_polymorphic)})), fpos)
        } else {
          val elemna0 = if (optspecinst.isEmpty) if(topspecpoly) "" else elemname else compute_elemname(optspecinst.get._1)
          val (adjseq1, elemna1) = seq.make_polymorphic(elemna0)

          var changed = false
          val polysubst = subst.map({ case (v: Xov, t) =>
            val newv = v.mk_polymorphic(elemna1).asInstanceOf[Xov]
            val newt = t.make_polymorphic
            changed = changed || newv.typ != newt.typ
            (newv, newt)
          })

          // The second half derives its element name from its own spec instance, independently of
          // the first half.
          val elemna02 = if (optspecinst2.isEmpty) if (topspecpoly) "" else elemname else compute_elemname(
            optspecinst2.get._1)
          val (adjseq21, elemna21) = seq2.make_polymorphic(elemna02)

          // A separate flag ensures each half's type binding depends only on its own pairs.
          var changed2 = false
          val polysubst2 = subst2.map({ case (v: Xov, t) =>
            val newv = v.mk_polymorphic(elemna21).asInstanceOf[Xov]
            val newt = t.make_polymorphic
            changed2 = changed2 || newv.typ != newt.typ
            (newv, newt)
          })

          // Both bindings map to a type built from elemname, whatever element names the two halves
          // computed.
          val polytysubst = polyTysubst(elemna1, changed, cellOrNodeTy)
          val polytysubst2 = polyTysubst(elemna21, changed2, cellOrNodeTy)
          IlvRglemmaarg(optspecinst, lemna, adjseq1, Instlist(polysubst, polytysubst),
                         optspecinst2, lemna2, adjseq21, Instlist(polysubst2, polytysubst2), fpos)
        }

      // This case has the same shape as Rewritearg; in addition, the instantiated left side, the
      // remaining left sides and the simplifier rules are converted.
      case ACIRewritearg(optspecinst, lemna, seq, Instlist(subst, tysubst), instlhs, restlhs, simps, rot, pths) =>
        val norefpair = (refargtype != GlobalSig.typevara && optspecinst.nonEmpty && optspecinst.get._1 != "node")
        if(tysubst.nonEmpty) {
          System.err.println("Warning: Nonempty typesubst in Rewritearg. Weak adjust to polymorphic")
          // polySimp may throw here if simps contains a non-rewrite entry.
          ACIRewritearg(optspecinst, lemna,  if(norefpair) seq.make_polymorphic_norefpair else seq.make_polymorphic, Instlist(subst.map{case (v, t) => ((if(norefpair) v.make_polymorphic_norefpair else v.make_polymorphic).asInstanceOf[Xov],t.make_polymorphic)}, tysubst.map({case (tv, ty) => (tv, ty.make_polymorphic)})), instlhs.make_polymorphic, restlhs.map(_.make_polymorphic), simps.map(polySimp), rot, pths)
        } else {

        val elemna0 = if (optspecinst.isEmpty) if(topspecpoly) "" else elemname else compute_elemname(optspecinst.get._1)
        val (adjseq, elemna1) = seq.make_polymorphic(elemna0)
        var changed = false
        val polysubst = subst.map({ case (v: Xov, t) =>
          val newv = v.mk_polymorphic(elemna1).asInstanceOf[Xov]
          val newt = t.make_polymorphic
          changed = changed || newv.typ != newt.typ
          (newv, newt)
        })
        val polytysubst = polyTysubst(elemna1, changed, cellOrNodeTy)
        val polyinstlhs = instlhs.make_polymorphic
        val polyrestlhs = restlhs.map(_.make_polymorphic)
        // A Typeerror from polySimp propagates out of make_polymorphic.
        val polysimps = simps.map(polySimp)
        ACIRewritearg(optspecinst, lemna, adjseq, Instlist(polysubst, polytysubst), polyinstlhs, polyrestlhs, polysimps, rot, pths)
        }

      case ApplyLemmaarg(optspecinst, lemna, seq, Instlist(subst, tysubst), precondsp) =>
        val norefpair = (refargtype != GlobalSig.typevara && optspecinst.nonEmpty && optspecinst.get._1 != "node")
        if(tysubst.nonEmpty) {
          System.err.println("Warning: Nonempty typesubst in Applylemmaarg. Weak adjust to polymorphic")
          ApplyLemmaarg(optspecinst, lemna, if(norefpair)seq.make_polymorphic_norefpair else seq.make_polymorphic, Instlist(subst.map{case (v, t) => ((if(norefpair)v.make_polymorphic_norefpair else v.make_polymorphic).asInstanceOf[Xov],t.make_polymorphic)}, tysubst.map({case (tv, ty) => (tv, ty.make_polymorphic)})), precondsp)
        } else {
          val elemna0 = if (optspecinst.isEmpty) if(topspecpoly) "" else elemname else compute_elemname(optspecinst.get._1)
          val (adjseq, elemna1) = seq.make_polymorphic(elemna0)
          var changed = false
          val polysubst = subst.map({ case (v: Xov, t) =>
            val newv = v.mk_polymorphic(elemna1).asInstanceOf[Xov]
            val newt = t.make_polymorphic
            changed = changed || newv.typ != newt.typ
            (newv, newt)
          })
          // Unlike the other lemma cases, the binding targets a raw type constructor named
          // elemname with arity 0 and no arguments, so "cell" or "node" are not wrapped around
          // typevara.
          val polytysubst = polyTysubst(elemna1, changed, Type.mktyap(Type.mkrawtyco(Symbol(elemname), 0), List()))
          ApplyLemmaarg(optspecinst, lemna, adjseq, Instlist(polysubst, polytysubst), precondsp)
        }

      // Position-only arguments carry nothing to convert and are returned unchanged.
      case Fmaposarg(fmapos) => this

      case Fmaposargarg(thefmapos, therulearg) => Fmaposargarg(thefmapos, therulearg.make_polymorphic)

      case Fmafmaposarg(thefma, thefmapos) => Fmafmaposarg(thefma.make_polymorphic, thefmapos)

      case Whileinvariantarg(thefma, thefmapos, whileboundopt, whileexceptionspecs) =>
        // The optional bound is converted only if present; each exception specification goes
        // through polyExc.
        Whileinvariantarg(thefma.make_polymorphic, thefmapos, whileboundopt.map(_.make_polymorphic), whileexceptionspecs.map(polyExc))

      case Whileinvariantextarg(thefma, thefmapos, whileboundopt, whileexceptionspecs, theassumefma) =>
        Whileinvariantextarg(thefma.make_polymorphic, thefmapos, whileboundopt.map(_.make_polymorphic), whileexceptionspecs.map(polyExc), theassumefma.make_polymorphic)

      case Termarg(theterm) => Termarg(theterm.make_polymorphic)

      case TermGenarg(theterm, thegen) => TermGenarg(theterm.make_polymorphic, thegen.make_polymorphic)

      // The cast restores the Xov type after conversion; a non-Xov result would raise
      // ClassCastException.
      case Vararg(thevar) => Vararg(thevar.make_polymorphic.asInstanceOf[Xov])

      case Vartermarg(thevar, theterm) => Vartermarg(thevar.make_polymorphic.asInstanceOf[Xov], theterm.make_polymorphic)

      case Varlistarg(thevarlist) => Varlistarg(thevarlist.map(_.make_polymorphic.asInstanceOf[Xov]))

      // Nested rule arguments are converted by recursion, so lists of lists are handled at any
      // depth.
      case Rulearglist(therulearglist) => Rulearglist(therulearglist.map(_.make_polymorphic))

      case Termlistarg(thetermlist) => Termlistarg(thetermlist.map(_.make_polymorphic))

      case Fmalistarg(thefmalist) => Fmalistarg(thefmalist.map(_.make_polymorphic))

      case Fmaposlistarg(thefmaposlist) => this

      case Substlistarg(Substlist(suvarlist, sutermlist)) =>
        Substlistarg(Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]), sutermlist.map(_.make_polymorphic)))

      // The program is carried over unconverted.
      case Progarg(theprog) => Progarg(theprog)

      case Indhyparg(indtype, pre, post, indvar, Substlist(suvarlist, sutermlist), indpred) =>
        // The induction type and predicate are kept; the induction variable and the substitution
        // are converted.
        Indhyparg(indtype, pre.make_polymorphic, post.make_polymorphic, indvar.make_polymorphic, Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]), sutermlist.map(_.make_polymorphic)), indpred)

      case Prooflemmaarg(thetreepath, Substlist(suvarlist, sutermlist)) =>
        Prooflemmaarg(thetreepath, Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]), sutermlist.map(_.make_polymorphic)))

      case Fmaarg(thefma) => Fmaarg(thefma.make_polymorphic)

      case SeqSubstarg(theseq, Substlist(suvarlist, sutermlist)) =>
        SeqSubstarg(theseq.make_polymorphic, Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]), sutermlist.map(_.make_polymorphic)))

      // The quantifier payload is converted by kind; a program quantifier keeps its program as is.
      case Exrarg(exrpos, exrquant) =>
        val rexrquant = exrquant match {
          case Extquanttermlist(thequanttermlist, abortp, discardp, computedp) =>
            // Only the terms are converted; the three flags are copied over unchanged.
            Extquanttermlist(thequanttermlist.map(_.make_polymorphic), abortp, discardp, computedp)
          case Quanttermlist(thequanttermlist) => Quanttermlist(thequanttermlist.map(_.make_polymorphic))
          case Quantprog(thequantprog) => Quantprog(thequantprog)
        }
        Exrarg(exrpos, rexrquant)

      // Names, integers, flags and case arguments are returned unchanged.
      case Casedarg(_, _) => this

      case Namearg(thename) => this

      case Varwithvarseqsarg(varwithvarseqsvar, varwithvarseqsvarseqs) =>
        // Each variable and its sequent are converted as a pair, keeping their order.
        Varwithvarseqsarg(varwithvarseqsvar.make_polymorphic.asInstanceOf[Xov], varwithvarseqsvarseqs.map { case (vr, seq) => (vr.make_polymorphic.asInstanceOf[Xov], seq.make_polymorphic) })

      case VarGenwithvarseqsarg(varwithvarseqsvar, thegen, varwithvarseqsvarseqs) =>
        VarGenwithvarseqsarg(varwithvarseqsvar.make_polymorphic.asInstanceOf[Xov], thegen.make_polymorphic, varwithvarseqsvarseqs.map { case (vr, seq) => (vr.make_polymorphic.asInstanceOf[Xov], seq.make_polymorphic) })

      case Intsarg(ints) => this

      case Vdinductionarg(Substlist(suvarlist, sutermlist), theints) =>
        // Only the substitution is converted; the integers are kept.
        Vdinductionarg(Substlist(suvarlist.map(_.make_polymorphic.asInstanceOf[Xov]), sutermlist.map(_.make_polymorphic)), theints)

      case Emptyarg => this

      case Intboolarg(_, _) => this

      case Inserteqarg(_, _, _, _) => this

      case RgParCompLemmaArg(thefmapos, left, right) =>
        // Both sides go through mk_poly, so either side may be a lemma form or an explicit form.
        RgParCompLemmaArg(thefmapos, mk_poly(left), mk_poly(right))
    }
  }
}
