/*
 * Builds the KIV specifications for a multi-threaded automaton. Two builders derive record-like
 * data specs for the global and the per-thread local state from variable lists. A third combines
 * them into a state sort holding the global state, a thread-id-to-local-state function and a
 * thread-id-to-pc function. The last declares the automaton's operations and hands the axioms and
 * proof obligations to TheoremGeneratorEnv. Sort and constructor names are built from the
 * automaton name plus fixed suffixes, so every builder must get the same name for the sorts to
 * line up.
 */
package kiv.automaton

import kiv.automaton.AutomatonSpecUtils._
import kiv.expr.{Expr, _}
import kiv.parser._
import kiv.printer.Prettyprint
import kiv.prog.{LabOpdecl, Proc}
import kiv.signature.{GlobalSig, SigConstrs, Signature}
import kiv.spec.{DataspecConstrs, _}
import kiv.util.{Primitive, Typeerror}

/**
 * Stateless builder functions: each call declares its operations, adds them to the global
 * signature, and returns a new spec.
 */
object AutomatonSpecConstr {
  
  /**
   * Declares the step-level operations, registers them, and passes them with the state vocabulary
   * to a TheoremGeneratorEnv, which produces the axioms and proof obligations. Returns the
   * enriched spec, the proof obligations, follow-up theorems, the step data, and a tuple of the
   * generator's ginv expression, local invariants sorted by label, its lstep expression, and
   * (label, nextLabel, gsunchanged) triples.
   */
  def mkAutomatonStepSpec(asmname: Symbol,
                          speclist: List[Spec],
                          threadid: Xov,
                          decllist: List[LabOpdecl],
                          auxdecllist: List[LabOpdecl],
                          atomicdecllist: List[LabOpdecl],
                          globaldecllist: List[LabOpdecl],
                          labinvariants: List[(List[String], Expr)],
                          optrely0: Option[Expr],
                          initpred: Expr,
                          gstatevars: List[Xov],
                          localvars: List[Xov],
                          lstatevars: List[Xov],
                          stateSpec: Spec,
                          actionSpec: Spec,
                          assertionByLabel: Map[String, Expr],
                          internalLabels: List[String],
                          externalLabels: List[String],
                          options: List[AutomatonOption],
                          proccommentlist: List[(Proc, String)],
                          presignature: Option[PreSignature] = None)
  : (Spec, List[Theorem], List[Theorem], List[StepData], (Expr,
                List[(String, Expr)],
                Expr,
                List[(String, String, Boolean)]
    )) = {

    val tidType = threadid.typ
    val asmnamestring = asmname.name
    // These constructor names are built the same way as in mkGlobalStateSpec and mkLocalStateSpec,
    // and must stay in step with them.
    val gstateConstrSym = Symbol(s"mk${asmnamestring}gs")
    val lstateConstrSym = Symbol(s"mk${asmnamestring}ls")

    // Sorts are rebuilt by name rather than taken from stateSpec and actionSpec, so they only
    // match if those specs used the same automaton name.
    val pcType = Type.mksort(Symbol(s"${asmnamestring}$pcSortString")).toType
    val lstateType = Type.mksort(Symbol(s"${asmnamestring}$lstateSortString")).toType
    val gstateType = Type.mksort(Symbol(s"${asmnamestring}$gstateSortString")).toType
    val stateType = Type.mksort(Symbol(s"$asmnamestring$stateSortString")).toType
    val lsfType = Type.mkfuntype(List(tidType), lstateType)
    val pcfType = Type.mkfuntype(List(tidType), pcType)
    val actionType = Type.mksort(Symbol(s"$asmnamestring$actionSortString")).toType

    // The three step functions share the argument list (global state, local state, pc, action),
    // and each returns one component of the next configuration.
    val lstepfOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), lstateType)
    val lstepfOp = OpXovConstrs.mkcachedop(lstepfOpSym, lstepfOpType, 0, None)
    val gstepfOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), gstateType)
    val gstepfOp = OpXovConstrs.mkcachedop(gstepfOpSym, gstepfOpType, 0, None)
    val pcstepfOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), pcType)
    val pcstepfOp = OpXovConstrs.mkcachedop(pcstepfOpSym, pcstepfOpType, 0, None)

    val initOpType = Type.mkfuntype(List(stateType), GlobalSig.bool_type)
    // The init and step names use the lower-cased automaton name; the invariant and rely names
    // below keep its original case.
    val initOp = OpXovConstrs.mkcachedop(Symbol(s"${asmnamestring.toLowerCase}$initOpString"), initOpType, 0, None)
    val stepOpType = Type.mkfuntype(List(stateType, actionType, stateType), GlobalSig.bool_type)
    val stepOp = OpXovConstrs.mkcachedop(Symbol(s"${asmnamestring.toLowerCase}$stepOpString"), stepOpType, 0, None)
    val preOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType), GlobalSig.bool_type)
    val preOp = OpXovConstrs.mkcachedop(preOpSym, preOpType, 0, None)
    val lstepOpType = Type.mkfuntype(List(gstateType, lstateType, pcType, actionType, gstateType, lstateType, pcType), GlobalSig.bool_type)
    val lstepOp = OpXovConstrs.mkcachedop(lstepOpSym, lstepOpType, 0, None)

    // inv judges the whole system: the global state plus functions from thread id to local state
    // and pc. ginv sees only the global state, and linv sees one thread's global state, local
    // state and pc.
    val invType = Type.mkfuntype(List(gstateType, Type.mkfuntype(List(tidType), lstateType), Type.mkfuntype(List(tidType), pcType)), GlobalSig.bool_type)
    val invOp = OpXovConstrs.mkcachedop(Symbol(s"$asmnamestring$invOpString"), invType, 0, None)
    val ginvType = Type.mkfuntype(List(gstateType), GlobalSig.bool_type)
    val ginvOp = OpXovConstrs.mkcachedop(Symbol(s"$asmnamestring$ginvOpString"), ginvType, 0, None)
    val linvType = Type.mkfuntype(List(gstateType, lstateType, pcType), GlobalSig.bool_type)
    val linvOp = OpXovConstrs.mkcachedop(Symbol(s"$asmnamestring$linvOpString"), linvType, 0, None)

    // The rely operation is declared only when a rely predicate is supplied, and it is kept paired
    // with that expression for the generator.
    val optrely: Option[(Expr, Op)] =
      if (optrely0.isEmpty) None
      else {
        val relyType = Type.mkfuntype(List(gstateType, tidType, gstateType), GlobalSig.bool_type)
        val relyOp = OpXovConstrs.mkcachedop(Symbol(s"$asmnamestring$relyOpString"), relyType, 0, None)
        Some((optrely0.get, relyOp))
      }

    // Each operation is paired with an empty comment string, the form mkcsignature takes for its
    // entries.
    val topops = (lstepfOp :: gstepfOp :: pcstepfOp :: initOp :: stepOp :: preOp :: lstepOp :: ginvOp :: linvOp :: invOp :: Nil).map((_, ""))
    // The rely operation, if present, is appended after the ten fixed operations.
    val csig = SigConstrs.mkcsignature(Nil, topops ::: optrely.map(_._2).map((_, "")).toList, proccommentlist, Nil, Nil)

    //add to global sig
    csig.csigtosig.addsig()

    val tau = OpXovConstrs.makeop(tauSym, actionType).toInstOp
    val pcVar = OpXovConstrs.mkxov(pcVarSym)
    val aVar = OpXovConstrs.mkxov(actionVarSym)
    val gs = OpXovConstrs.mkxov(gstateVarSym)
    val ls = OpXovConstrs.mkxov(lstateVarSym)
    // Typed like the constructor declared in mkAutomatonStateSpec: global state, local-state
    // function, pc function.
    val mkStateOp = OpXovConstrs.makeop(stateConstrSym, Type.mkfuntype(List(gstateType, lsfType, pcfType), stateType))

    // The declarations of all used specs are flattened into one list for the generator.
    val subspecDecls = speclist.flatMap(_.specdecls)

    val gen = new TheoremGeneratorEnv(
      gstatevars,
      localvars,
      lstatevars,
      optrely,
      initpred,
      options,
      subspecDecls,
      actionType,
      gstateType,
      lstateType,
      pcType,
      mkStateOp,
      initOp,
      stepOp,
      lstepOp,
      ginvOp,
      linvOp,
      invOp,
      preOp,
      gstepfOp,
      lstepfOp,
      pcstepfOp,
      threadid,
      tau,
      aVar,
      gs,
      ls,
      pcVar,
      gstateConstrSym,
      lstateConstrSym
    )

    // Invariants with an empty label list apply globally; those with labels are kept with their
    // labels as local invariants.
    val (globalinvariants0, localinvariants) = labinvariants.partition(_._1.isEmpty)
    val globalinvariants = globalinvariants0.map(_._2)

    val invAxiom = gen.mkInvAxiom
    val ginvAxiom = gen.mkGInvAxiom(globalinvariants)
    val linvAxiom = gen.mkLInvAxiom(localinvariants, assertionByLabel, internalLabels)
    val relyAxiom = gen.mkRelyAxiom
    // Besides the base axioms, this yields the step data and a post map, both reused below for the
    // proof obligations.
    val (baseAxioms, stepDataList, postMap) = gen.generateDeclAxioms(decllist, auxdecllist, atomicdecllist, globaldecllist, externalLabels)

    // Normal and auxiliary declarations are passed together, while atomic ones are passed
    // separately.
    val definednessByLabel = gen.deltaByLabelDecls(decllist ::: auxdecllist, atomicdecllist)
    val proofObligations = gen.generateProofObligations(labinvariants, assertionByLabel, stepDataList, internalLabels, definednessByLabel, postMap)
    // Only StepDataNormal entries yield a gsunchanged triple; other step data kinds contribute
    // nothing.
    val gsunchangedList = stepDataList.flatMap({
      case sdn: StepDataNormal => List((sdn.label, sdn.nextLabel, sdn.gsunchanged))
      case _ => Nil
    })
    // Sorting by label gives a stable order for the local invariants taken from the generator's
    // map.
    val refLInvList = gen.ref_linvMap.toList.sortBy(_._1)
    // The axiom list is ordered inv, ginv, linv, then the declaration axioms, then the rely
    // axioms, which may be none.
    val enrichedSpec = EnrGenspecConstrs.mkenrichedspec("", List(stateSpec, actionSpec), csig, Nil, invAxiom :: ginvAxiom :: linvAxiom :: baseAxioms ::: relyAxiom, Nil, Nil, "", Nil, presignature)
    (enrichedSpec, proofObligations, gen.mkFollowupTheorems(), stepDataList, (gen.ref_ginvExpr, refLInvList, gen.ref_lstepExpr, gsunchangedList))
  }

  /**
   * Defines the combined state sort with one constructor over three fields, plus a selector and a
   * setter for each field, and a data spec over the pc, local and global state specs. The
   * signature is added globally before the data spec is made.
   */
  def mkAutomatonStateSpec(specname: String, threadid: Xov, pcSpec: Spec, gstateSpec: Spec, lstateSpec: Spec, presignature: Option[PreSignature] = None): Spec = {
    val tidType = threadid.typ
    val pcSort = Type.mksort(Symbol(specname + pcSortString))
    val pcType = pcSort.toType
    val lstateSort = Type.mksort(Symbol(specname + lstateSortString))
    val gstateSort = Type.mksort(Symbol(specname + gstateSortString))
    val lstateType = lstateSort.toType
    val gstateType = gstateSort.toType
    val stateSort = Type.mkrawtyco(Symbol(specname + stateSortString), 0)
    val stateType = Type.mktyap(stateSort, Nil)
    val lsfType = Type.mkfuntype(List(tidType), lstateType)
    val pcfType = Type.mkfuntype(List(tidType), pcType)

    val mkstateType = Type.mkfuntype(List(gstateType, lsfType, pcfType), stateType)
    val constrOp = OpXovConstrs.mkcachedop(stateConstrSym, mkstateType, 0, None)
    val gstateSel = OpXovConstrs.mkcachedop(mkSelSym(gstateSym), Type.mkfuntype(List(stateType), gstateType), 1, None)
    val lsfSel = OpXovConstrs.mkcachedop(mkSelSym(lstatefVarSym), Type.mkfuntype(List(stateType), lsfType), 1, None)
    val pcfSel = OpXovConstrs.mkcachedop(mkSelSym(pcfVarSym), Type.mkfuntype(List(stateType), pcfType), 1, None)
    // Selector order must match the constructor's argument order: global state, local-state
    // function, pc function.
    val statesels = List(DataspecFct.mkselector(gstateSel, ""), DataspecFct.mkselector(lsfSel, ""), DataspecFct.mkselector(pcfSel, ""))
    val gstateSetSym = mkSetSym(gstateSym)
    val gstateSet = OpXovConstrs.mkcachedop(gstateSetSym, Type.mkfuntype(List(stateType, gstateType), stateType), 2, None)
    val lsfSetSym = mkSetSym(lstatefVarSym)
    val lsfSet = OpXovConstrs.mkcachedop(lsfSetSym, Type.mkfuntype(List(stateType, lsfType), stateType), 2, None)
    val pcfSetSym = mkSetSym(pcfVarSym)
    val pcfSet = OpXovConstrs.mkcachedop(pcfSetSym, Type.mkfuntype(List(stateType, pcfType), stateType), 2, None)
    val stateVar = OpXovConstrs.mkcachedxov(stateVarSym, stateType, false)
    val lsfVar = OpXovConstrs.mkcachedxov(lstatefVarSym, lsfType, false)
    val pcfVar = OpXovConstrs.mkcachedxov(pcfVarSym, pcfType, false)
    // The state, local-state-function and pc-function variables are declared both in the signature
    // and as the spec's variables.
    val cvarlist = List((stateVar, ""), (lsfVar, ""), (pcfVar, ""))

    // state sort with constructor, selectors and setters
    val sig = SigConstrs.mksignature(List(stateSort), List(constrOp, gstateSel, lsfSel, pcfSel, gstateSet, lsfSet, pcfSet), Nil, cvarlist.map(_._1), Nil)
    //add to global sig
    sig.addsig()

    val dataSortDef = DataspecFct.mkdatasortdef(stateSort.toType, List(DataspecFct.mkconstructordef(constrOp, statesels, "", None)), "", true)

    val usingSpecs = List(pcSpec, lstateSpec, gstateSpec)
    DataspecConstrs.mkbasicdataspec("", usingSpecs, List(dataSortDef), cvarlist, Nil, Nil, "", presignature)
  }

  /**
    * Generate the global state spec from the state variables.
    */
  def mkGlobalStateSpec(asmname: Symbol, basespec: Spec, statevars: List[Xov], presignature: Option[PreSignature] = None): Spec = {
    // The constructor symbol matches the one mkAutomatonStepSpec rebuilds for the global state.
    val asmnamestring = asmname.name
    val gstateSortSym = Symbol(asmnamestring + gstateSortString)
    val gstateConstrSym = Symbol(s"mk${asmnamestring}gs")
    mkStateSpecByXovs(basespec, statevars, gstateSortSym, gstateConstrSym, gstateVarSym, presignature)
  }

  /**
   * Gathers the local state variables and builds the local state spec from them. They are the
   * given local variables, then parameters of normal and auxiliary operations, then variables
   * allocated in the declarations' programs. Returns the spec with that list so callers can reuse
   * the exact order.
   */
  def mkLocalStateSpec(asmname: Symbol, localstatevars: List[Xov], basespec: Spec, decllist: List[LabOpdecl], allstatevars: List[Xov], presignature: Option[PreSignature] = None): (Spec, List[Xov]) = {
    val asmnamestring = asmname.name
    // Value parameters are passed through Primitive.detdifference_eq against allstatevars, then
    // output parameters are appended; atomic and other declaration kinds are skipped.
    val fplLocalXovs = decllist.filter(d => d.labdecltype == NormalLabOperation || d.labdecltype == AuxiliaryLabOperation)
      .flatMap(decl => Primitive.detdifference_eq(decl.declprocdecl.fpl.fvalueparams, allstatevars) ::: decl.declprocdecl.fpl.foutparams)
    val localProgXovs = allocatedVarsDecls(decllist)
    val commons = fplLocalXovs.intersect(localProgXovs)
    // A variable that is both a procedure parameter and locally allocated is rejected with a
    // Typeerror listing all such variables.
    if(commons.nonEmpty)
      throw Typeerror("The following variables are allocated locally and procedure parameter: " + Prettyprint.xpp(commons))
    // distinct keeps the first occurrence, so a variable given as local state and also found as a
    // parameter stays once, at its earlier position.
    val lstatevars = (localstatevars ::: fplLocalXovs ::: localProgXovs).distinct
    val lstateSortSym = Symbol(asmnamestring + lstateSortString)
    val lstateConstrSym = Symbol(s"mk${asmnamestring}ls")
    (mkStateSpecByXovs(basespec, lstatevars, lstateSortSym, lstateConstrSym, lstateVarSym, presignature), lstatevars)
  }

  /**
   * Builds a one-constructor data sort whose constructor takes every variable's type in list
   * order, with one selector and one setter per variable named from its symbol. For an empty list
   * the constructor takes no arguments. The signature is added globally before the data spec is
   * built on basespec. Afterwards "elim" is stripped from the generated axioms' uses.
   */
  private def mkStateSpecByXovs(basespec: Spec, statevars: List[Xov], stateSortSym: Symbol, constrSym: Symbol, varSym: Symbol, presignature: Option[PreSignature] = None): Spec = {
    val sort: TyCo = Type.mkrawtyco(stateSortSym, 0)
    val sorttype = sort.toType
    val constrOp = OpXovConstrs.mkcachedop(constrSym, Type.mkfuntype(statevars.map(_.typ), sorttype), 0, None)
    val selOps = statevars.map(xov => {
      val selectorSym = mkSelSym(xov.xovsym)
      OpXovConstrs.mkcachedop(selectorSym, Type.mkfuntype(List(sorttype), xov.typ), 1, None)
    })
    val setterOps = statevars.map(xov => {
      val setterSym = mkSetSym(xov.xovsym)
      // Setters are declared with -12 where selectors use 1.
      OpXovConstrs.mkcachedop(setterSym, Type.mkfuntype(List(sorttype, xov.typ), sorttype), -12, None)
    })
    val selectors = selOps.map(DataspecFct.mkselector(_, ""))
    val sortvar = OpXovConstrs.mkcachedxov(varSym, sorttype, false)

    val sig = new Signature(List(sort), constrOp :: selOps ::: setterOps, Nil, List(sortvar), Nil)
    //add to global sig
    sig.addsig()

    val dataSortDef = DataspecFct.mkdatasortdef(sort.toType, List(DataspecFct.mkconstructordef(constrOp, selectors, "", None)), "", true)
    val resspec = DataspecConstrs.mkbasicdataspec("", List(basespec), List(dataSortDef), List((sortvar, "")), Nil, Nil, "", presignature)

    //remove elim usage from the generated axioms
    resspec match {
      // Only a BasicdataSpec4 result is rebuilt, with every field but the generated axioms kept as
      // is; any other spec shape is returned unchanged.
      case BasicdataSpec4(name, uspeclist, datasortdeflist, varcommentlist,
      sizefctcommentlist, lessprdcommentlist, comment, genaxlist, sparamsig,
      sparamaxlist, sparamdecls, ssig, sgens, saxlist, sdecls, slabels, annotations) =>
        // Each generated axiom keeps its name, formula and comment; only "elim" entries are
        // dropped from its used-for list, and the others stay in order.
        val new_genaxlist = genaxlist.map({
          case Theorem(thname, thm, thusedfors, thcomment) => Theorem(thname, thm, thusedfors.filter(_ != "elim"), thcomment)
        })
        BasicdataSpec4(name, uspeclist, datasortdeflist, varcommentlist,
          sizefctcommentlist, lessprdcommentlist, comment, new_genaxlist, sparamsig,
          sparamaxlist, sparamdecls, ssig, sgens, saxlist, sdecls, slabels, annotations)
      case _ => resspec
    }
  }

}
