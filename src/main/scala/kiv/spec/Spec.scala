/*
 * Defines the abstract base for specifications together with one shared empty instance. The base
 * mixes in many feature traits and supplies defaults: kind predicates that answer false (except
 * specp), and component accessors that throw a Typeerror naming the runtime class and member
 * unless a subclass overrides them. Convenience accessors read sort, operation, procedure and
 * variable lists out of the parameter signature or the spec signature, so they work only where the
 * matching signature accessor is overridden. Submachine lookup collects directly available
 * machines and, recursively, their own, with duplicates removed.
 */
package kiv.spec

import kiv.lemmabase.LemmaVariant
import kiv.prog._
import kiv.signature._
import kiv.expr.Xov
import kiv.expr._
import kiv.project.SpecsSpec
import kiv.proof.Seq
import kiv.parser.Machine
import kiv.rule.ConstructorCutFctSpec
import kiv.util.Primitive._
import kiv.util._
import kiv.lemmabase._

object Spec{
/**
 * One shared basic specification built by mkbasicspec from the empty csignature and empty lists,
 * so code that needs some Spec value can refer to a single instance.
 */
val null_spec : Spec = BasicspecConstr.mkbasicspec("", Csignature.empty_csignature, Nil, Nil, Nil, Nil, "", Nil)
}


abstract class Spec() extends KivType with SpecFctSpec with CheckEnrGenDataspecSpec with SignatureFctSpec with SpecsFctSpec with
                              kiv.command.ShowseqSpec with SplitspecSpec with ConstructorCutFctSpec with StatisticSpec
with SpecsSpec with AddLemmaSpec  with kiv.command.HtmlSpec with kiv.latex.LatexSpecificationSpec
with FindBaseContractsSpec 
{
 /**
  * Each specparam accessor delegates to specparamsignature, which throws by default, so on a
  * subclass that does not override specparamsignature these calls raise that Typeerror rather than
  * returning an empty list.
  */
 def specparamsorts = specparamsignature.sortlist
 def specparamconsts = specparamsignature.constlist
 def specparamfcts = specparamsignature.fctlist
 def specparamprds = specparamsignature.prdlist
 def specparamops = specparamsignature.oplist
 def specparamprocs = specparamsignature.proclist
 def specparamvars = specparamsignature.varlist
 def specparampops = specparamsignature.poplist
 /**
  * Same delegation for the spec's own signature: these succeed only where specsignature is
  * overridden.
  */
 def specsorts = specsignature.sortlist
 def specops = specsignature.oplist 
 def specprocs = specsignature.proclist 
 def specvars = specsignature.varlist
 def specpops = specsignature.poplist

 override def toString : String = "** specification " + specname + " **"

 /**
  * specp is true for any Spec; every other kind predicate starts false and a subclass flips the
  * one that describes it, so callers test these before reading kind-specific accessors below.
  */
 def specp = true
 def genspecp = false
 def basicspecp = false
 def enrichedspecp = false
 def actualizedspecp = false
 def renamedspecp = false
 def automatonspecp = false
 def automatonproofsp = false
 def automatonrefinementp = false
 /**
  * An enriched spec that adds nothing of its own: no constructor signature, no cgens and no
  * axioms. The && order matters: enrichedspecp is tested first, so csignature, cgenlist and
  * axiomlist, which throw by default, are read only once a subclass has reported itself enriched.
  */
 def unionenrspecp = enrichedspecp && csignature==Csignature.empty_csignature && cgenlist == Nil && axiomlist==Nil
 def basicdataspecp = false
 def gendataspecp = false
 def instantiatedspecp = false
 def asmspecp = false
 def dataasmspecp = false
 def reduceddataasmspecp = false
 def dataasmreductionspecp = false
 def dataasmrefinementspecp = false
 def dataasmrenamingspecp = false
 def rulespecp = false
 def complexspecp = false
 def dataasmsubstitutionspecp = false
 
 def specname : String
 /**
  * Returns a Spec rather than Unit, so callers must use the result to see the new name.
  */
 def setSpecname(name : String) : Spec
 def availablesubmachines_direct : List[Machine] = Nil
 /**
  * Gathers the direct machines and, recursively, each one's own available set, then distinct drops
  * repeats. Example: if the direct list is M1, M2 and M1 makes M2 and M3 available, the result
  * holds M1, M2 and M3 once each. The recursion ends where machines report no further submachines.
  */
 def availablesubmachines : List[Machine] = {
   val allsubmachines = detunion(availablesubmachines_direct, availablesubmachines_direct.flatMap(_.availablesubmachines));
   allsubmachines.distinct
 }
/**
 * Default for the kind-specific accessors: the Typeerror message joins simpleClassName, the member
 * name and "undefined", so for a class named X this fails with "X.exportspec undefined".
 * Subclasses override only the members their kind has.
 */
def exportspec : DataASMSpec7 = throw Typeerror(List(simpleClassName ++ ".exportspec undefined"))
def importspec : DataASMSpec7 = throw Typeerror(List(simpleClassName ++ ".importspec undefined"))
def abstraction : Expr = throw Typeerror(List(simpleClassName ++ ".abstraction undefined"))
def cgenlist : List[Cgen] = throw Typeerror(List(simpleClassName ++ ".cgenlist undefined"))
def freeaxiomlist : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".freeaxiomlist undefined"))
def renspec : Spec = throw Typeerror(List(simpleClassName ++ ".renspec undefined"))
def morphism : Morphism = throw Typeerror(List(simpleClassName ++ ".morphism undefined"))
def parameterspec : Spec = throw Typeerror(List(simpleClassName ++ ".parameterspec undefined"))
def usedspeclist : List[Spec] = throw Typeerror(List(simpleClassName ++ ".usedspeclist undefined"))
def extintusedspeclist : List[(Spec,Boolean)] = throw Typeerror(List(simpleClassName ++ ".extintusedspeclist undefined"))
def extusedspeclist : List[Spec] = throw Typeerror(List(simpleClassName ++ ".extusedspeclist undefined"))
def intusedspeclist : List[Spec] = throw Typeerror(List(simpleClassName ++ ".intusedspeclist undefined"))
/**
 * Unlike most neighbours this defaults to Nil instead of throwing, so it can be read on any spec.
 */
def datasortdeflist : List[Datasortdef] = Nil
def sizefctcommentlist : List[(Op, String)] = throw Typeerror(List(simpleClassName ++ ".sizefctcommentlist undefined"))
def lessprdcommentlist : List[(Op, String)] = throw Typeerror(List(simpleClassName ++ ".lessprdcommentlist undefined"))
def axiomlist : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".axiomlist undefined"))
def theoremlist : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".theoremlist undefined"))
def genaxiomlist : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".genaxiomlist undefined"))
def gentheoremlist : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".gentheoremlist undefined"))
def lemmavariantlist : List[LemmaVariant] = throw Typeerror(List(simpleClassName ++ ".lemmavariantlist undefined"))
def contracttheoremlist : List[ContractTheorem] = throw Typeerror(List(simpleClassName ++ ".contracttheoremlist undefined"))
def derivedtheoremlist : List[DerivedTheorem] = throw Typeerror(List(simpleClassName ++ ".derivedtheoremlist undefined"))
def parameterspeclist : List[Spec] = throw Typeerror(List(simpleClassName ++ ".parameterspeclist undefined"))
def parameterizedspec : Spec = throw Typeerror(List(simpleClassName ++ ".parameterizedspec undefined"))
def actualspeclist : List[Spec] = throw Typeerror(List(simpleClassName ++ ".actualspeclist undefined"))
def mapping : Mapping = throw Typeerror(List(simpleClassName ++ ".mapping undefined"))
def termination_conditions : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".termination_conditions undefined"))
def existence_conditions : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".existence_conditions undefined"))
def congruence_conditions : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".congruence_conditions undefined"))
def uniform_conditions : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".uniform_conditions undefined"))
def decl_conditions : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".decl_conditions undefined"))
def noethpred_conditions : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".noethpred_conditions undefined"))
def asmproc : Proc = throw Typeerror(List(simpleClassName ++ ".asmproc undefined")) 
def csignature : Csignature = throw Typeerror(List(simpleClassName ++ ".csignature undefined"))
def inputvarlist : List[Xov] = throw Typeerror(List(simpleClassName ++ ".inputvarlist undefined"))
def state : List[Xov] = throw Typeerror(List(simpleClassName ++ ".state undefined"))
def initpred : Expr = throw Typeerror(List(simpleClassName ++ ".initpred undefined"))
def finalpred : Expr = throw Typeerror(List(simpleClassName ++ ".finalpred undefined"))
def asmruleproc : Proc = throw Typeerror(List(simpleClassName ++ ".asmruleproc undefined")) 
def rawdecllist : List[Anydeclaration] = throw Typeerror(List(simpleClassName ++ ".rawdecllist undefined"))
def decllist : List[Anydeclaration] = throw Typeerror(List(simpleClassName ++ ".decllist undefined"))
def labassertions : List[LabelRangedAssertions0] = throw Typeerror(List(simpleClassName ++ ".labassertions undefined"))
def specparamaxioms : List[Seq] = throw Typeerror(List(simpleClassName ++ ".specparamaxioms undefined"))
/**
 * Abstract, so every concrete subclass must supply its parameter declarations; there is no
 * throwing default here.
 */
def specparamdecls : List[Anydeclaration]
def speclist : List[Spec] = throw Typeerror(List(simpleClassName ++ ".speclist undefined"))
def ruleopcommentlist : List[(Op,String)] = throw Typeerror(List(simpleClassName ++ ".ruleopcommentlist undefined"))
def varcommentlist : List[(Xov,String)] = throw Typeerror(List(simpleClassName ++ ".varcommentlist undefined"))
def rulelist : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".rulelist undefined"))
def speccomment : String = throw Typeerror(List(simpleClassName ++ ".speccomment undefined"))
def specparamsignature : Signature = throw Typeerror(List(simpleClassName ++ ".specparamsignature undefined"))
def all_paramaxioms_rulespec : List[Seq] = throw Typeerror(List(simpleClassName ++ ".all_paramaxioms_rulespec undefined"))
def all_paramdecls_rulespec : List[Anydeclaration] = throw Typeerror(List(simpleClassName ++ ".all_paramdecls_rulespec undefined"))
def specsignature : Signature = throw Typeerror(List(simpleClassName ++ ".specsignature undefined"))
def specgens : List[Gen] = throw Typeerror(List(simpleClassName ++ ".specgens undefined"))
def specaxioms : List[Seq] = throw Typeerror(List(simpleClassName ++ ".specaxioms undefined"))
/**
 * Also abstract: every concrete subclass must give its own declarations, whereas the surrounding
 * accessors fall back to throwing.
 */
def specdecls : List[Anydeclaration]
def speclabels : List[LabelVars1] = throw Typeerror(List(simpleClassName ++ ".speclabels undefined"))
def annotations : List[LabelAssertions2] = throw Typeerror(List(simpleClassName ++ ".annotations undefined"))
def obligations : List[Theorem] = throw Typeerror(List(simpleClassName ++ ".obligations undefined"))

/**
 * Defaults to Nil, so specs without data ASM reductions contribute nothing when reductions are
 * gathered.
 */
def aggregatedASMReductions : List[kiv.dataasm.Reduction] = Nil
}
