package kiv.automaton

import kiv.automaton.AutomatonSpecUtils._
import kiv.expr.{Ap, Expr, InstOp, NumOp, OpXovConstrs, Type, Xov}
import kiv.expr.FormulaPattern.Ite
import kiv.parser._
import kiv.printer.Prettyprint
import kiv.signature.{Csignature, GlobalSig, SigConstrs}
import kiv.spec.{AutomatonProofs, AutomatonRefinement2, AutomatonSpec9, Cgen, EnrGenspecConstrs, Spec, Theorem}
import kiv.util.{Primitive, Typeerror}

/** The parser's constructors of automaton specifications (see ParserActions.convertPreSpecToSpec). */
trait AutomatonParserActions {
  this: Parse =>

  /** The proofs about an automaton: its theorems over the base specification. */
  def make_automatonproofs(specname: String, basespec: Spec, theoremlist: List[Theorem]): Spec =
    AutomatonProofs(specname, basespec, theoremlist)

  /** OPEN: builds the step specification with AutomatonSpecConstr.mkAutomatonStepSpec, which
   *  needs TheoremGeneratorEnv (not written yet). */
  def make_automatonspec(specname: String, asmname: Symbol, speclist: List[Spec], speccomment: String,
                         csig: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                         options: List[AutomatonOption], statevars: List[PreAnyXov], localstatevars: List[PreAnyXov],
                         ghostvars: List[PreAnyXov], threadid: PreAnyXov,
                         externalLabels: (List[String], (PreGenDataspec, Csignature)),
                         specialActions: (PreGenDataspec, Csignature), init: Expr,
                         decls: List[PreAutomatonDeclsWithAssertions], optrely: Option[PreExpr],
                         presignature: Option[PreSignature]): Spec = ???

  /** The refinement of the automaton exportspec by the automaton importspec. Its own signature
   *  declares a variable for each sort of the two automata (state, global and local state, pc,
   *  action and the functions from thread ids to local states and pcs) and the thread variables;
   *  the refinement adds the operations ren, abs, gabs and labs, their axioms, the refinement
   *  proof obligations and the abstraction theorem that follows from them. */
  def make_automatonrefinement(specname: String, exportspec: SpecAndLocation, importspec: SpecAndLocation,
                               speclist: List[Spec], speccomment: String, presignature: PreSignature,
                               cgenlist: List[Cgen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                               abstraction: Option[PreExpr], localabstractions: List[PreLabExpr],
                               actionmapping: List[(PreExpr, List[PreExpr])]): Spec = {
    def automaton(spec: SpecAndLocation, role: String): AutomatonSpec9 = spec.spec match {
      case aut: AutomatonSpec9 => aut
      case _ => throw Typeerror("The " + role + " specification of an automaton refinement must be an automaton specification",
                                Some(spec.strloc.loc))
    }
    val expaut = automaton(exportspec, "export")
    val impaut = automaton(importspec, "import")
    val csig = presignature.csignature

    val specialTypes = List(impaut, expaut).flatMap(aut =>
      List(aut.gstateType, aut.lstateType, aut.pcType, aut.lsfType, aut.pcfType, aut.actionType, aut.stateType))
    val specialVarMap: Map[Type, Xov] = specialTypes.map(ty => csig.varcommentlist.map(_._1).find(_.typ == ty) match {
      case Some(x) => (ty, x)
      case None => throw Typeerror(Prettyprint.lformat("An automaton refinement must declare a variable of type ~A", ty))
    }).toMap

    val absOp = OpXovConstrs.mkcachedop(absOpSym, Type.mkfuntype(List(impaut.stateType, expaut.stateType), GlobalSig.bool_type), 0, None)
    val gabsOp = OpXovConstrs.mkcachedop(gabsOpSym,
      Type.mkfuntype(List(impaut.gstateType, impaut.lsfType, impaut.pcfType, expaut.gstateType, expaut.lsfType, expaut.pcfType),
                     GlobalSig.bool_type), 0, None)
    val labsOp = OpXovConstrs.mkcachedop(labsOpSym,
      Type.mkfuntype(List(impaut.gstateType, impaut.lstateType, impaut.pcType, expaut.gstateType, expaut.lstateType, expaut.pcType),
                     GlobalSig.bool_type), 0, None)
    val renOp = OpXovConstrs.mkcachedop(renOpSym, Type.mkfuntype(List(impaut.actionType, expaut.gstateType, expaut.lsfType),
                                                                  expaut.actionType), 0, None)
    val refops = List(renOp, absOp, gabsOp, labsOp)
    //add to global sig
    SigConstrs.mksignature(Nil, refops, Nil, Nil, Nil).addsig()

    val optabstraction = abstraction.map(infer_formula)
    val lababstractions = localabstractions.map(preLabExprToLabExpr)
    val pclabels = impaut.programcounterspec.datasortdeflist.flatMap(_.constructordeflist.map(_.constructorop.opsym.name))
    val localabs = lababstractions.map { case (ranges, fma) => (ranges.flatMap(_.matchedlabels(pclabels)).distinct, fma) }
    val actionmap = actionmapping.map { case (impact, expacts) => (infer_anytype(impact), expacts.map(infer_anytype)) }

    // the operations of the actions of the global operations of the export automaton
    def actionOps(action: Expr): List[NumOp] = action match {
      case Ite(_, act1, act2) => actionOps(act1) ::: actionOps(act2)
      case aop: InstOp => List(aop.rawop)
      case Ap(aop: InstOp, _) => List(aop.rawop)
      case _ => throw Typeerror("Illegal action " + Prettyprint.xpp(action) + " of a global operation of " + expaut.name.name)
    }
    val globalExportActions = expaut.labopdecllist.filter(_.labdecltype eq GlobalLabOperation).flatMap(decl =>
      decl.optaction match {
        case Some(action) => actionOps(action)
        case None =>
          val fpl = decl.declprocdecl.fpl
          val argtypes = Primitive.detdifference_eq(fpl.fvalueparams, expaut.fullState).map(_.typ) ::: fpl.foutparams.map(_.typ)
          val acttype = if (argtypes.isEmpty) expaut.actionType else Type.mkfuntype(argtypes, expaut.actionType)
          List(OpXovConstrs.makeop(mkglobalActionOpSym(decl.declprocdecl.procsym), acttype).toInstOp.rawop)
      })

    val gen = new TheoremGeneratorRefinement(expaut, impaut, specialVarMap, renOp, absOp, gabsOp, labsOp,
                                             optabstraction, localabs, actionmap, globalExportActions)
    val stepdata = gen.mkRefinementStepData()
    val genaxioms = List(gen.mkAbsAxiom(), gen.mkGabsAxiom(), gen.mkLabsAxiom()) ::: gen.mkRenAxioms(stepdata)
    val obligations = gen.mkRefinementInitPO() :: gen.mkRefinementStepPOs(stepdata)
    val theoremsfromobligations = List(gen.mkAbsTheorem())

    val csigwithops = csig.copy(opcommentlist = csig.opcommentlist ::: refops.map((_, "")))
    val enriched = EnrGenspecConstrs.mkenrichedspec("", expaut :: impaut :: speclist, csigwithops, cgenlist,
                                                    axiomlist ::: genaxioms, theoremlist, Nil, speccomment, Nil, Some(presignature))
    AutomatonRefinement2(specname, expaut, impaut, enriched.speclist,
                         Primitive.detunion(impaut.availablesubmachines_direct, expaut.availablesubmachines_direct),
                         speccomment, csig, cgenlist, axiomlist, theoremlist, optabstraction, lababstractions, actionmap,
                         obligations, theoremsfromobligations, enriched.freeaxiomlist, genaxioms,
                         enriched.specparamsignature, enriched.specparamaxioms, enriched.specparamdecls,
                         enriched.specsignature, enriched.specgens, enriched.specaxioms, enriched.specdecls,
                         enriched.speclabels, enriched.annotations)
  }
}
