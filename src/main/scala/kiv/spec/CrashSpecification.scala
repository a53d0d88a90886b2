/*
 * Holds the crash, synced, re-execution, classifier and recovery settings of a specification, most
 * of them optional. Helpers report whether a crash predicate or recovery procedure is given and
 * build the crash formula with or without its domain.
 */
package kiv.spec

import kiv.expr._
import kiv.signature.GlobalSig

case class CrashSpecification(val crashpred: Option[Expr],val crashdomain: Option[Expr],val withcrashneutrality: Boolean,val syncedpred: Expr,
                              val reexecrestriction: Expr,val introducingsynced: Boolean,val crashclassifier: Option[Xov],val classifierinit: Option[Expr],
                              val introducingclassifier: Boolean,val syncedwhen: Option[Lambda],val localcrash: Option[Expr],val globalcrash: Option[Expr],
                              val recoveryproc: Option[ProcRestricted]) extends ApplyMappingCrashSpecification with ApplyMorphismCrashSpecification
  {def crashDefined = crashpred != None
   def recoveryDefined = recoveryproc != None
   def getCrashWithoutDomain: Expr = {crashpred.getOrElse(GlobalSig.true_op)}
   def getCrashWithDomain: Expr = {
     // Without a crash predicate the domain is ignored and the result is true_op.
     if(!crashpred.isDefined) return GlobalSig.true_op
     val crashdomain = this.crashdomain.getOrElse(GlobalSig.true_op)
     val freevars = crashdomain.free
     // Free domain variables become OldXov, so the domain is read in the old state. For example,
     // domain p(x) yields p(OldXov x) conjoined with the conjuncts of crashpred.
     val crashdomainold = crashdomain.subst(freevars,freevars.map(new OldXov(_)),true,false)
     FormulaFct.mk_t_f_conjunction(crashdomainold :: crashpred.get.split_conjunction)
   }
  }
