package kiv.automaton

import kiv.automaton.AutomatonSpecUtils._
import kiv.expr.{Ap, Expr, InstOp, NumOp, Op, OpXovConstrs, Type, Xov}
import kiv.prog.{LabOpdecl, LabOpdeclsWithAssertions, Procdecl}
import kiv.expr.FormulaPattern.Ite
import kiv.parser._
import kiv.printer.Prettyprint
import kiv.signature.{Csignature, GlobalSig, SigConstrs}
import kiv.spec.{AutomatonProofs, AutomatonRefinement2, AutomatonSpec9, Cgen, Constructordef, DataspecConstrs, DataspecFct,
  EnrGenspecConstrs, Spec, Theorem}
import kiv.util.{Primitive, Typeerror}

/** The parser's constructors of automaton specifications (see ParserActions.convertPreSpecToSpec). */
trait AutomatonParserActions {
  this: Parse =>

  /** The proofs about an automaton: its theorems over the base specification. */
  def make_automatonproofs(specname: String, basespec: Spec, theoremlist: List[Theorem]): Spec =
    AutomatonProofs(specname, basespec, theoremlist)

  /**
   * A declaration of an automaton as read: its label, kind (normal, auxiliary, atomic or global)
   * and action, then its procedure, parameters, body and contract (pre, guarantee, post; read as
   * those of a data ASM's declaration).
   */
  def mk_preautomatondecl(head: (Option[StringAndLocation], PreAutomatonOperationType, Option[PreExpr]), proc: StringAndLocation,
                          params: List[List[PreExpr]], body: PreProg,
                          contract: Option[(List[StringAndLocation], PreExpr, List[(StringAndLocation, PreExpr)])]): PreAutomatonDeclaration = {
    val read = mk_preasmdecl(PreInterfaceOperation(Nil), proc, params, body, contract, proc)
    PreAutomatonDeclaration(proc, head._1, read.procsym, read.fpl, head._2, head._3, read.contract, body)
  }

  /** An automaton's declaration: its procedure, typed with its parameters and contract, its label and action. */
  private def preAutomatonDeclToLabOpdecl(pd: PreAutomatonDeclaration): LabOpdecl = {
    val proc = mkparsedpreproc(pd.procsym).proc
    val (prog, fpl, contract) = tinfer_procdecl_contract(pd.preprog, pd.fpl, Map(), List(Map()), Map(), pd.contract)
    new LabOpdecl(pd.declname.str, pd.optlabel.map(_.str), Procdecl(proc, fpl, prog), pd.typ.toAutomatonOperationType,
                  pd.optaction.map(infer_anytype), contract, "")
  }

  /**
   * A data sort of constants (the pc labels) or of actions, its constructors (and the selectors
   * .c1, .c2, ... of the arguments of a constructor c) added to the signature.
   */
  private def constructorSpec(sortsym: Symbol, constructors: List[(Symbol, List[Type])], special: List[Constructordef],
                              varsym: Symbol, usedspec: Spec): Spec = {
    val sort = Type.mkrawtyco(sortsym, 0)
    val ty = sort.toType
    val opsels = constructors.map({ case (sym, args) =>
      (OpXovConstrs.mkcachedop(sym, if (args.isEmpty) ty else Type.mkfuntype(args, ty), 0, None),
       args.zipWithIndex.map({ case (arg, i) =>
         OpXovConstrs.mkcachedop(mkSelSym(Symbol(sym.name + (i + 1))), Type.mkfuntype(List(ty), arg), 1, None) }))
    })
    val sortvar = OpXovConstrs.mkcachedxov(varsym, ty, false)
    val specialops = special.flatMap(c => c.constructorop.asInstanceOf[Op] :: c.selectorlist.map(_.selectorfct))
    SigConstrs.mksignature(List(sort), opsels.flatMap({ case (op, sels) => op :: sels }) ::: specialops, Nil, List(sortvar), Nil).addsig()
    val constructordefs = opsels.map({ case (op, sels) => DataspecFct.mkconstructordef(op, sels.map(DataspecFct.mkselector(_, "")), "", None) }) ::: special
    DataspecConstrs.mkbasicdataspec("", List(usedspec), List(DataspecFct.mkdatasortdef(ty, constructordefs, "", false)),
                                    List((sortvar, "")), Nil, Nil, "")
  }

  /**
   * An automaton specification: its state (global, local with the thread id, ghost), its
   * declarations of normal, auxiliary, atomic and global operations (checked with
   * CheckAutomatonSpec), the data sorts of its program counter (all labels), of its global and
   * local state, of the whole state and of its actions (τ, the special actions and for each
   * operation without an action of its own inv<op>, ret<op>, call<op> or global<op>), and the
   * step specification with the axioms, proof obligations and follow-up theorems of
   * AutomatonSpecConstr.mkAutomatonStepSpec.
   */
  def make_automatonspec(specname: String, asmname: Symbol, speclist: List[Spec], speccomment: String,
                         csig: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                         options: List[AutomatonOption], statevars: List[PreAnyXov], localstatevars: List[PreAnyXov],
                         ghostvars: List[PreAnyXov], threadid: PreAnyXov,
                         externalLabels: (List[String], (PreGenDataspec, Csignature)),
                         specialActions: (PreGenDataspec, Csignature), init: Expr,
                         decls: List[PreAutomatonDeclsWithAssertions], optrely: Option[PreExpr],
                         presignature: Option[PreSignature]): Spec = {
    def xov(p: PreAnyXov): Xov = infer_anytype(p).asInstanceOf[Xov]
    val state = statevars.map(xov)
    val ghost = ghostvars.map(xov)
    val tid = xov(threadid)
    // the thread id is a field of every local state
    val localvars = (tid :: localstatevars.map(xov)).distinct
    val globalvars = state ::: ghost
    val fullState = globalvars ::: localvars
    val declsWA = decls.map(d => LabOpdeclsWithAssertions(d.preAutomatonDecls.map(preAutomatonDeclToLabOpdecl),
                                                          d.preLabInvariants.map(preLabExprToLabExpr)))
    val decllist = declsWA.flatMap(_.labopdecllist)
    def ofType(t: LabOperationType) = decllist.filter(_.labdecltype eq t)
    val (normalDecls, auxDecls, atomicDecls, globalDecls) =
      (ofType(NormalLabOperation), ofType(AuxiliaryLabOperation), ofType(AtomicLabOperation), ofType(GlobalLabOperation))
    val rely = optrely.map(infer_formula)

    val (internalLabels, declLabels) = allInlinedLabels(normalDecls ::: auxDecls)
    val extLabels = (externalLabels._1 ::: declLabels ::: atomicDecls.map(atomicStepReturnLabel)).distinct
    val allLabels = (internalLabels ::: atomicDecls.flatMap(_.optlabel) ::: extLabels).distinct
    CheckAutomatonSpec.checkAutomatonSpecDecls(decllist, fullState, globalvars, internalLabels, externalLabels._1)
    CheckAutomatonSpec.checkNormalDeclProgs(normalDecls, auxDecls)
    CheckAutomatonSpec.checkAtomicDeclProgs(atomicDecls, globalDecls)
    CheckAutomatonSpec.checkGhostVarsUsage(decllist, ghost)

    val basespec = EnrGenspecConstrs.mkenrichedspec("", speclist, csig, cgenlist, axiomlist, Nil, Nil, speccomment, Nil, presignature)
    // the sorts, operations and variables of the automaton are added to a signature of its own, so that
    // the reserved names (pc, gs, ls, a ...) name those of this automaton
    GlobalSig.withCurrentSig(basespec.specsignature) {
      val inputs = (d: LabOpdecl) => Primitive.detdifference_eq(d.declprocdecl.fpl.fvalueparams, fullState)
      val outs0 = (d: LabOpdecl) => d.declprocdecl.fpl.foutparams.map(x => OpXovConstrs.mkcachedxov(Symbol(x.xovsym.name + "0"), x.typ, x.flexiblep))
      val procname = (d: LabOpdecl) => d.declprocdecl.procsym.name
      val actions = (tauSym, Nil) :: normalDecls.flatMap(d =>
          (if (d.optaction.isEmpty) List((Symbol("inv" + procname(d)), tid.typ :: inputs(d).map(_.typ))) else Nil) :+
            (Symbol("ret" + procname(d)), tid.typ :: d.declproc.proctype.moutparams)) :::
        atomicDecls.filter(_.optaction.isEmpty).map(d =>
          (mkatomicActionOpSym(d.declprocdecl.procsym), tid.typ :: (inputs(d) ::: outs0(d)).map(_.typ))) :::
        globalDecls.filter(_.optaction.isEmpty).map(d =>
          (mkglobalActionOpSym(d.declprocdecl.procsym), (inputs(d) ::: outs0(d)).map(_.typ)))
      val special = specialActions._1.predatatycodeflist.map(predatasortdef_to_datasortdef).flatMap(_.constructordeflist)
      val pcSpec = constructorSpec(mkpcTypeSym(asmname), allLabels.map(l => (Symbol(l), Nil)), Nil, pcVarSym, basespec)
      val actionSpec = constructorSpec(mkactionTypeSym(asmname), actions.distinct, special, actionVarSym, basespec)
      val actionType = Type.mksort(mkactionTypeSym(asmname)).toType
      CheckAutomatonSpec.checkNormalDeclsCallAction(normalDecls, auxDecls, actionType, fullState,
                                                    basespec.specdecls.map(_.declprocdecl))

      val assertions = assertionByLabelDecls(normalDecls ::: atomicDecls, fullState, List(basespec))
      val labinvariants = declsWA.flatMap(_.labinvariants)
      // the thread id first: the rely may name the next values x0 of the other state variables
      CheckAutomatonSpec.checkAutomatonSpecAssertions(allLabels, (tid :: fullState).distinct, assertions, labinvariants, rely)

      val gstatespec = AutomatonSpecConstr.mkGlobalStateSpec(asmname, basespec, globalvars)
      val (lstatespec, lstatevars) = AutomatonSpecConstr.mkLocalStateSpec(asmname, localvars, basespec, decllist, fullState)
      val statespec = AutomatonSpecConstr.mkAutomatonStateSpec(asmname.name, tid, pcSpec, gstatespec, lstatespec)
      val (stepspec, obligations, followups, _, refinementData) =
        AutomatonSpecConstr.mkAutomatonStepSpec(asmname, List(basespec), tid, normalDecls, auxDecls, atomicDecls, globalDecls,
          labinvariants.map({ case (ranges, fma) => (ranges.flatMap(_.matchedlabels(allLabels)).distinct, fma) }),
          rely, init, globalvars, localvars, lstatevars, statespec, actionSpec, assertions.map({ case (l, (fma, _)) => (l, fma) }),
          internalLabels, extLabels, options, Nil)

      AutomatonSpec9(specname, asmname, speclist, speclist.flatMap(_.availablesubmachines_direct).distinct, csig, cgenlist,
                     axiomlist, theoremlist, options, state, localvars, ghost, tid, extLabels, special, init, declsWA, decllist,
                     rely, speccomment, basespec, pcSpec, gstatespec, lstatespec, statespec, actionSpec, stepspec,
                     obligations, followups, stepspec.freeaxiomlist, stepspec.specparamsignature, stepspec.specparamaxioms,
                     stepspec.specparamdecls, stepspec.specsignature, stepspec.specgens, stepspec.specaxioms, stepspec.specdecls,
                     stepspec.speclabels, stepspec.annotations, refinementData)
    }
  }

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
    // the operations of the refinement are added to a signature of its own, over those of the automata
    val refsig = (expaut :: impaut :: speclist).map(_.specsignature).foldLeft(csig.csigtosig)(_ rawsignature_union _)
    GlobalSig.withCurrentSig(refsig) {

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
}
