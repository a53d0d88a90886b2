/*
 * Carries a variable renaming, given as parallel lists oldxovs and newxovs, into a rule argument,
 * and collects the variables a rule argument mentions; each does this by one match over the
 * Rulearg variants. adjust_renaming_rulearg rebuilds the argument with renamed expressions,
 * programs and variables. It leaves positions, names, integers and type substitutions as they
 * were, and nested arguments recurse. For lemma applications used as elimination rules, it can
 * also rebuild the instantiation with fresh variables. vars gathers the variables without
 * duplicates, counting only the terms of substitutions.
 */
package kiv.proofreuse
import kiv.rule.RgProgramAbstraction
import kiv.rule.RgProgramAbstractionExplicit
import kiv.rule.RgProgramAbstractionLemma
import kiv.rule.RgParCompLemmaArg
import kiv.rule.Annotationrulearg
import kiv.util.Primitive._
  
import kiv.expr._
import kiv.expr.Vars.vars_exprlist
import kiv.rule._
import kiv.prog._
import kiv.proof._
import kiv.instantiation.Instlist
import kiv.instantiation.Substlist
import kiv.signature.DefNewSig

trait AdjustRenamingRulearg {
  // The self-type lets the trait match on this as a Rulearg and call the same methods on nested
  // arguments.
  this : Rulearg =>
   // elimp, when given, holds the two variable lists handed to DefNewSig.new_xov_list when fresh
   // variables are needed. Only ApplyLemmaarg reads it, and nested arguments get None.
   def adjust_renaming_rulearg(oldxovs : List[Xov],newxovs : List[Xov], elimp : Option[(List[Xov],List[Xov])]) : Rulearg = {
  this match {
    // Annotations recurse into the wrapped argument without elimination data.
    case Annotationrulearg(name,arg,pos) => Annotationrulearg(name,arg.adjust_renaming_rulearg(oldxovs, newxovs, None),pos)
    case Rewritearg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),rot,pathsplus) => 
      	  val tysubst2 = tysubst
      // Only the substitution values are renamed; the keys and the type substitution are carried
      // over unchanged.
      Rewritearg(optspecinst,lemname,lemseq, Instlist(subst.transform((k, v) => v.repl_adjust(oldxovs, newxovs, true)), tysubst2),rot,pathsplus)
    case IlvRglemmaarg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),optspecinst2,lemname2,lemseq2, Instlist(subst2, tysubst2),fpos) =>
           	  val tysubst3 = tysubst      	  
           	  val tysubst4 = tysubst2      	  
      IlvRglemmaarg(optspecinst,lemname,lemseq, Instlist(subst.transform((k, v) => v.repl_adjust(oldxovs, newxovs, true)), tysubst3),optspecinst2,lemname2,lemseq2, Instlist(subst2.transform((k, v) => v.repl_adjust(oldxovs, newxovs, true)), tysubst4),fpos)
    case ACIRewritearg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),instlhs,restlhs,simps,rot,pathsplus) =>
      	  val tysubst2 = tysubst      	  
      // Besides the instantiation, the instantiated left-hand side and every remaining left-hand
      // side are renamed.
      ACIRewritearg(optspecinst,lemname,lemseq, Instlist(subst.transform((k, v) => v.repl_adjust(oldxovs, newxovs, true)), tysubst2),instlhs.repl_adjust(oldxovs, newxovs, true),restlhs.map (_.repl_adjust(oldxovs, newxovs, true)),simps,rot,pathsplus)
    case ApplyLemmaarg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),condsp) =>
      	  val tysubst2 = tysubst      	  
	val newinst = elimp match {
	  case None =>
      	  Instlist(subst.transform((k, v) => v.repl_adjust(oldxovs, newxovs, true)), tysubst2)
	  case Some((newseqvars, newseqallvars)) =>
	    // The elimination path runs only when the lemma sequent qualifies as an elimination rule;
	    // otherwise the values are renamed as in the None case.
	    if (lemseq.good_as_elim_rule) {
	      val (dom,rest) = ElimRule.elimdom_rest(lemseq)
              // okvs, made of dom followed by rest, is the full domain the rebuilt instantiation
              // gets. A mismatch with the old keys is only reported on stderr and is not fatal.
              val okvs = dom ::: rest
              val vs = subst.keySet.toList
	      if (!set_equal_eq(okvs,vs)) {
	      	  System.err.println("Warning: Old elim rule had incorrect domain. Adjusting")
              }
	      // Example: okvs [a,b,c], dom [a,b] and old keys [a,c] give dom0 [a] and rest0 [b,c]. a
	      // keeps its renamed old term, while b and c each get a fresh variable.
	      val dom0 = detintersection_eq(vs,dom)
	      val rest0 = detdifference_eq(okvs,dom0)
	      // Old keys outside dom0 are expected to map to variables. Any other term only triggers a
	      // warning, and none of these old values reach the result.
	      val oldrestmap = detdifference_eq(vs,dom0).map(v => subst(v))
	      if (!oldrestmap.forall(_.xovp)) {
	      	  System.err.println("Warning: Old elim rule was used illegally.")
	      }
	      val ters = dom0.map(v => subst(v).repl_adjust(oldxovs, newxovs, true))
              // Fresh variables for rest0 are typed after the type substitution and chosen against
              // the two elimp lists, so they do not clash there.
              val newvs = DefNewSig.new_xov_list(rest0.map(_.typesubst_xov(tysubst2)),newseqvars,newseqallvars,true)	//need new vars to avoid clashes
              // Each domain variable takes its renamed old term if it is in dom0, otherwise the
              // fresh variable at its index in rest0. rest0 holds every member of okvs that is not
              // in dom0, so the fallback lookup always finds its variable.
              val okts : List[Expr] = okvs.map(v => {val ix = indexOf_eq(dom0,v); if (ix==(-1)) newvs(indexOf_eq(rest0,v)) else ters(ix)})
              Instlist(Map[Xov,Expr]()++okvs.zip(okts),tysubst2)
	    } else 
      	       Instlist(subst.transform((k, v) => v.repl_adjust(oldxovs, newxovs, true)), tysubst2)
	}
      ApplyLemmaarg(optspecinst,lemname,lemseq,newinst,condsp)
    // Pure position arguments carry no variables and are returned unchanged.
    case Fmaposarg(fmapos) => this
    case Fmaposargarg(_, _) => this
    case Fmafmaposarg(fma,pos) => this
    // The invariant, the optional bound and the formula of every exception specification are
    // renamed; the position is kept.
    case Whileinvariantarg(inv,pos,optbound,excspecs) => 
      val newoptbound =  optbound map (_.repl_adjust(oldxovs, newxovs, true))
      val newexcspecs =  excspecs map {
        case OpExceptionSpecification(op, re) => OpExceptionSpecification(op, re.repl_adjust(oldxovs, newxovs, true))              
	case DefaultExceptionSpecification(de) => DefaultExceptionSpecification(de.repl_adjust(oldxovs, newxovs, true))              
      }

      Whileinvariantarg(inv.repl_adjust(oldxovs, newxovs, true),pos,newoptbound,newexcspecs)
    // Same as the plain while invariant, plus the assumed invariant.
    case Whileinvariantextarg(inv,pos,optbound,excspecs,assumeinv) => 
      val newoptbound =  optbound map (_.repl_adjust(oldxovs, newxovs, true))
      val newexcspecs =  excspecs map {
        case OpExceptionSpecification(op, re) => OpExceptionSpecification(op, re.repl_adjust(oldxovs, newxovs, true))              
	case DefaultExceptionSpecification(de) => DefaultExceptionSpecification(de.repl_adjust(oldxovs, newxovs, true))              
      }
      Whileinvariantextarg(inv.repl_adjust(oldxovs, newxovs, true),pos,newoptbound,newexcspecs,assumeinv.repl_adjust(oldxovs, newxovs, true))
    case Termarg(ter) => Termarg(ter.repl_adjust(oldxovs, newxovs, true))
    case TermGenarg(ter,gen) => TermGenarg(ter.repl_adjust(oldxovs, newxovs, true),gen)
    // Bare variable arguments use repl_xov, which maps variables to variables, rather than
    // repl_adjust on expressions.
    case Vararg(exfmapos) => Vararg(exfmapos.repl_xov(oldxovs, newxovs))
    case Vartermarg(exfmapos,fmapos) => Vartermarg(exfmapos.repl_xov(oldxovs, newxovs),fmapos.repl_adjust( oldxovs, newxovs, true))
    case Varlistarg(exfmaposlist) => Varlistarg(exfmaposlist map (_.repl_xov(oldxovs, newxovs)))
    // Nested rule arguments recurse without elimination data.
    case Rulearglist(exfmapolist) => Rulearglist(exfmapolist map (_.adjust_renaming_rulearg(oldxovs, newxovs, None)))
    case Termlistarg(exfmapolist) => Termlistarg(exfmapolist map (_.repl_adjust( oldxovs, newxovs, true)))
    case Fmalistarg(exfmapolist) => Fmalistarg(exfmapolist map (_.repl_adjust( oldxovs, newxovs, true)))
    case Fmaposlistarg(exfmapolist) => this
    // Only the terms are renamed; the substituted variables vs stay as they are.
    case Substlistarg(Substlist(vs,ts)) =>
      Substlistarg(Substlist(vs,ts.map (_.repl_adjust( oldxovs, newxovs, true))))      
    // The stored program is cast to Prog before renaming; a value of any other class throws
    // ClassCastException.
    case Progarg(theprog) => Progarg(theprog.asInstanceOf[Prog].repl_adjust( oldxovs, newxovs, true))      
    // Pre- and postcondition, the induction variable term and the substitution terms are renamed;
    // the induction type and the predicate are kept.
    case Indhyparg(indtyp,precond,postcond,indvar,Substlist(vs,ts),indpred) =>
      Indhyparg(indtyp,precond.repl_adjust( oldxovs, newxovs, true),
      		       postcond.repl_adjust( oldxovs, newxovs, true),
		       indvar.repl_adjust( oldxovs, newxovs, true),
		       Substlist(vs,ts.map (_.repl_adjust( oldxovs, newxovs, true))),indpred)      

    case Prooflemmaarg(thetreepath,Substlist(vs,ts)) =>
      Prooflemmaarg(thetreepath,Substlist(vs,ts.map (_.repl_adjust( oldxovs, newxovs, true))))      
    case Fmaarg(thefma) => Fmaarg(thefma.repl_adjust( oldxovs, newxovs, true))      
    case SeqSubstarg(theseq,Substlist(vs,ts)) =>
      SeqSubstarg(theseq.repl_adjust( oldxovs, newxovs, true),
      		  Substlist(vs,ts.map (_.repl_adjust( oldxovs, newxovs, true))))      
    // Each quantifier-instance form has its terms or its program renamed; the three flags of
    // Extquanttermlist are copied.
    case Exrarg(exrpos,rexrquant) =>
      val newrexrquant = rexrquant match {
	case Extquanttermlist(trml,abortp,discardp,computedp) => Extquanttermlist(trml.map(_.repl_adjust( oldxovs, newxovs, true)),abortp,discardp,computedp)
	case Quanttermlist(trml) => Quanttermlist(trml.map(_.repl_adjust( oldxovs, newxovs, true)))
        case Quantprog(p) => Quantprog(p.asInstanceOf[Prog].repl_adjust( oldxovs, newxovs, true))
      }
      Exrarg(exrpos,newrexrquant)
    case Casedarg(assumefma,assumeseq) => this
    case Namearg(_) => this
    // The variable and each pair's variable are renamed with repl_xov, and each pair's sequent
    // with repl_adjust.
    case Varwithvarseqsarg(v, varseqs) => 
	val newvarseqs = (varseqs map (vseq => (vseq._1.repl_xov(oldxovs, newxovs),
						vseq._2.repl_adjust(oldxovs, newxovs, true))))
      Varwithvarseqsarg(v.repl_xov(oldxovs, newxovs), newvarseqs) 
    case VarGenwithvarseqsarg(v,gen, varseqs) => 
	val newvarseqs = (varseqs map (vseq => (vseq._1.repl_xov(oldxovs, newxovs),
						vseq._2.repl_adjust(oldxovs, newxovs, true))))
      VarGenwithvarseqsarg(v.repl_xov(oldxovs, newxovs), gen, newvarseqs) 
    case Intsarg(ints) => this
    case Vdinductionarg(Substlist(vs,ts),theints) =>
      Vdinductionarg(Substlist(vs,ts.map (_.repl_adjust( oldxovs, newxovs, true))),theints)
    case Emptyarg => this
    case Intboolarg(int,bool) => this
    case Inserteqarg(_, _, _, _) => this
    case RgParCompLemmaArg(_, _, _) => this
    }
  }


  // Results are merged with the det*_eq helpers, so each variable appears once; for
  // substitution-carrying variants only the value terms are scanned, not the keys.
  def vars : List[Xov] =
    this match {
    case Annotationrulearg(name,arg,pos) => arg.vars
    case Rewritearg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),rot,pathsplus) =>	 
      vars_exprlist(subst.values.toList)
    case IlvRglemmaarg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),optspecinst2,lemname2,lemseq2, Instlist(subst2, tysubst2),fpos) =>
      // distinct drops terms shared by the two instantiations before their variables are
      // collected.
      vars_exprlist((subst.values.toList ::: subst2.values.toList).distinct)
    case ACIRewritearg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),instlhs,restlhs,simps,rot,pathsplus) =>	 
      vars_exprlist(subst.values.toList)
    case ApplyLemmaarg(optspecinst,lemname,lemseq, Instlist(subst, tysubst),condsp) =>	 
      vars_exprlist(subst.values.toList)
    case Fmaposarg(fmapos) => Nil
    case Fmaposargarg(_, _) => Nil
    case Fmafmaposarg(fma,pos) => Nil
    case Whileinvariantarg(inv,pos,optbound,excspecs) =>	 
      // An absent bound contributes Nil.
      detunion_eq(detunion_eq(inv.vars,if(optbound.isEmpty) Nil else optbound.get.vars),detunionmap_eq((x : ExceptionSpecification) => x.fma.vars,excspecs))
    case Whileinvariantextarg(inv,pos,optbound,excspecs,assumeinv) =>	 
      detunion_eq(detunion_eq(inv.vars,if(optbound.isEmpty) Nil else optbound.get.vars),detunion_eq(detunionmap_eq((x : ExceptionSpecification) => x.fma.vars,excspecs),assumeinv.vars))
    case Termarg(ter) => ter.vars
    case TermGenarg(ter,gen) => ter.vars
    // Variable arguments contribute themselves directly rather than through an expression
    // traversal.
    case Vararg(exfmapos) => exfmapos::Nil
    case Vartermarg(exfmapos,fmapos) => exfmapos :: fmapos.vars
    case Varlistarg(exfmaposlist) => exfmaposlist 
    case Rulearglist(exfmapolist) =>detunionmap_eq((r : Rulearg)=>r.vars,exfmapolist)
    case Termlistarg(exfmapolist) => vars_exprlist(exfmapolist)
    case Fmalistarg(exfmapolist) => vars_exprlist(exfmapolist)
    case Fmaposlistarg(exfmapolist) => Nil
    case Substlistarg(Substlist(vs,ts)) => vars_exprlist(ts)
    case Progarg(theprog) => theprog.vars      
    case Indhyparg(indtyp,precond,postcond,indvar,Substlist(vs,ts),indpred) =>
      vars_exprlist(precond :: postcond :: indvar :: ts)
    case Prooflemmaarg(thetreepath,Substlist(vs,ts)) =>
      vars_exprlist(ts)
    case Fmaarg(thefma) => thefma.vars
    case SeqSubstarg(theseq,Substlist(vs,ts)) => detunion_eq(theseq.vars,vars_exprlist(ts))
    case Exrarg(exrpos,rexrquant) =>
      (rexrquant match {
	case Extquanttermlist(trml,_,_,_) => vars_exprlist(trml)
	case Quanttermlist(trml) => vars_exprlist(trml)
        case Quantprog(p) => p.vars
      })
    case Casedarg(assumefma,assumeseq) => Nil
    case Namearg(_) => Nil
    case Varwithvarseqsarg(v, varseqs) => 
      // The main variable is joined to the union of each pair's variable with the variables of
      // that pair's sequent.
      adjoin_eq(v, detunionmap_eq((vseq : (Xov, Seq)) => adjoin_eq(vseq._1, vseq._2.vars), varseqs))
    case VarGenwithvarseqsarg(v, _, varseqs) => 
      adjoin_eq(v, detunionmap_eq((vseq : (Xov, Seq)) => adjoin_eq(vseq._1, vseq._2.vars), varseqs))
    case Intsarg(ints) => Nil
    case Vdinductionarg(Substlist(vs,ts),theints) =>	 
      vars_exprlist(ts)
    case Emptyarg => Nil
    case Intboolarg(int,bool) => Nil
    case Inserteqarg(_, _, _, _) => Nil
    // Union of the variables of the left and right program abstractions.
    case RgParCompLemmaArg(_, left_abs, right_abs) => 
      detunion_eq(vars_prog_abs(left_abs), vars_prog_abs(right_abs))
    }

  // An explicit abstraction contributes the variables of its six formulas; a lemma-based one
  // passes the lemma's variables through subst.vrs.
  private def vars_prog_abs(prog_abs : RgProgramAbstraction) : List[Xov] =
    prog_abs match {
      case RgProgramAbstractionExplicit(pre, rely, guar, inv, run, post) => 
	vars_exprlist(pre :: rely :: guar :: inv :: run :: post :: Nil)
      case RgProgramAbstractionLemma(lemma, _, _, subst) => 
       subst.vrs(lemma.vars)
    }

}
