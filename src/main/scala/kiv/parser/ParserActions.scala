/*
 * Converts the pre-structures built by the parser into typed results: it turns parsed
 * pre-specifications into specifications, pre-expressions, programs, patterns and sequents into
 * typed expressions, and parsed names into operations, procedures, sorts and metavariables looked
 * up in the parser signature. Typing always runs in two steps: an infer call returns an
 * environment of variable types plus a list of candidate type substitutions, and a make call
 * builds the result from both. The trait shares the parser's mutable state through its self-type,
 * chiefly the installed parser signature and the flags ignore_toplevel and parallel_prog. A
 * signature must be installed with the set/add methods near the end before any lookup can succeed.
 * The sequent and pattern entry points reset the fresh type-variable generator once they finish.
 */
package kiv.parser

import java.util.function.BiConsumer

import kiv.automaton.AutomatonParserActions
import kiv.dataasm.DataASMParserActions
import kiv.dataasm.reductions.Reductions.mkdataasmreductionspec
import kiv.expr.{Expr, ExprConstrs, Funtype, InstOp, NumOp, Op, OpExceptionSpecification, OpXovConstrs, OpXovConstrsParserActions, Outfixsym, PExpr, TyCo, TyOv, Type, Xov}
import kiv.mvmatch.{Ehlmv, Eslmv, Exprmv, Flmv, Opmv, Parasgmv, Progmv, Termmv, Vdlmv, Vlmv, Xmv}
import kiv.mvmatch.{PatAll, PatAlw, PatAp, PatApl, PatBoxe, PatConstrs, PatDefaultExceptionSpecification, PatDiae, PatDprime, PatEsl, PatEsl1, PatEv, PatEx}
import kiv.mvmatch.{PatExceptionSpecification, PatExpr, PatFl1, PatFl3, PatLambda, PatLastExc, PatNumexpr, PatOp1, PatOpExceptionSpecification, PatPAp, PatPExpr, PatPall, PatPex}
import kiv.mvmatch.{PatPrime, PatProg, PatRgbox0, PatRgdia0, PatSdiae, PatSeq, PatSnx, PatStar, PatSubstlist, PatSustains, PatTlprefix, PatUnless, PatUntil, PatVarprogexpr, PatVl, PatVl1, PatVl3, PatWnx}
import kiv.printer.Prettyprint
import kiv.prog.{Annotated, Anydeclaration, Apl, Contract0, Declaration, Extdeclaration, Fpl, Proc, ProcType, Procdecl, Prog}
import kiv.signature.{Currentsig, GlobalSig, InstallsigParserActions, SigConstrsParserActions, SigdefConstrs, SigdefConstrsParserActions, Sigentry, Signature}
import kiv.spec.{ASMParserActions, ComplexspecConstr, DataASMReductionSpec6, DataASMRenamingSpec, DataASMSpec7, EnrGenspecConstrs, GenerateRulespec, MorphismConstrs, ProcOrProgMapping, Property, ReducedDataASMSpec, Spec}
import kiv.util.{Basicfuns, ListFct, Parsererror, Primitive, Signatureerror, StringFct, Typeerror}
import kiv.util.ScalaExtensions._

import scala.reflect.ClassTag

/**
 * Actions of the parser: building pre-expressions, types, signatures and specifications.
 */
trait ParserActions
    extends InferPreExpr
    with MakeExpr
    with OpXovConstrsParserActions
    with SigmvtypeParserActions
    with InstallsigParserActions
    with SigdefConstrsParserActions
    with SigConstrsParserActions
    with PregendataspecParserActions
    with PreselectorParserActions
    with SpecParserActions
    with ASMParserActions
    with DataASMParserActions
    with AutomatonParserActions
    with PreDeclarationParserActions
    with PreprocdeclParserActions
    with PreLabExprParserActions
{
  // The self-type restricts this trait to parser objects, which is where parser_sig_entries,
  // parser_sig_entries_ext, specs, expr_types, inittysubst and the two flags used below come from.
  this : Parse =>

  /**
   * After this, mk_op treats every operation entry as a sub operation and mkparsedpreproc marks no
   * procedure as toplevel. The distinction between defined and used symbols therefore stops once
   * the axioms are over.
   */
  def end_of_axioms = ignore_toplevel = true
 
  // ==========================
  // Related to Spec_and_module
  // ==========================

  def convertPreSpecToSpec(specname : String, prespecification : PreSpec) : Spec = {
    // Dispatch is by runtime class: each case gathers the parts of its pre-specification and calls
    // the matching constructor. The refinement case matches only when abs is set. For a refinement
    // spec whose abs is null, that case is skipped and the remaining cases are tried.
    prespecification match {
      case prespec : PreDataASMSpec =>
        make_dataasmspec (specname, prespec.asmname.sym,
          prespec.speclist, prespec.speccomment.str,
          prespec.presignature.csignature,
          prespec.axiomlist,
          prespec.submachinelist,
          prespec.theoremlist,
          prespec.options, prespec.statevars,
          prespec.localstatevars,
          prespec.ghoststatevars, prespec.threadid,
          prespec.dataasmtype, prespec.crashspec,
          prespec.declsWA,
          prespec,
          Some(prespec.presignature))
      case prespec : PreEnrichedSpec =>
        // Axioms are converted with an empty list of earlier theorems. Theorems get the converted
        // axioms as context, so a theorem can refer to an axiom but not the reverse.
        val axiomlist = PreTheorems.preTheoremsToTheorems(prespec.axiomlist, Nil, prespec)
        val theoremlist = PreTheorems.preTheoremsToTheorems(prespec.theoremlist,
          axiomlist, prespec)        
        // Variants are generated from the raw pre-axioms and pre-theorems together and are
        // appended after the converted theorems in the constructor call below.
        val variants = PreTheorems.generateAllLemmaVariants(prespec.axiomlist ++ prespec.theoremlist)
        val decls = prespec.decls.map (preAnydeclarationToAnydeclaration)
        // Label assertions take the spec name so their ranges are tied to this specification.
        val ilabassertions = prespec.labassertions map (x => x.toLabelRangedAssertions(specname))
        EnrGenspecConstrs.mkenrichedspec(specname, 
          prespec.speclist map (_.spec), 
          prespec.presignature.csignature, 
          prespec.cgenlist map (_.precgentocgen),
          axiomlist, 
          theoremlist ++ variants, 
          decls,
          prespec.speccomment.str,
          ilabassertions,
          Some(prespec.presignature))

       // Uses the same axiom, theorem and variant order as the enriched case. The body is first
       // built as an enriched spec with an empty name over the union of the generated data specs
       // and is then wrapped as a complex spec under the real name.
       case prespec : PreComplexSpec =>
        val axiomlist = PreTheorems.preTheoremsToTheorems(prespec.axiomlist, Nil, prespec)        
        val theoremlist = PreTheorems.preTheoremsToTheorems(prespec.theoremlist, axiomlist, prespec)        
        val variants = PreTheorems.generateAllLemmaVariants(prespec.axiomlist ++ prespec.theoremlist)
        val decls = prespec.decls.map (preAnydeclarationToAnydeclaration)
        val labassertions = prespec.toplevelLabassertions map (x => x.toLabelRangedAssertions(specname))
        val specObj = EnrGenspecConstrs.mkenrichedspec("",
          List(prespec.unionGenDataSpec),
          prespec.presignature.csignature, 
          prespec.cgenlist map (_.precgentocgen),
          axiomlist, 
          theoremlist ++ variants, 
          decls,
          prespec.speccomment.str,
          labassertions,
          Some(prespec.presignature))
        ComplexspecConstr.makecomplexspec(specname, prespec.extint, specObj)
          
      case prespec : PreGenericSpec =>
        val axiomlist = PreTheorems.preTheoremsToTheorems(prespec.axiomlist, Nil, prespec)        
        val theoremlist = PreTheorems.preTheoremsToTheorems(prespec.theoremlist, axiomlist, prespec)
        val variants = PreTheorems.generateAllLemmaVariants(prespec.axiomlist ++ prespec.theoremlist)
        // The label assertions of a generic spec are passed on as they are, without the
        // toLabelRangedAssertions step used in the enriched cases.
        val decls = prespec.decllist map (preAnydeclarationToAnydeclaration)
        EnrGenspecConstrs.makegenspec(specname,
          prespec.paramspec.spec, 
          prespec.usedspeclist map (_.spec),
          prespec.presignature.csignature, 
          prespec.cgenlist map (_.precgentocgen), 
          axiomlist, 
          theoremlist ++ variants, 
          decls,
          prespec.speccomment.str,
          prespec.labassertions,
          Some(prespec.presignature))

      case prespec : PreInstantiatedSpec =>
        makeinstantiatedspec (specname, prespec.instspec.spec, 
          prespec.paramspeclist map (_.spec), prespec.actualspeclist map (_.spec),
          prespec.premapping, prespec.speccomment.str)

      case prespec : PreActualizedSpec =>
        makeactualizedspec (specname, prespec.spec.spec, 
          prespec.speclist map (_.spec),
          new PreMorphism (prespec.presymrenlist), prespec.speccomment.str)

      case prespec : PreRenamedSpec =>
        makerenamedspec (specname, prespec.obj, new PreMorphism (prespec.list),
          prespec.speccomment.str)

      case prespec : PreGenDataspec =>
        pregendataspec2gendataspec(specname, prespec)

      case mspec : PreASMspec =>
        make_newasmspec(specname, mspec.asmprocsym, 
          mspec.speclist map (_.spec), 
          mspec.presignature.csignature, 
          mspec.inputvarlist,
          mspec.statevarlist,
          mspec.initpred,
          mspec.finalpred,
          mspec.asmrulesym,
          mspec.predecllist,
          mspec.speccomment.str,
          mspec.labassertions
        )

      case prespec : PreRuleSpec =>
        val theoremlist = PreTheorems.preTheoremsToTheorems(prespec.theoremlist, Nil, prespec)        
        GenerateRulespec.makerulespec(specname, prespec.speclist map (_.spec),
          prespec.presignature.csignature, 
          theoremlist,
          prespec.speccomment.str,
          Some(prespec.presignature))

      case prespec : PreReducedDataASMSpec =>
        // Each parsed option is converted with toDataASMReductionOption before the reduced spec is
        // built. Contracts and label assertions are passed through unchanged.
        make_reduceddataasmspec(specname, prespec.asmname,
          prespec.speclist map (_.spec),
          prespec.presignature.csignature,
          prespec.dataasmtype,
          prespec.options map (_.toDataASMReductionOption),
          prespec.contracts,
          prespec.labassertions
          )
      
      case prespec : PreDataASMRefinementSpec if prespec.abs != null =>
        // abs is a pair. It is destructured here and passed on as a pair together with the whole
        // pre-spec.
        val (abs, preabs) = prespec.abs
        val ilabassertions = prespec.labassertions map (x => x.toLabelRangedAssertions(specname))
        make_dataasmrefinementspec(specname, prespec.exportspec, prespec.importspec, prespec.usedspeclist,
                                   prespec.comment.str, prespec.presignature,
                                   prespec.procmappings, (abs, preabs), prespec.internalequivalence,
                                   prespec.recoveryrestriction,
                                   prespec.theoremlist, Some(prespec), ilabassertions)
        
      case prespec : PreDataASMReductionSpec =>
        val ilabassertions = prespec.labassertions map (x => x.toLabelRangedAssertions(specname))
        // Only the procedures of the inline calls are kept, not the call structures.
        val inlineprocs = prespec.inlinecalls.map(_.proc)
        mkdataasmreductionspec(specname, prespec.speclist map (_.spec),
                               prespec.presignature.csignature,
                               inlineprocs,
                               prespec.reductionlist,
                               prespec.options.map(_.toDataASMAtomsOption), ilabassertions)
      case prespec : PreDataASMRenamingSpec =>
        make_dataasmrenamingspec(specname, prespec.originalSpec, prespec.renaming)


      // Automata
      case prespec : PreAutomatonSpec =>
      val axiomlist = PreTheorems.preTheoremsToTheorems(prespec.axiomlist, Nil, prespec)
      // For automata both lists are converted with an empty context, so theorems do not see the
      // axioms, and no lemma variants are generated.
      val theoremlist = PreTheorems.preTheoremsToTheorems(prespec.theoremlist, Nil, prespec)

      make_automatonspec(specname, prespec.asmname,
                         prespec.speclist map (_.spec),
                         prespec.speccomment.str,
                         prespec.presignature.csignature,
                         prespec.cgenlist map (_.precgentocgen),
                         axiomlist, 
                         theoremlist,
                         prespec.options,
                         prespec.statevars,
                         prespec.localstatevars,
                         prespec.ghostvars,
                         prespec.threadid,
                         (prespec.externalLabels._1.map(_.str), prespec.externalLabels._2),
                         prespec.specialActions,
                         prespec.init,
                         prespec.decls,
                         prespec.optrely,
                         Some(prespec.presignature))

      case proofspec : PreAutomatonProofs =>
        // The proofs spec has a single combined list of pre-theorems, converted with an empty
        // context.
        val theoremlist = PreTheorems.preTheoremsToTheorems(proofspec.allPreTheorems, Nil, proofspec)
        make_automatonproofs(specname, proofspec.basespec.spec, theoremlist)

      case refinement : PreAutomatonRefinement =>
        val axiomlist = PreTheorems.preTheoremsToTheorems(refinement.axiomlist, Nil, refinement)
        val theoremlist = PreTheorems.preTheoremsToTheorems(refinement.theoremlist, Nil, refinement)
        // Unlike the automaton spec, the refinement appends lemma variants of axioms and theorems
        // to its theorem list.
        val variants = PreTheorems.generateAllLemmaVariants(refinement.axiomlist ++ refinement.theoremlist)

        make_automatonrefinement(specname,
                                 refinement.exportspec,
                                 refinement.importspec,
                                 refinement.speclist map (_.spec),
                                 refinement.speccomment.str,
                                 refinement.presignature,
                                 refinement.cgenlist map (_.precgentocgen),
                                 axiomlist,
                                 theoremlist ++ variants,
                                 refinement.abstraction,
                                 refinement.localabstractions,
                                 refinement.actionmapping)
    }
  }

  def tinfer_expr (preexpr : PreExpr) : Expr = infer_anytype (preexpr)
  /**
   * Runs inference and construction, which throw on type errors, and then returns the same
   * pre-expression instead of the typed result.
   */
  def tinfer_expr_ext (preexpr : PreExpr) : PreExpr = infer_anytype_ext (preexpr)
  /**
   * Candidates are the raw operations of the defined list followed by the sub operations. Exactly
   * one candidate must remain. With two overloaded entries for the same symbol, or with none, this
   * throws an unresolved-overloading error.
   */
  def infer_anyop (preop : PreOp) : NumOp = {
    val ops = preop.defoplist.map(_.rawop):::preop.suboplist
    if(ops.length == 1)
      ops.head
    else
      throw Parsererror (List("Unresolved overloading for operation " + preop.opsym))
  }
  /**
   * Infers the generator symbol in an empty environment. Each candidate substitution is then
   * unified against every expected sort. A function symbol is checked by its result type, a
   * constant by its whole type, and only substitutions that unify survive.
   */
  def tinfer_genfct (preop : PreExpr, tycos : List[Type]) : NumOp = {
    val pretycos = tycos map (_.typetopretype)
    val (env, substList, opprety) = inferExpr(Map(), List(Map()), preop)
    // unifies the result type of the operation with the expected type
    def tinfer_genfct_unify(subst : Map[PreSysTyOv, PreType], pretyco : PreType) : Map[PreSysTyOv, PreType] = {
      val instprety = ApplySubstitution.applySubstRecursive(opprety, subst)
      instprety match {
        case PreFuntype(_, resty) => Unification.unify(subst, resty, pretyco)
        case _ => Unification.unify(subst, instprety, pretyco)
      }
    }
    // flatMap over the expected types lets a symbol match any one of them. For example, with
    // expected types nat and list, a constructor returning list survives through the second type,
    // while one returning bool leaves the list empty.
    val substList2 = pretycos flatMap (pretyco => Primitive.mapremove(tinfer_genfct_unify(_, pretyco), substList))  
    if(substList2.isEmpty)
      throw Typeerror(List("Function symbol " + make_printable(preop) + " of generated_by-clause " +
                    (if(tycos.tail.isEmpty) " does not have expected type " + tycos.head.pp_type
                     else Prettyprint.lformat("does not have one of the expected types ~{~A~^;~}", tycos map (_.pp_type)))))
    val expr = makeExpr(env, substList2, preop)
    // Only an instantiated operation is accepted as a generator; its raw operation is returned.
    // Any other expression, such as an application, is rejected.
    expr match {
      case instop : InstOp => instop.rawop
      case _ => throw Typeerror(List("Ilegal expression" + make_printable (preop) + " in generated by clause"))
    }
  }
  def tinfer_genfcts (preops : List[PreExpr], tycos : List[Type]) : List[NumOp] =
    preops map (tinfer_genfct (_, tycos))
  
  def tinfer_expr_argtypes_restype (preexpr : PreExpr, argPreTypes : List[PreType], resPreType : PreType) : Expr = {
    // The expected type is a function from the argument types to the domain form of the result
    // type. The expression is checked against that type as a whole.
    val resType = pretypetotype (resPreType)
    val argTypes = argPreTypes map pretypetotype
    tinfer_giventype (preexpr, Type.mkfuntype (argTypes, resType.todomaintype))
  }
  def tinfer_expr_argtypes (preexpr : PreExpr, argPreTypes : List[PreType]) : Expr = {
    val argTypes = argPreTypes map pretypetotype
    // Same as above, but the result is fixed to bool, so the expression is checked as a predicate
    // over the given argument types.
    tinfer_giventype (preexpr, Type.mkfuntype (argTypes, GlobalSig.bool_type))
  }
  def tinfer_patexpr (preexpr : PreExpr) : PatExpr = infer_anypattype (preexpr)
  def tinfer_patexpr_ext (expr : PreExpr) : PreExpr = infer_anypattype_ext (expr)
  def tinfer_prog (preprog : PreProg) : Prog = {
    val (env, substList, _) = inferProg(preprog)    
    makeProg(env, substList, preprog)
  }
  def tinfer_pexpr (prepexpr : PrePExpr) : PExpr = {
    val (env, substList, _) = inferPExpr(prepexpr)
    makePExpr(env, substList, prepexpr)
  }
  def tinfer_annotation (preannotation : PreAnnotated) : Annotated = {
    val (env, substList, _) = inferProg (preannotation)
    // An annotation is a program, so it goes through program inference. The built program is cast
    // back to Annotated.
    makeProg (env, substList, preannotation).asInstanceOf[Annotated]
  }
  
  def tinfer_procdecl(optproc : Option[Proc], procsym : SymbolAndLocation, preprog : PrePExpr, prefpl : PreFpl,
                      stateenv : Map[Symbol, PreType], stateSubstlist : List[Map[PreSysTyOv, PreType]],
                      precalls : Map[Symbol, Either[PreType, ProcType]]) : (PExpr, Fpl, PreType) = {
    // Formal parameters are handled in the fixed order value, reference, output. That order must
    // match the declared parameter types of the procedure.
    val allparams = prefpl.fvalueparams:::prefpl.fvarparams:::prefpl.foutparams
    val (env01, substList01) = optproc match {
      case Some(proc) =>
        val alltypes = proc.proctype.mvalueparams:::proc.proctype.mvarparams:::proc.proctype.moutparams
        val paramsandtypes = allparams zip alltypes
        // Each formal is checked against the declared type at the same position, threading
        // environment and substitutions through the fold. zip stops at the shorter list, so
        // surplus formals or types are not typed here.
        paramsandtypes.foldLeft[(Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]])]((stateenv, stateSubstlist)){
          (tup, pt) => inferExprOfType(tup._1, tup._2, pt._1, pt._2)}
      case None =>
        val (env, substlist, _) = inferExprs(stateenv, stateSubstlist, allparams) 
        (env, substlist)
    }
    // Without a declared procedure the body type is inferred. With one, the body is checked
    // against the declared result type, and that type becomes the type of the declaration.
    val (env1, substList1, ty) = if(optproc.isEmpty) inferPExpr(env01, substList01, preprog, precalls) else {
      val procresty = optproc.get.proctype.resulttype.typetopretype
      val (env, su) = inferPExprOfType(env01, substList01, preprog, precalls, procresty)
      (env, su, procresty)    
    }
    val finalSubstlist =
      if(!env01.contains(Parse.return_sym)) substList1
      else {
        // If the program contains returns, their type from env01 must unify with the type of the program.
        val retty = env01(Parse.return_sym)
        val newSubstlist = Primitive.mapremove((subst : Map[PreSysTyOv, PreType]) => Unification.unify(subst, retty, ty), substList1)
        if(newSubstlist.nonEmpty) newSubstlist else {
          // For the error message, the body type and the return type are instantiated under every
          // remaining substitution and duplicates are removed. Plural wording is used only when
          // more than one distinct type results.
          val giventypes = (substList1 map (ApplySubstitution.applySubstRecursive(ty, _))).distinct
          val shouldtypes = (substList1 map (ApplySubstitution.applySubstRecursive(retty, _))).distinct
          throw Parsererror(List(Prettyprint.lformat(
            "Type Error: procdecl for ~A should have ~A,~% but contains returns of type~A",
            procsym.sym.name,
            (if(shouldtypes.tail.nonEmpty) Prettyprint.lformat("a type in~% { ~{~A~^; ~} }", shouldtypes) else Prettyprint.lformat("type ~A", shouldtypes.head)),
            (if(giventypes.tail.nonEmpty) Prettyprint.lformat("s~%{ ~{~A~^; ~} }", giventypes) else (" " + giventypes.head)))), procsym.loc)
        }
      }
    // The formals are built from the final substitutions, after the body and returns are typed, so
    // their types include everything learned from the body. Each formal must come out as a
    // variable.
    val values = prefpl.fvalueparams map {x => makeExpr(env1, finalSubstlist, x).asInstanceOf[Xov]}
    val vars = prefpl.fvarparams map {x => makeExpr(env1, finalSubstlist, x).asInstanceOf[Xov]}
    val outs = prefpl.foutparams map {x => makeExpr(env1, finalSubstlist, x).asInstanceOf[Xov]}
    (makePExpr(env1, finalSubstlist, preprog), new Fpl(values, vars, outs), ty)
  }
  def tinfer_procdecl_contract(preprog : PrePExpr, prefpl : PreFpl, stateenv : Map[Symbol, PreType],
                               stateSubstlist : List[Map[PreSysTyOv, PreType]],
                               precalls : Map[Symbol, Either[PreType, ProcType]],
                               precontract : Option[PreContract]) : (PExpr, Fpl, Option[Contract0]) = {
    // Order matters: the body first, then all formals, then the contract parts pre, guarantee,
    // deadlock freedom, atomic guards, post and exceptions. Each step continues the previous
    // environment, so a variable shared by the body and a condition gets one type.
    val (env01, substList01, _) = inferPExpr(stateenv, stateSubstlist, preprog, precalls)
    val (env11, substList11, _) = inferExprs(env01, substList01, prefpl.fvalueparams:::prefpl.fvarparams:::prefpl.foutparams)
    val (env, substList, contract) = precontract.map { c =>
      val (env2, substList2) = inferFormula(env11, substList11, c.pre)
      val (env3, substList3) = inferFormula(env2, substList2, c.guar)
      val (env4, substList4) = inferFormula(env3, substList3, c.deadlockfreedom)
      val (env5, substList5) = inferFormulas(env4, substList4, c.atomicguards)
      val (env6, substList6) = inferFormula(env5, substList5, c.post)
      // Everything is built only after the last inference step, from env7 and substList7, so every
      // part sees the fully resolved types. Without a contract the result is None and the state
      // after the formals is used.
      val (env7, substList7) = inferExceptionSpecification(env6, substList6, c.exceptions)
      (env7, substList7, 
        Some(new Contract0(makeExpr(env7, substList7, c.pre),
                  makeExpr(env7, substList7, c.guar),
                  makeExprs(env7, substList7, c.atomicguards),
                  makeExpr(env7, substList7, c.post),
                  makeExceptionSpecification(env7, substList7, c.exceptions).map(_.asInstanceOf[OpExceptionSpecification]))))
    }.getOrElse((env11, substList11, None))
    val values = prefpl.fvalueparams map {x => makeExpr(env, substList, x).asInstanceOf[Xov]}
    val vars = prefpl.fvarparams map {x => makeExpr(env, substList, x).asInstanceOf[Xov]}
    val outs = prefpl.foutparams map {x => makeExpr(env, substList, x).asInstanceOf[Xov]}
    (makePExpr(env, substList, preprog), new Fpl(values, vars, outs), contract)
  }

  def tinfer_patprog (prepatexpr : PrePExpr) : PatProg = {
    // Rejects pre-program expressions that are not programs, such as plain expressions, naming
    // their class in the error before the cast below.
    if(!prepatexpr.preprogp)
      throw Parsererror (prepatexpr.simpleClassName + " is not a program pattern")
    val prepatprog = prepatexpr.asInstanceOf[PreProg]
    val (env, substList, _) = inferProg (prepatprog)
    makePatProg (env, substList, prepatprog)
  }

  def infer_prog(prog : PreProg) : Prog =
  {
      // Same steps as tinfer_prog: program inference, then construction from its environment and
      // substitutions.
      val (env, substList, _) = inferProg(prog)
      makeProg(env, substList, prog)
  }

  def mkPreSubstlist (suvarlist : List[SymbolAndLocation], sutermlist : List[PreExpr]) : PreSubstlist = {
    // Lengths must match pairwise. The error points at the first variable, or, when there are no
    // variables, at the first term; that term exists because the lengths differ.
    if (suvarlist.length != sutermlist.length)
      throw Parsererror (Prettyprint.xformat("Termlist of substitution of variables ~{~A~^, ~} have different lengths", suvarlist.map(_.sym)),
                         if(suvarlist.nonEmpty) suvarlist.head.loc else sutermlist.head.locations.head)
    // Variables are created untyped; their types come from inference over the terms later.
    new PreSubstlist(suvarlist map {symloc => new PrePolyXov(symloc.sym, symloc.loc, None)}, sutermlist)
  }

  def mkPatSubstlist (suvarlist : List[SymbolAndLocation], sutermlist : List[PatExpr]) : PatSubstlist = {
    if (suvarlist.length != sutermlist.length)
      throw Parsererror (Prettyprint.xformat("Termlist of substitution of variables ~{~A~^, ~} have different lengths",
        (suvarlist map (_.sym))), if(suvarlist.nonEmpty) Some(suvarlist.head.loc) else None)
    // Each variable takes the type of the term at the same position and is flexible when its name
    // starts with an uppercase letter. For example, X paired with a nat term gives a flexible
    // variable X of type nat.
    val sulist = Primitive.Map2 ((symloc : SymbolAndLocation, t : PatExpr) => {
      val sym = symloc.sym
      OpXovConstrs.mkcachedxov (sym, t.typ, sym.name(0).isUpper)}, suvarlist, sutermlist)
    new PatSubstlist (sulist, sutermlist)
  }

  def mkPrePatSubstlist (suvarlist : List[SymbolAndLocation], sutermlist : List[PreExpr]) : PrePatSubstlist = {
    // Expects every term to have its built result in resexpr already, as a pattern expression. The
    // pattern list is stored on the pre-structure, which is returned.
    val patsuli = mkPatSubstlist(suvarlist, sutermlist.map(_.resexpr.asInstanceOf[PatExpr]))
    val prepatsuli = new PrePatSubstlist(suvarlist, sutermlist)
    prepatsuli.respatsubstlist = patsuli
    prepatsuli
  }

  /**
   * Casts a label of an interleaving to an expression after checking that it is one. Programs are
   * rejected with an error showing the label.
   */
  def isExpr(pe: PrePExpr) : PreExpr = {
    if (!pe.preexprp)
      throw Parsererror("Label " + make_printable(pe) + " of interleaving is not an expression")
    pe.asInstanceOf[PreExpr]
  }

  /**
   * The make_printable overloads build pattern structures without type inference, for use in
   * messages. Program parts are the exception: they go through infer_patprog.
   */
  def make_printable (prevl : PreVl) : PatVl = {
    prevl match {
      case vl1 : PreVl1 => new PatVl1(vl1.patvarlist1 map make_printable)
      case vl3 : PreVl3 => new PatVl3(vl3.patvarlist1 map make_printable, vl3.vlmv.vlmv, vl3.patvarlist2 map make_printable)
      case mv : PreVlmv => mv.vlmv
    }
  }
  def make_printable (prepexpr : PrePExpr) : PatPExpr = {
    prepexpr match {
      case f : PreExpr => make_printable (f)
      case p : PreProg => infer_patprog (p)
      case ap : PrePAp => new PatPAp (make_printable (ap.pfct), ap.ptermlist map make_printable)
      }
  }
  def make_printable (preexpr : PreExpr) : PatExpr = {
    preexpr match {
      // A typed variable is used as it is. An untyped one gets the generic type variable a, with
      // flexibility again taken from an uppercase first letter.
      case pxov : PreAnyXov => pxov match {
        case prexov : PreXov => prexov.xov
        case polyxov : PrePolyXov =>
          val sym = polyxov.polyxovsym
          new Xov (sym, GlobalSig.typevara, sym.name(0).isUpper)
      }
      case polytermmv : PrePolyTermmv =>
        val sym = polytermmv.polytermmvsym
        new Termmv(sym, GlobalSig.typevara, sym.name(0).isUpper, false)
      case numint : PreNumint => ExprConstrs.mknumint (numint.numint, GlobalSig.int_type).toInstOp
      case numstring : PreNumstring => ExprConstrs.mknumstring (numstring.numstring, GlobalSig.int_type).toInstOp
      case preop : PreOp =>
        val opsym = preop.opsym
        val ops = preop.suboplist:::(preop.defoplist map (_.rawop))
        val op = if(ops.nonEmpty) {
            if (opsym == GlobalSig.tupconstrsym)
              new InstOp(new Op(Symbol("<Tuple>"), ops.head.typ, 0, None), ops.head.typ)
            else if (opsym == GlobalSig.modfunsym)
              new InstOp(new Op(Symbol("<ModifyFun>"), ops.head.typ, 0, None), ops.head.typ)
            else ops.head.asInstanceOf[Op].toInstOp
          }
          else
            new Op (opsym, GlobalSig.bool_type, 5, None).toInstOp
        op
      case tupsel : PreTupSel =>
        // Selector ._n is shown as an operation from type a to b with priority 1. Update ._n:= is
        // shown from a and b to a with priority -12, the same priorities mk_tuplesel and
        // mk_tupleupd use.
        val name = "._"+tupsel.argno.toString
        val ty = Type.mkfuntype(List(GlobalSig.typevara), GlobalSig.typevarb)
        new InstOp(new Op(Symbol(name), ty, 1, None), ty)
      case tupupd : PreTupUpd =>
        val name = "._"+tupupd.argno.toString + ":="
        val ty = Type.mkfuntype(List(GlobalSig.typevara, GlobalSig.typevarb), GlobalSig.typevara)
        new InstOp(new Op(Symbol(name), ty, -12, None), ty)
      case star : PreStar => new PatStar (make_printable (star.fma))
      case alw : PreAlw => new PatAlw (make_printable (alw.fma))
      case ev : PreEv => new PatEv (make_printable (ev.fma))
      case snx : PreSnx => new PatSnx (make_printable (snx.fma))
      case wnx : PreWnx => new PatWnx (make_printable (wnx.fma))
      case pall : PrePall => new PatPall (make_printable (pall.fma))
      case pex : PrePex => new PatPex (make_printable (pex.fma))
      case lambda : PreLambda => val fmapat = make_printable (lambda.fma)
                                 val vlpat = make_printable (lambda.vl)
                                 new PatLambda (vlpat, fmapat)
      case all : PreAll => val fmapat = make_printable (all.fma)
                           val vlpat = make_printable (all.vl)
                           new PatAll (vlpat, fmapat)
      case ex : PreEx => val fmapat = make_printable (ex.fma)
                         val vlpat = make_printable (ex.vl)
                         new PatEx (vlpat, fmapat)
      case prime : PrePrime => new PatPrime (make_printable (prime.fma))
      case dprime : PreDprime => new PatDprime (make_printable (dprime.fma))
      // An old-state variable is shown as its inner variable.
      case oldxov : PreOldXov => make_printable (oldxov.fma).asInstanceOf[Xov]
      case unless : PreUnless => new PatUnless (make_printable (unless.fma1), make_printable (unless.fma2))
      case until : PreUntil => new PatUntil (make_printable (until.fma1), make_printable (until.fma2))
      case sustains : PreSustains => new PatSustains (make_printable (sustains.fma1), make_printable (sustains.fma2))
      case tlprefix : PreTlprefix => new PatTlprefix (make_printable (tlprefix.fma1), make_printable (tlprefix.fma2))
      case emv : PreExprMetaVariable => emv.patexpr_constr
      case sdia : PreSdia =>
        val p = infer_patprog (sdia.prog.asInstanceOf[PreProg])
        val e = make_printable (sdia.fma)
        // An exception list is either an explicit list of specifications or a list metavariable
        // used directly. The same choice is made for diamond, box and the rely-guarantee forms
        // below.
        val el : PatEsl = sdia.exceptions match {
          case esl1 : PreEsl1 => new PatEsl1(make_printable_exceptions(esl1.excspecs))
          case eslmv : PreEslmv => eslmv.eslmv
        }
        new PatSdiae (p, e, el)
      case dia : PreDia =>
        val p = infer_patprog (dia.prog.asInstanceOf[PreProg])
        val e = make_printable (dia.fma)
        val el : PatEsl = dia.exceptions match {
          case esl1 : PreEsl1 => new PatEsl1(make_printable_exceptions(esl1.excspecs))
          case eslmv : PreEslmv => eslmv.eslmv
        }
        new PatDiae (p, e, el)
      case box : PreBox =>
        val p = infer_patprog (box.prog.asInstanceOf[PreProg])
        val e = make_printable (box.fma)
        val el : PatEsl = box.exceptions match {
          case esl1 : PreEsl1 => new PatEsl1(make_printable_exceptions(esl1.excspecs))
          case eslmv : PreEslmv => eslmv.eslmv
        }
        new PatBoxe (p, e, el) 
      case rgbox : PreRgbox =>
        // Rely-guarantee box: the variable list is type-inferred while the rely, guarantee,
        // invariant and formula are only made printable. The program is inferred as a pattern
        // program.
        val vl = infer_patvl (rgbox.vl)
        val r = make_printable (rgbox.rely)
        val g = make_printable (rgbox.guar)
        val i = make_printable (rgbox.inv)
        val p = infer_patprog (rgbox.prog.asInstanceOf[PreProg])
        val phi = make_printable (rgbox.fma)
        val el : PatEsl = rgbox.exceptions match {
          case esl1 : PreEsl1 => new PatEsl1(make_printable_exceptions(esl1.excspecs))
          case eslmv : PreEslmv => eslmv.eslmv
        }
        new PatRgbox0 (vl, r, g, i, p, phi, el)
      case rgdia : PreRgdia =>
        val vl = infer_patvl (rgdia.vl)
        val r = make_printable (rgdia.rely)
        val g = make_printable (rgdia.guar)
        val i = make_printable (rgdia.inv)
        val prunpat = make_printable (rgdia.run)
        val p = infer_patprog (rgdia.prog.asInstanceOf[PreProg])
        val phi = make_printable (rgdia.fma)
        val el : PatEsl = rgdia.exceptions match {
          case esl1 : PreEsl1 => new PatEsl1(make_printable_exceptions(esl1.excspecs))
          case eslmv : PreEslmv => eslmv.eslmv
        }
        new PatRgdia0 (vl, r, g, i, prunpat, p, phi, el)
      case ap : PreAp =>
        val fct = make_printable (ap.fct)
        new PatAp (fct, (ap.termlist map make_printable))
      case numexpr : PreNumexpr => new PatNumexpr (make_printable(numexpr.patnumexpr))
      case varprogexpr : PreVarprogexpr =>
        val vl = infer_patvl (varprogexpr.vl)
        val p = infer_patprog (varprogexpr.prog.asInstanceOf[PreProg])
        new PatVarprogexpr (vl, p)
      case lastexc : PreLastExc => 
        lastexc.optpreop match {
          case Some(preop : PreOp) =>
            // An exception operation is made printable and unwrapped to its raw Op, so it can be
            // stored in a PatOp1. A metavariable is stored directly.
            val resop = make_printable(preop).asInstanceOf[InstOp].rawop.asInstanceOf[Op]
            new PatLastExc(Some(new PatOp1(resop)))
          case Some(preop : PreOpmv) =>
            new PatLastExc(Some(preop.opmv))
          case None => new PatLastExc(None)
        }
      case npe : NullaryPreExpr => npe.patexpr_constr
    }
  }
  /**
   * Each specification keeps its expression. Operation specifications additionally carry either
   * the unwrapped raw operation or the operation metavariable; default specifications carry only
   * the expression.
   */
  def make_printable_exceptions(exceptions : List[PreExceptionSpecification]) : List[PatExceptionSpecification] = 
    {
        exceptions map {
            case opspec : PreOpExceptionSpecification
            => val resex = make_printable(opspec._expr)
                opspec.oporopmv match {
                    case preop : PreOp =>
                      val resop = make_printable(preop).asInstanceOf[InstOp].rawop.asInstanceOf[Op]
                      new PatOpExceptionSpecification(new PatOp1(resop), resex)
                    case exopmv : PreOpmv => new PatOpExceptionSpecification(exopmv.opmv, resex)
                }
            case defaultspec : PreDefaultExceptionSpecification
            => val resex = make_printable(defaultspec._expr)
            new PatDefaultExceptionSpecification(resex)
        }
    }

  def infer_patprog (patprog : PreProg) : PatProg = {
    val (env, substList, _) = inferProg (patprog) 
    makePatProg (env, substList, patprog) 
  }

  /**
   * Each variable is inferred on its own, with no shared environment. In the three-part form, the
   * lists before and after the list metavariable are kept in place around it.
   */
  def infer_patvl (vl : PreVl) : PatVl = 
    vl match {
      case vl1 : PreVl1 => PatConstrs.mkpatvl1(vl1.patvarlist1 map infer_anypattype)
      case vl3 : PreVl3 =>
        PatConstrs.mkpatvl3(vl3.patvarlist1 map infer_anypattype, vl3.vlmv.vlmv, vl3.patvarlist2 map infer_anypattype)
      case mv : PreVlmv => mv.vlmv
    }

  def infer_formula (preexpr : PreExpr) : Expr = infer_type(preexpr, GlobalSig.bool_type)

  /**
   * The expression is typed freely and must come out as a variable; anything else is reported at
   * the pre-expression's location.
   */
  def infer_xov (preexpr : PreExpr) : Xov = infer_anytype (preexpr) match {
    case xov : Xov => xov
    case _ => throw Parsererror ("expected variable", preexpr.location)
  }

  def infer_type(preexpr : PreExpr, typ : Type) : Expr = {
    val (env, substList) = inferExprOfType (preexpr, typ)    
    makeExpr (env, substList, preexpr)
  }

  def infer_anytype (preexpr : PreExpr) : Expr = {
    // Typing without an expected type: the candidate substitutions come purely from the expression
    // itself.
    val (env, substList2, _) = inferExpr (preexpr) 
    makeExpr (env, substList2, preexpr)
  }
  def infer_anytype_ext (preexpr : PreExpr) : PreExpr = {
    val (env, substList2, _) = inferExpr (preexpr) 
    makeExpr (env, substList2, preexpr)
    preexpr
  }

  def infer_anypattype(preexpr : PreExpr) : PatExpr = {
    val (env, substList2, _) = inferExpr (preexpr) 
    makePatExpr (env, substList2, preexpr)
  }
  def infer_anypattype_ext(preexpr : PreExpr) : PreExpr = {
    val (env, substList2, _) = inferExpr (preexpr) 
    // Like infer_anytype_ext: the pattern result is built and dropped, and the input is returned.
    makePatExpr (env, substList2, preexpr)
    preexpr
  }

  /**
   * There are three modes. With no expected types, all expressions are inferred jointly. With
   * expected types, the counts must agree: expecting 2 and parsing 3 throws. With an initial type
   * substitution, it is translated into fresh system type variables before inference.
   */
  def tinfertoplist (preexprs : List[PreExpr]) : List[Expr] = {
    if(expr_types == null) {
      val (env, subst, _) = inferExprs(preexprs)
      makeExprs(env, subst, preexprs)
    } else {
      if(expr_types.length != preexprs.length)
        throw Parsererror(List("Expected " + expr_types.length + " expressions, parsed " + preexprs.length))
      if(inittysubst.isEmpty) {
        val (env, oksubsts) = inferExprsExp(preexprs, expr_types)
        makeExprs(env, oksubsts, preexprs)
      } else {
        import Primitive._
        // Collects the type variables of the initial substitution's keys and of every expected
        // type. Each one gets a fresh system type variable, so expected types and the initial
        // substitution share one naming and constrain the same variables.
        val tyovs = detunion_eq(inittysubst.get.keySet.toList, detunionmap_eq((x : Type) => x.typevars, expr_types))
        val systyovs = tyovs map {tyov => PreSysTyOv.generateNextPreSysTyOv}
        val tyovmap : Map[TyOv, PreSysTyOv] = (tyovs zip systyovs).toMap
        val expr_pretypes = expr_types map (_.typetopresystype(tyovmap))
        val initpretysubst = inittysubst.get map {x => (tyovmap(x._1), x._2.typetopretype)}
        val (env, oksubsts) = inferExprsExp(Map(), List(initpretysubst), preexprs, expr_pretypes)
        makeExprs(env, oksubsts, preexprs)
      }
    }       
  }
  
  def tinfer_giventype (preexpr : PreExpr, ty : Type) : Expr = {
    val (env, substList) = inferExprOfType (preexpr, ty)
    makeExpr (env, substList, preexpr)
  } 

  def tinferbool (preexpr : PreExpr) : Expr = {
    val (env, substList) = inferExprOfType (preexpr, GlobalSig.bool_type)
    makeExpr (env, substList, preexpr)
  }

  def tinferAssertion (preassertion : PreAssertion) : PreAssertion = {
    // Starts from the parser's initial environment and substitution instead of empty ones. The
    // typed assertion is stored on the pre-assertion, which is returned.
    val (env, substList) = inferAssertion(initial_environment, List(initial_substitution), preassertion)
    val assertion = makeAssertion(env, substList, preassertion)
    preassertion.resassertion = assertion
    preassertion
  }

  def tinfersequent (ant : List[PreExpr], suc : List[PreExpr]) : PreSeq = {
    val exprs = ant:::suc

    // All formulas of both sides are checked as bool in one fold, so a variable on the left and
    // the right gets a single type.
    val (env1, substList1) = exprs.foldLeft((initial_environment, List(initial_substitution))){
      (tup, preexpr) => inferExprOfType(tup._1, tup._2, preexpr, GlobalSig.bool_type)}

    val iant = ant map (x => makeExpr(env1, substList1, x))
    val isuc = suc map (x => makeExpr(env1, substList1, x))
    
    val preseq = new PreSeq (new PreFl1(ant), new PreFl1(suc))
    preseq.resseq = new kiv.proof.Seq (iant, isuc)
    // The fresh type-variable counter is reset only after the sequent is fully built. The next
    // sequent then starts numbering from the beginning.
    PreSysTyOv.resetPreSysTyOvGenerator
    preseq

  }
  def tinferpatsequentext (antfl : PreFl, sucfl : PreFl) : PreSeq = {
    val patseq = tinferpatsequent (antfl, sucfl) 
    val preseq = new PreSeq (antfl, sucfl)
    preseq.resseq = patseq
    preseq   
  }
  def tinferpatsequent (antfl : PreFl, sucfl : PreFl) : PatSeq = {
    // A formula-list metavariable contributes no formulas. The three-part form joins its two lists
    // for inference and is split again below.
    val suc = sucfl match {
      case fl1 : PreFl1 => fl1.patfmalist1
      case fl3 : PreFl3 => fl3.patfmalist1:::fl3.patfmalist2
      case _ : PreFlmv => Nil}
    val ant = antfl match {
      case fl1 : PreFl1 => fl1.patfmalist1
      case fl3 : PreFl3 => fl3.patfmalist1:::fl3.patfmalist2
      case _ : PreFlmv => Nil}
        
    val exprs = ant:::suc

    // Starts from an empty environment and substitution, not the parser's initial ones as
    // tinfersequent does.
    val (env1, substList1) = exprs.foldLeft[(Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]])]((Map(), List(Map()))){
      (tup, preexpr) => inferExprOfType(tup._1, tup._2, preexpr, GlobalSig.bool_type)}

    val iant = ant map (x => makePatExpr(env1, substList1, x))
    val isuc = suc map (x => makePatExpr(env1, substList1, x))
    val iflant = antfl match {
      case _ : PreFl1 => new PatFl1(iant)
      case fl3 : PreFl3 =>
        val len = fl3.patfmalist1.length
        // The typed list is cut by the length of the first part. For example, 2 formulas before
        // the metavariable and 1 after gives take 2, the metavariable, then the remaining 1.
        new PatFl3(iant take len, fl3.flmv.flmv, iant drop len)
      case mv : PreFlmv => mv.flmv
    }
    val iflsuc = sucfl match {
      case _ : PreFl1 => new PatFl1(isuc)
      case fl3 : PreFl3 =>
        val len = fl3.patfmalist1.length
        new PatFl3(isuc take len, fl3.flmv.flmv, isuc drop len)
      case mv : PreFlmv => mv.flmv
    }
    
    val patseq = new PatSeq(iflant, iflsuc)
    PreSysTyOv.resetPreSysTyOvGenerator
    patseq
  }
  
  /**
   * Wanted and forbidden formulas of both sides are typed in one fold, so a variable used in a
   * forbidden formula must agree in type with its use in the wanted ones.
   */
  def tinferpolypattern (ant : List[PreExpr], suc : List[PreExpr], forbant : List[PreExpr], forbsuc : List[PreExpr]) : (List[PatExpr], List[PatExpr], List[PatExpr], List[PatExpr]) = {
    val exprs = ant:::suc:::forbant:::forbsuc

    val (env1, substList1) = exprs.foldLeft[(Map[Symbol, PreType], List[Map[PreSysTyOv, PreType]])]((Map(), List(Map()))){
      (tup, preexpr) => inferExprOfType(tup._1, tup._2, preexpr, GlobalSig.bool_type)}

    val iant = ant map (x => makePatExpr(env1, substList1, x))
    val isuc = suc map (x => makePatExpr(env1, substList1, x))
    val iforbant = forbant map (x => makePatExpr(env1, substList1, x))
    val iforbsuc = forbsuc map (x => makePatExpr(env1, substList1, x))
    PreSysTyOv.resetPreSysTyOvGenerator
    (iant, isuc, iforbant, iforbsuc)
  }

  // Splits an updated location into its variable and the update of the variable with finexpr:
  // selections and outfix applications are turned into the corresponding update operations.
  def xshift_var_term(variable: PExpr, finexpr: PExpr): (Xov, PExpr) = {
    // For a plain variable the update is finexpr itself. Otherwise the location must be an
    // application, or the match fails.
    if(variable.xovp) return (variable.asInstanceOf[Xov], finexpr)
    if(!variable.app) throw Basicfuns.fail
    val selfct = variable.pfct

    // When the applied function is not an operation, for example a function variable f in f(a) :=
    // e, this becomes the update f := modfun(f, a, e), with recursion on f.
    if(!selfct.opp) {
      val op = GlobalSig.mkmodfun_op (selfct.typ)
      return xshift_var_term (selfct, ExprConstrs.mkpap(op, selfct :: (variable.termlist:::List(finexpr))))
    }

    selfct match {
      case InstOp(selop, Funtype(seliargtys, seliresty)) =>
        val selopsym = selop.opsym
        val Funtype(selargtys1, selresty1) = selop.typ
        // updtype is built from the declared operation type and iupdtype from the instance type:
        // the argument types plus the old result type, returning the first argument's type.
        val updtype = Type.mkfuntype(selargtys1:::List(selresty1), selargtys1.head)
        val iupdtype = Type.mkfuntype(seliargtys:::List(seliresty), seliargtys.head)
        if (Outfixsym.outfixsymp(selopsym)) {
          val funvar_args = variable.termlist
          val funvar = funvar_args.head
          val updop = makeparsedop(selopsym, updtype)
          // Outfix case: the update operation has the same symbol and takes all arguments plus the
          // new value, and recursion continues on the first argument.
          xshift_var_term(funvar,
            ExprConstrs.mkpap(new InstOp(updop, iupdtype), funvar_args:::List(finexpr)))
        } else {
          // a selection has priority 1 and a name starting with a dot
          if(selop.prioint != 1) throw Basicfuns.fail
          val selname = selop.opsym.name
          if(StringFct.substring(selname, 1, 1) != ".") throw Basicfuns.fail
          val updname = selname + ":="
          val updop = makeparsedop(Symbol(updname), updtype)
          val selfromarg = variable.termlist.head
          // Trace for x.f.g := 5: the first step gives (x.f, .g:=(x.f, 5)), the next gives (x,
          // .f:=(x, .g:=(x.f, 5))), and the result is variable x with that term.
          xshift_var_term(selfromarg,
            ExprConstrs.mkpap(new InstOp(updop, iupdtype), List(selfromarg, finexpr)))
        }
    }
  }

  def mkparsedpatapl (avalueparams : List[PatPExpr], avarparams : List[PatExpr], aoutparams : List[PatExpr]) : PatApl = {
    // Value and reference arguments must be term patterns. Reference and output arguments together
    // must not contain duplicates.
    if (!(avalueparams forall ( _.pattermp)) || !(avarparams forall (_.pattermp)))
      throw Typeerror (List ("dynamic type error in mkpatapl"))
    val modparams = avarparams:::aoutparams
    if (Primitive.has_duplicates (modparams))      
      throw Typeerror (List (Prettyprint.lformat("no duplicates are allowed in actual reference/output parameters ~A", 
                                                 avarparams::aoutparams),
                             "dynamic type error in mkapl"))
    new PatApl (avalueparams, avarparams, aoutparams)
  }
  
  def mkparsedapl (avalueparams : List[PExpr], avarparams : List[Expr], aoutparams : List[Expr]) : Apl = {
    val modparams = avarparams:::aoutparams
    // For example, a call naming the same variable as both a reference and an output argument is
    // rejected, because both would be written.
    if (Primitive.has_duplicates (modparams))      
      throw Typeerror (List (Prettyprint.lformat("no duplicates are allowed in actual reference/output parameters ~A", 
                                                 avarparams:::aoutparams),
                             "dynamic type error in mkapl"))
    new Apl (avalueparams, avarparams, aoutparams)
  }

  // Returns the top-level function variable of an updated location.
  def xtop_fctvar(variable: Expr): Xov = {
    // Walks the same path as xshift_var_term, through function variables, outfix operations and
    // dot selectors, but builds no update. For x.f.g the result is x.
    if(variable.xovp) return variable.asInstanceOf[Xov]        
    if(!variable.app) throw Basicfuns.fail
    val selfct = variable.fct

    if(!selfct.opp) 
      return xtop_fctvar (selfct)

    selfct match {
      case InstOp(selop, _) =>
        val selopsym = selop.opsym
        val Funtype(selargtys1, selresty1) = selop.typ
        val updtype = Type.mkfuntype(selargtys1:::List(selresty1), selargtys1.head)
        if (Outfixsym.outfixsymp(variable.fct.opsym)) {
          makeparsedop(selopsym, updtype)
          val funvar_args = variable.termlist
          val funvar = funvar_args.head
          xtop_fctvar (funvar)
        } else {
          if(selop.prioint != 1) throw Basicfuns.fail
          val selname = selopsym.name
          if(StringFct.substring(selname, 1, 1) != ".") throw Basicfuns.fail
          val updname = selname + ":="
          makeparsedop(Symbol(updname), updtype)
          val selfromarg = variable.termlist.head
          xtop_fctvar (selfromarg)
        }
    }
  }

  def xtop_fctpatvar(variable: PatExpr): PatExpr = {
    // Pattern version: a variable metavariable also ends the walk and is returned as it is.
    if(variable.xovp || variable.xmvp) return variable       
    if(!variable.patapp) throw Basicfuns.fail
    val selfct = variable.patfct
    if(!selfct.opp)
      return xtop_fctpatvar (variable.patfct)

    variable.patfct match {
      case InstOp(selop, _) =>
        val selopsym = selop.opsym
        val Funtype(selargtys1, selresty1) = selop.typ
        val updtype = Type.mkfuntype(selargtys1:::List(selresty1), selargtys1.head)
        if (Outfixsym.outfixsymp(selopsym)) {
          val funvar_args = variable.pattermlist
          val funvar = funvar_args.head
          makeparsedop(selopsym, updtype)
          xtop_fctpatvar (funvar)
        } else {
          if(selop.prioint != 1) throw Basicfuns.fail
          val selname = selopsym.name
          if(StringFct.substring(selname, 1, 1) != ".") throw Basicfuns.fail
          val updname = selname + ":="
          makeparsedop(Symbol(updname), updtype)
          val selfromarg = variable.pattermlist.head
          xtop_fctpatvar (selfromarg)
        }
    }
  }

  // Pattern version of xshift_var_term.
  def xshift_patvar_term(variable: PatExpr, finexpr: PatExpr): (PatExpr, PatExpr) = {
    if(variable.xovp || variable.xmvp) return (variable, finexpr)
    if(!variable.patapp) throw Basicfuns.fail
    val selfct = variable.patfct
    if(!selfct.opp) {
      // The modification term is built directly as a PatAp here, not through ExprConstrs.
      val op = GlobalSig.mkmodfun_op (variable.patfct.typ)
      return xshift_patvar_term (variable.patfct, new PatAp (op, variable.patfct :: (variable.pattermlist:::List(finexpr))))
    }

    variable.patfct match {
      case InstOp(selop, Funtype(seliargtys, seliresty)) =>
        val selopsym = selop.opsym
        val Funtype(selargtys1, selresty1) = selop.typ
        val updtype = Type.mkfuntype(selargtys1:::List(selresty1), selargtys1.head)
        val iupdtype = Type.mkfuntype(seliargtys:::List(seliresty), seliargtys.head)
        if (Outfixsym.outfixsymp(selopsym)) {
          val funvar_args = variable.pattermlist
          val funvar = funvar_args.head
          val updop = makeparsedop(selopsym, updtype)
          xshift_patvar_term(funvar, new PatAp (new InstOp(updop, iupdtype), funvar_args:::List(finexpr)))
        } else {
          if(selop.prioint != 1) throw Basicfuns.fail
          val selname = selop.opsym.name
          if(StringFct.substring(selname, 1, 1) != ".") throw Basicfuns.fail
          val updname = selname + ":="
          val updop = makeparsedop(Symbol(updname), updtype)
          val selfromarg = variable.pattermlist.head
          xshift_patvar_term(selfromarg, new PatAp (new InstOp (updop, iupdtype), List(selfromarg, finexpr)))
        }
    }
  }
  
  /**
   * Same walk as xshift_patvar_term, but the new value may be a program expression, so every
   * application is built with mkpatpap.
   */
  def xshift_patvar_pexpr(variable: PatExpr, finexpr: PatPExpr): (PatExpr, PatPExpr) = {
    if(variable.xovp || variable.xmvp) return (variable, finexpr)
    if(!variable.patapp) throw Basicfuns.fail
    val selfct = variable.patfct
    if(!selfct.opp) {
      val op = GlobalSig.mkmodfun_op (variable.patfct.typ)
      return xshift_patvar_pexpr (variable.patfct, PatConstrs.mkpatpap (op, variable.patfct :: (variable.pattermlist:::List(finexpr))))
    }

    variable.patfct match {
      case InstOp(selop, Funtype(seliargtys, seliresty)) =>
        val selopsym = selop.opsym
        val Funtype(selargtys1, selresty1) = selop.typ
        val updtype = Type.mkfuntype(selargtys1:::List(selresty1), selargtys1.head)
        val iupdtype = Type.mkfuntype(seliargtys:::List(seliresty), seliargtys.head)
        if (Outfixsym.outfixsymp(selopsym)) {
          val funvar_args = variable.pattermlist
          val funvar = funvar_args.head
          val updop = makeparsedop(selopsym, updtype)
          xshift_patvar_pexpr(funvar, PatConstrs.mkpatpap(new InstOp(updop, iupdtype), funvar_args:::List(finexpr)))
        } else {
          if(selop.prioint != 1) throw Basicfuns.fail
          val selname = selop.opsym.name
          if(StringFct.substring(selname, 1, 1) != ".") throw Basicfuns.fail
          val updname = selname + ":="
          val updop = makeparsedop(Symbol(updname), updtype)
          val selfromarg = variable.pattermlist.head
          xshift_patvar_pexpr(selfromarg, PatConstrs.mkpatpap(new InstOp(updop, iupdtype), List(selfromarg, finexpr)))
        }
    }
  }

  def mkprefpl(valueparams: List[PreXov], varparams: List[PreXov], outparams: List[PreXov]): PreFpl = {
    // Duplicates are checked across all three lists at once, so one name cannot be both a value
    // and an output parameter, for example.
    if (Primitive.has_duplicates (valueparams:::varparams:::outparams)) {
      throw Typeerror (List(Prettyprint.lformat (
        "no duplicates are allowed in formal parameters ~\n                                    ~A ; ~A ; ~A ",
        valueparams, varparams, outparams)))
    }
    new PreFpl(valueparams, varparams, outparams)
  }

  // A variable followed by one or two primes.
  def mk_primedxov (strloc : StringAndLocation) : PreExpr = {
    val str = strloc.str
    // The double prime is tested first, so x'' is read as x with two primes, not as a name x' with
    // one prime. A string ending without a prime gives -1 and an error.
    val len = if(str endsWith "''") str.length-2 else if(str endsWith "'") str.length-1 else -1
    if(len == -1) throw Parsererror (List(Prettyprint.lformat ("No identifier consisting of ~A primes", str.length)), strloc.loc)
    val primeno = str.length - len
    val xovstr = str.substring(0, len)
    // The name without primes must be a variable declared in the signature, as resolved by
    // mkparsedxov.
    val prexov = PreXov(mkparsedxov(StringFct.mksym(xovstr)), strloc.loc)
    primeno match {
      case 1 => new PrePrime(prexov)
      case 2 => new PreDprime(prexov)
      case _ => throw Parsererror(List(Prettyprint.lformat ("Number ~A of primes for ~A not implemented", primeno, xovstr)), strloc.loc)
    }
  }
  def mk_primedpolyxov (strloc : StringAndLocation) : PreExpr = {
    val str = strloc.str
    val len = if(str endsWith "''") str.length-2 else if(str endsWith "'") str.length-1 else -1
    if(len == -1) throw Parsererror (List(Prettyprint.lformat ("No identifier consisting of ~A primes", str.length)), strloc.loc)
    val primeno = str.length - len
    val xovstr = str.substring(0, len)
    // Unlike mk_primedxov, the variable is created untyped through newprexov, so its type is left
    // to inference.
    val xov = newprexov(new StringAndLocation(xovstr, strloc.loc), None)
    primeno match {
      case 1 => new PrePrime(xov)
      case 2 => new PreDprime(xov)
      case _ => throw Parsererror(List(Prettyprint.lformat ("Number ~A of primes for ~A not implemented", primeno, xovstr)), strloc.loc)
    }
  }
  // ======================================================
  // Metavariables
  // ======================================================
  def mk_exprmv (strloc : StringAndLocation) : PreExprmv = PreExprmv(mkexprmv(StringFct.mksym(strloc.str)), strloc.loc)
  /**
   * Each of these maker methods resolves the name to the single metavariable of its kind through
   * mkanymv and keeps the source location.
   */
  def mk_opmv (strloc : StringAndLocation) : PreOpmv = PreOpmv(mkopmv(StringFct.mksym(strloc.str)), strloc.loc)
  def mk_ehlmv (strloc : StringAndLocation) : PreEhlmv = PreEhlmv(mkehlmv(StringFct.mksym(strloc.str)), strloc.loc)
  def mk_eslmv (strloc : StringAndLocation) : PreEslmv = PreEslmv(mkeslmv(StringFct.mksym(strloc.str)), strloc.loc)
  def mk_termmv (strloc : StringAndLocation) : PreTermmv = PreTermmv(mktermmv(StringFct.mksym(strloc.str)), strloc.loc)
  def mk_xmv (strloc : StringAndLocation) : PreXmv = new PreXmv(mkxmv(StringFct.mksym(strloc.str)), strloc.loc)

  // The unique metavariable of kind T with the given name.
  private def mkanymv[T](sym : Symbol)(implicit ev : ClassTag[T]) : T = {
    val entries = GlobalSig.kept_mv_entries(sym)
    // The ClassTag lets collect keep only entries of runtime class T. Exactly one is required;
    // none is reported as undeclared, and several as overloaded.
    val mventries = entries collect { case entry : T => entry }
    if (1 == mventries.length)
      mventries.head
    else if (mventries.isEmpty)
      throw Typeerror(List(ev.toString + " " + sym.name + " not declared in the signature"))
    else
      throw Typeerror(List(ev.toString + " " + sym.name + "overloaded in the signature (should not happen)"))
  }

  def mktermmv (sym : Symbol) : Termmv = mkanymv[Termmv](sym)
  def mkexprmv (sym : Symbol) : Exprmv = mkanymv[Exprmv](sym)
  def mkxmv (sym : Symbol) : Xmv = mkanymv[Xmv](sym)
  def mkflmv (sym : Symbol) : Flmv = mkanymv[Flmv](sym)
  def mkparasgmv (sym : Symbol) : Parasgmv = mkanymv[Parasgmv](sym)
  def mkprogmv (sym : Symbol) : Progmv = mkanymv[Progmv](sym)
  def mkvdlmv (sym : Symbol) : Vdlmv = mkanymv[Vdlmv](sym)
  def mkvlmv (sym : Symbol) : Vlmv = mkanymv[Vlmv](sym)
  def mkopmv (sym : Symbol) : Opmv = mkanymv[Opmv](sym)
  def mkehlmv (sym : Symbol) : Ehlmv = mkanymv[Ehlmv](sym)
  def mkeslmv (sym : Symbol) : Eslmv = mkanymv[Eslmv](sym)

  // ======================================================
  // Tuples and operations
  // ======================================================
  def mkpretup (el : List[PreExpr]) : PreExpr = {
    // Zero elements is an error, and one element is returned unchanged, as plain parentheses. For
    // n of two or more, the tuple constructor of arity n is applied; for example, (a, b, c)
    // becomes tup3(a, b, c).
    val len = el.length
    if (len == 0)
      throw Parsererror(List("Type error: No empty tuples"))
    if (len == 1)
      el.head
    else
      new PreAp(PreOp.mktupconstr_preop(len), el)
  }

  /**
   * Same rules for program expressions, built as AnyPreAp.
   */
  def mkpreptup (el : List[PrePExpr]) : PrePExpr = {
    val len = el.length
    if (len == 0)
      throw Parsererror(List("Type error: No empty tuples"))
    if (len == 1)
      el.head
    else
      AnyPreAp(PreOp.mktupconstr_preop(len), el)
  }

  def mk_op (sym : Symbol, loc : Option[Location], optprio : Option[Int] = None) : PreOp = {
    // Parser abbreviations for the symbol count as candidates alongside operations.
    val optabbrev = get_parser_abbreviation(sym)
    val possibleexprs = if (optabbrev.isDefined) optabbrev.get else Nil
    val entries_ext = parser_sig_entries_ext(sym)
    val opentries0 = entries_ext filter (pa => pa._1.isInstanceOf[Op])
    // With a priority given, only operations of exactly that priority remain; for example, Some(9)
    // drops every entry of another priority.
    val opentries = if (optprio.isEmpty) opentries0
                    else opentries0 filter (x => x._1.asInstanceOf[Op].prioint == optprio.get)
    // toplevel entries are the defined operations
    val (subops, defops) =
      if (ignore_toplevel)
        (opentries map (_._1.asInstanceOf[Op]), Nil)
      else {
        // Entries carry a toplevel flag. Toplevel ones become defined operations, wrapped below as
        // instances of their own declared type; the rest are sub operations.
        val (defopsx, subopsx) = opentries partition (_._2)
        (subopsx map (_._1.asInstanceOf[Op]), defopsx map (_._1.asInstanceOf[Op]))
      }
    // The symbol is rejected only when it has no abbreviation and no operation at all. Ambiguity
    // is left to later resolution.
    if (possibleexprs.isEmpty && subops.isEmpty && defops.isEmpty)
      throw Parsererror(List(Prettyprint.lformat("Type error: Symbol ~A is no operation~A",
        sym, if (optprio.isEmpty) "" else " with prio " + optprio.get)))
    new PreOp(sym, possibleexprs, subops, defops map (x => new InstOp(x, x.typ)), loc.toList)
  }
  def mk_op (sym : Symbol) : PreOp = mk_op(sym, None)
  def mk_op (str : String, loc : Location) : PreOp = mk_op(StringFct.mksym(str), Some(loc))
  def mk_op (strloc : StringAndLocation) : PreOp = mk_op(strloc.str, strloc.loc)
  def mk_op (str : String) : PreOp = mk_op(StringFct.mksym(str), None)

  def mk_op_ret (op : Any) : PreOp = {
    // Accepts only a Symbol or a SymbolAndLocation. Any other value ends in a MatchError.
    val (sym, optloc) : (Symbol, Option[Location]) = op match {
      case symbol : Symbol => (symbol, None)
      case symandloc : SymbolAndLocation => (symandloc.sym, Some(symandloc.loc))
    }
    mk_op(sym, optloc)
  }

  def mk_tuplesel (symloc : SymbolAndLocation, optpretype : Option[PreType]) : PreExpr = optpretype match {
    case None =>
      // The position is the number after the ._ prefix; for example, ._3 gives 3. Without a type,
      // the selector stays generic for inference.
      val argno = symloc.sym.name.stripPrefix("._").toInt
      new PreTupSel(argno)
    case Some(prety) =>
      val ty = pretypetotype(prety)
      val sym = symloc.sym
      val argno = sym.name.stripPrefix("._").toInt
      if (!ty.funtypep && ty.typeargs.length == 2) {
        val tupty = ty.typeargs(0)
        val resty = ty.typeargs(1)
        if (tupty.tupletypep && argno <= tupty.tyco.tycoarity && resty == tupty.typeargs(argno))
          throw Parsererror(List(Prettyprint.lformat("Type error: Tuple selector ~A cannot have type ~A", sym, ty)))
      }
      // With a type, a cached operation of priority 1 is created at that type and becomes the only
      // sub operation.
      val cachedop = OpXovConstrs.mkcachedop(sym, ty, 1, None)
      new PreOp(sym, Nil, List(cachedop), Nil, Nil)
  }

  def mk_tupleupd (symloc : SymbolAndLocation, optpretype : Option[PreType]) : PreExpr = optpretype match {
    case None =>
      val sym = symloc.sym
      // The name is stripped of both ._ and :=, so ._2:= gives position 2.
      val argno = sym.name.stripPrefix("._").stripSuffix(":=").toInt
      new PreTupUpd(argno)
    case Some(prety) =>
      val ty = pretypetotype(prety)
      val sym = symloc.sym
      val argno = sym.name.stripPrefix("._").stripSuffix(":=").toInt
      if (!ty.funtypep && ty.typeargs.length == 3) {
        val tupty = ty.typeargs(0)
        val updty = ty.typeargs(1)
        val resty = ty.typeargs(2)
        if (tupty.tupletypep && resty == tupty && argno <= tupty.tyco.tycoarity && updty == tupty.typeargs(argno))
          throw Parsererror(List(Prettyprint.lformat("Type error: Tuple update ~A cannot have type ~A", sym, ty)))
      }
      // Typed updates become a cached operation of priority -12 at the given type.
      val cachedop = OpXovConstrs.mkcachedop(sym, ty, -12, None)
      new PreOp(sym, Nil, List(cachedop), Nil, Nil)
  }

  def make_op_with_optpretype (symloc : SymbolAndLocation, optprety : Option[PreType], optprio : Option[Int] = None) : PreOp = {
    if (optprety.isEmpty)
      return mk_op(symloc.sym, Some(symloc.loc), optprio)
    val sym = symloc.sym
    val ty = pretypetotype(optprety.get)
    // Any failure while resolving the typed symbol is replaced by one parser error naming the
    // symbol and the written type. The result is a PreOp with exactly that one defined operation.
    try {
      val iop = makeparsedop_ext(sym, ty, optprio)
      new PreOp(sym, Nil, Nil, List(iop), List(symloc.loc))
    } catch {
      case _ : Throwable =>
        throw Parsererror(List(Prettyprint.lformat("Type error: No symbol ~A with type ~A available", sym, optprety.get.pp_pretype)))
    }
  }

  def check_notinstantiated (preop : PreOp) : PreOp = {
    if (preop.defoplist.nonEmpty) {
      val dop = preop.defoplist.head
      // The instance type must equal the declared type. For example, a polymorphic operation
      // written at a concrete instance type is rejected. Only the first defined operation is
      // checked.
      if (dop.typ != dop.rawop.typ) {
        val optloc = preop.locations.headOption
        throw Parsererror(List("Type given for operation " + dop.rawop.opsym.name + " must be the exact type of its definition"), optloc)
      }
    }
    preop
  }

  def make_patap (fun : PreExpr, args : List[PreExpr]) : PreExpr = new PreAp(fun, args)
  def make_patpap (fun : PrePExpr, args : List[PrePExpr]) : PrePExpr = AnyPreAp(fun, args)
  def mk_infixap (expr1 : PreExpr, infixop : PreExpr, expr2 : PreExpr) : PreExpr = make_patap(infixop, List(expr1, expr2))
  def mk_infixpap (pexpr1 : PrePExpr, infixop : PreExpr, pexpr2 : PrePExpr) : PrePExpr = make_patpap(infixop, List(pexpr1, pexpr2))

  def make_op (sym : Symbol, ty : Type) : Expr = {
    // The type is compared with eq, so only the identical Type object matches, not just an equal
    // one.
    val res = parser_sig_entries(sym) find (se => se.isInstanceOf[Op] && (ty eq se.asInstanceOf[Op].typ))
    if (res.isDefined)
      res.get.asInstanceOf[Expr]
    else
      throw Parsererror(List(Prettyprint.lformat("Cannot find symbol ~A with type ~A", sym, ty)))
  }

  // ======================================================
  // Literals
  // ======================================================
  def mk_numstring (strloc : StringAndLocation) : PreNumstring = {
    // A string literal is allowed only when the string sort is present in the parser signature.
    // The char and int literals below follow the same rule for their sorts.
    if (parser_sig_entries(GlobalSig.string_sort.sortsym).contains(GlobalSig.string_sort))
      new PreNumstring(strloc.str, GlobalSig.string_type, strloc.loc)
    else
      throw Parsererror(List(Prettyprint.lformat("string not available as type for string `~A'", strloc.str)))
  }

  def mk_numchar (strloc : StringAndLocation) : PreNumstring = {
    if (parser_sig_entries(GlobalSig.char_sort.sortsym).contains(GlobalSig.char_sort))
      new PreNumstring(strloc.str, GlobalSig.char_type, strloc.loc)
    else
      throw Parsererror(List(Prettyprint.lformat("char not available as type for char `~A'", strloc.str)))
  }

  def mk_numint (value : BigInt, location : Location) : PreNumint = {
    if (parser_sig_entries(GlobalSig.int_sort.sortsym).contains(GlobalSig.int_sort))
      new PreNumint(value, List(GlobalSig.int_type), location)
    else
      throw Parsererror(List(Prettyprint.lformat("int not available as type for number ~A ", value)))
  }

  def mk_numnat (value : BigInt, optpretype : Option[PreType], location : Location) : PreNumint = optpretype match {
    case None =>
      // Without a written type, the candidates are int then nat, whichever are declared. For
      // example, with only nat declared, the literal gets nat alone. With neither, it is an error.
      val l1 = if (parser_sig_entries(GlobalSig.int_sort.sortsym).contains(GlobalSig.int_sort)) List(GlobalSig.int_type) else Nil
      val l2 = if (parser_sig_entries(GlobalSig.nat_sort.sortsym).contains(GlobalSig.nat_sort)) List(GlobalSig.nat_type) else Nil
      val l = Primitive.append(l1, l2)
      if (l == Nil)
        throw Parsererror(List(Prettyprint.lformat("Neither nat nor int available as type for number ~A ", value)))
      new PreNumint(value, l, location)
    case Some(prety) =>
      val ty = pretypetotype(prety)
      // A written type must be nat or int, and its sort must be declared.
      if (!List(GlobalSig.nat_type, GlobalSig.int_type).contains(ty) ||
          !parser_sig_entries(ty.toSort.sortsym).contains(ty.toSort))
        throw Parsererror(List(Prettyprint.lformat("Type ~A is not available as type for number ~A ", ty, value)))
      new PreNumint(value, List(ty), location)
  }

  // ======================================================
  // Procedures and calls
  // ======================================================
  def mkPreProcType (valpretys : List[PreType], varpretys : List[PreType], outpretys : List[PreType],
                     resulttype : PreType = GlobalSig.unit_type.typetopretype) : PreProcType =
    new PreProcType(valpretys, varpretys, outpretys, resulttype)

  // Without output parameters and reference parameters of the procedure, the given
  // reference parameters are the output parameters.
  def reorderParameters (proc : Proc, apl : PreApl) : PreApl = {
    // For example, a call p(a; y) to a procedure without reference or output parameters is
    // rewritten so that y becomes its output argument.
    if (apl.aoutparams == Nil && proc.proctype.mvarparams == Nil)
      apl.copy(avarparams = Nil, aoutparams = apl.avarparams)
    else
      apl
  }

  def mk_bcall (preproc : PreProc, apl : PreApl, bound : PreExpr) : PreProg = {
    val proc = preproc.proc
    val newapl = reorderParameters(preproc.proc, apl)
    // The three argument counts are checked after reordering against the declared counts of value,
    // reference and output parameters.
    if (newapl.avalueparams.length == proc.proctype.mvalueparams.length &&
        newapl.avarparams.length == proc.proctype.mvarparams.length &&
        newapl.aoutparams.length == proc.proctype.moutparams.length)
      new PreBcall(preproc, newapl, bound)
    else
      throw Parsererror(List(Prettyprint.lformat("argument types of procedure ~A~%~A~%~\n                                       do not fit to lengths ~A, ~A, ~A of parameters",
        proc, proc.procargtypes, newapl.avalueparams.length, newapl.avarparams.length, newapl.aoutparams.length)))
  }

  def mk_call (preproc : PreProc, args : List[PrePExpr]) : PreProg = {
    val proc = preproc.proc
    val len1 = proc.proctype.mvalueparams.length
    val len2 = proc.proctype.mvarparams.length
    val len3 = proc.proctype.moutparams.length
    if (args.length != len1 + len2 + len3)
      throw Parsererror(List(Prettyprint.lformat("argument types of procedure ~A~%~A~%~\n        does not fit to lengths ~A of parameters",
        proc, proc.procargtypes, args.length)))
    // The flat argument list is cut by the declared counts. For counts 2, 1, 1 and arguments a, b,
    // c, d, this gives values a, b, reference c and output d.
    val (valps, restps) = args.splitAt(len1)
    val (varps, outps) = restps.splitAt(len2)
    // Reference and output arguments must be expressions, not programs; offending arguments are
    // listed in the error.
    val illegalvarps = varps filterNot (_.isInstanceOf[PreExpr])
    val illegaloutps = outps filterNot (_.isInstanceOf[PreExpr])
    if (illegalvarps.nonEmpty)
      throw Parsererror(List(Prettyprint.lformat("call for procedure ~A has illegal reference parameters ~{~A~^, ~}", proc, illegalvarps)))
    if (illegaloutps.nonEmpty)
      throw Parsererror(List(Prettyprint.lformat("call for procedure ~A has illegal output parameters ~{~A~^, ~}", proc, illegaloutps)))
    new PreCall(preproc, new PreApl(valps, varps.asInstanceOf[List[PreExpr]], outps.asInstanceOf[List[PreExpr]]))
  }

  def mk_call_or_precall (preproc : PreProc, apl : PreApl) : PreProg = {
    val newapl = reorderParameters(preproc.proc, apl)
    // In parallel mode the call is taken as it is. Otherwise a call whose counts do not fit
    // becomes a pre-call. That path needs the procedure's location to be present.
    if (parallel_prog)
      new PreCall(preproc, newapl)
    else {
      val proc = preproc.proc
      val avalps = newapl.avalueparams
      val avarps = newapl.avarparams
      val aoutps = newapl.aoutparams
      if (avalps.length == proc.proctype.mvalueparams.length &&
          avarps.length == proc.proctype.mvarparams.length &&
          aoutps.length == proc.proctype.moutparams.length)
        new PreCall(preproc, newapl)
      else
        new PrePrecall(new SymbolAndLocation(preproc.proc.procsym, preproc.location.get), newapl)
    }
  }

  def mk_precall (preproc : PreProc, apl : PreApl) : PreCall = {
    val newapl = reorderParameters(preproc.proc, apl)
    // Same count check as mk_call_or_precall, but a mismatch outside parallel mode throws instead
    // of producing a pre-call.
    if (parallel_prog)
      new PreCall(preproc, newapl)
    else {
      val proc = preproc.proc
      val avalps = newapl.avalueparams
      val avarps = newapl.avarparams
      val aoutps = newapl.aoutparams
      if (avalps.length != proc.proctype.mvalueparams.length ||
          avarps.length != proc.proctype.mvarparams.length ||
          aoutps.length != proc.proctype.moutparams.length)
        throw Parsererror(List(Prettyprint.lformat("argument types of procedure ~A~%~A~%~ do not fit to lengths ~A, ~A, ~A of parameters",
          proc, proc.procargtypes, newapl.avalueparams.length, newapl.avarparams.length, newapl.aoutparams.length)))
      new PreCall(preproc, newapl)
    }
  }

  def mk_ite (expr1 : PreExpr, expr2 : PreExpr, expr3 : PreExpr) : PreExpr =
    new PreAp(PreOp.ite_preop, List(expr1, expr2, expr3))

  def mk_pite (expr1 : PrePExpr, expr2 : PrePExpr, expr3 : PrePExpr) : PrePExpr =
    AnyPreAp(PreOp.ite_preop, List(expr1, expr2, expr3))

  def mk_modfun (funexpr : PreExpr, argexprs : List[PreExpr], resexpr : PreExpr, loc : Location) : PreExpr = {
    // f(a1, …, an) := r becomes modfun_n(f, a1, …, an, r), with the modification operation chosen
    // by the argument count.
    val op = PreOp.mkmodfun_preop(argexprs.length)
    new PreAp(op, List(funexpr):::argexprs:::List(resexpr))
  }

  def mk_pmodfun (funpexpr : PrePExpr, argpexprs : List[PrePExpr], respexpr : PrePExpr, loc : Location) : PrePExpr = {
    val op = PreOp.mkmodfun_preop(argpexprs.length)
    AnyPreAp(op, List(funpexpr):::argpexprs:::List(respexpr))
  }

  def string_to_spec (strloc : StringAndLocation) : Spec = specs.get(strloc.str) match {
    case None =>
      throw Parsererror(List(Prettyprint.lformat("The specification ~A does not exist", strloc.str)), strloc.loc)
    case Some(spec) => spec
  }

  def mk_preseqtheorem(thmname      : StringAndLocation,
                       preseq       : PreSeq,
                       usedfors     : List[StringAndLocation],
                       variants     : List[PreLemmaVariant],
                       comment      : StringAndLocation,
                       keywords     : List[StringAndLocation],
                       tlocs        : List[StringAndLocation]) : PreTheorem = {
    // Each variant records the theorem name before the theorem is built, linking it to its source
    // lemma.
    variants.foreach(variant => variant.origLemmaName = Some(thmname))
    PreSeqTheorem (thmname, preseq, usedfors, variants, comment, keywords, tlocs)
  }

  def mk_precontracttheorem(thmname : StringAndLocation,
                            basethm : StringAndLocation,
                            specname : Option[StringAndLocation],
                            precond : Option[PreExpr],
                            postcond : Option[PreExpr],
                            withannotationp : Boolean,
                            comment : StringAndLocation,
                            keywords : List[StringAndLocation],
                            tlocs : List[StringAndLocation]) : PreTheorem = {
    {
      // Pre- and postconditions are typed as bool right away. The pre-expression is kept next to
      // its typed form.
      val preWithExpr = for(p <- precond)
                        yield (p, infer_type(p, GlobalSig.bool_type))
      val postWithExpr = for(p <- postcond)
                         yield (p, infer_type(p, GlobalSig.bool_type))
      PreContractTheorem(thmname, basethm, specname,
                         preWithExpr, postWithExpr,
                         withannotationp, comment, keywords, tlocs)
    }
  }

  def mk_declaration (strloc : StringAndLocation , pprog : PreProg,
                      pd : Procdecl, comment : StringAndLocation) : Anydeclaration =
  {
      // The declaration's location and pre-program are set after construction through their
      // setters.
      val d = new Declaration(strloc.str, pd, comment.str)
      d.location_=(strloc.loc)
      d.preprog_=(pprog)
      d
  }

  def mk_extdeclaration (strloc : StringAndLocation , pprog : PreProg,
                      pd : Procdecl, properties : List[Property], comment : StringAndLocation) : Anydeclaration =
  {
      val d = new Extdeclaration(strloc.str, pd, properties, comment.str)
      d.location_=(strloc.loc)
      d.preprog_=(pprog)
      d
  }

  def sym(str: String): Symbol = StringFct.mksym(str)
  def sym(strloc: StringAndLocation): Symbol = StringFct.mksym(strloc.str)

  def sortloc(strloc: StringAndLocation) : SymbolAndLocation = {
    // saveLocation does nothing as defined in this trait.
    saveLocation(strloc.loc)
    new SymbolAndLocation(StringFct.mksym(strloc.str), strloc.loc)
  }
  def symloc(strloc: StringAndLocation) : SymbolAndLocation = new SymbolAndLocation(StringFct.mksym(strloc.str), strloc.loc)
  def makesymloc_ret(op: StringAndLocation) : SymbolAndLocation = {
    val sym = StringFct.mksym(op.str) 
    val symloc = new SymbolAndLocation(sym, op.loc)
    symloc
  }

  def newxov(sym: Symbol, loc: Location): PrePolyXov = PrePolyXov(sym, loc)

  // A variable with an optional type; with a type, the variable itself is created as well.
  def newprexov(strloc: StringAndLocation, optprety: Option[PreType]) : PrePolyXov = {
    val str = strloc.str
    val loc = strloc.loc
    val sym = Symbol(str)
    val polyxov = new PrePolyXov(sym, loc, optprety)
    val optty = optprety map (x => pretypetotype(x))
    if(optty.nonEmpty)
      // Flexible when the name starts with an uppercase letter, the same rule make_printable uses
      // for untyped variables.
      polyxov.xov = OpXovConstrs.mkcachedxov(sym, optty.get, sym.name.charAt(0).isUpper)
    polyxov
  }
  
  def newprepolytermmv(strloc: StringAndLocation, optprety: Option[PreType]) : PrePolyTermmv = {
    val str = strloc.str
    val loc = strloc.loc
    val sym = Symbol(str)
    val polytermmv = new PrePolyTermmv(sym, loc, optprety)
    val optty = optprety map (x => pretypetotype(x))
    // Flexibility is read from the second character of the name. The last constructor argument is
    // its negation.
    val flex = str.charAt(1).isUpper
    if(optty.nonEmpty)
      polytermmv.termmv = 
        GlobalSig.add_cached_entry(new Termmv(sym, optty.get, flex, !flex))
    polytermmv
  }

  def mk_constdefmulti(symlocs: List[SymbolAndLocation], oppretype: PreType) : List[PreSigOp] = {
    val optype = pretypetotype(oppretype)
    // All symbols share one type and get an empty comment at ZeroLocation.
    symlocs map(SigdefConstrs.mkconstdef(_, optype, oppretype, new StringAndLocation("", ZeroLocation)))
  }
  def mk_constdef(symloc: SymbolAndLocation, oppretype: PreType, constcomment: StringAndLocation): PreSigOp = {
    val optype = pretypetotype(oppretype)
    SigdefConstrs.mkconstdef(symloc, optype, oppretype, constcomment)
  }
  def mk_fctdef(symloc_pretypes: (SymbolAndLocation, List[PreType]), pretype: PreType, prioint: Int, fctcomment: StringAndLocation): PreSigOp = {
    val (symloc, pretypes) = symloc_pretypes
    // The argument and result pretypes are converted to types here, and both forms are passed on.
    // The following definition makers do the same.
    val types = pretypes map pretypetotype
    val typ = pretypetotype(pretype)
    SigdefConstrs.mkfctdef(symloc, types, typ, pretypes, pretype, prioint, fctcomment)
  }
  def mk_pfctdef(symloc_pretypes: (SymbolAndLocation, List[PreType]), pretype: PreType, prioint: Int, domain: Expr, pfctcomment: StringAndLocation): PreSigOp = {
    val (symloc, pretypes) = symloc_pretypes
    val types = pretypes map pretypetotype
    val typ = pretypetotype(pretype)
    SigdefConstrs.mkpfctdef(symloc, types, typ, pretypes, pretype, prioint, domain, pfctcomment)
  }
  def mk_prddef(symloc_pretypes: (SymbolAndLocation, List[PreType]), prioint: Int, prdcomment: StringAndLocation): PreSigOp = {
    val (symloc, pretypes) = symloc_pretypes
    val types = pretypes map pretypetotype
    SigdefConstrs.mkprddef(symloc, types, pretypes, prioint, prdcomment)
  }
  def mk_pprddef(symloc_pretypes: (SymbolAndLocation, List[PreType]), prioint: Int, domain: Expr, pprdcomment: StringAndLocation): PreSigOp = {
    val (symloc, pretypes) = symloc_pretypes
    val types = pretypes map pretypetotype
    SigdefConstrs.mkpprddef(symloc, types, pretypes, prioint, domain, pprdcomment)
  }
  def mkvardefmulti(symlocs: List[SymbolAndLocation], varpretype: PreType, flexiblep: Boolean, comment: StringAndLocation): List[PreSigVar] =
    symlocs map (x => new PreSigVar(x, pretypetotype(varpretype), varpretype, flexiblep, comment))

  def mk_presortren(presortsym: SymbolAndLocation, pretyovlist: List[PreTyOv], pretyperen: PreType, rencomment: StringAndLocation): PreSymren = {
    val presort = new PreTyCo(presortsym, pretyovlist.length)
    // The sort must be declared; its location is not saved, because save is false.
    val sort = mkparsedtyco(presort.pretycosymloc.sym, presortsym.loc, false)
    val tyovlist = pretyovlist map pretypetotype
    MorphismConstrs.mkpresortren(Type.mktyap(sort, tyovlist), new PreTyAp(presort, pretyovlist), pretyperen, rencomment)
  }
  def mk_preopren(preop: PreOp, renop: SymbolAndLocation, prio: Int, rencomment: StringAndLocation): PreSymren =
    mk_preopren(preop, renop, Some(prio), rencomment)
  def mk_preopren(preop: PreOp, renop: SymbolAndLocation, rencomment: StringAndLocation): PreSymren =
    mk_preopren(preop, renop, None, rencomment)
  def mk_preopren(preop: PreOp, renop: StringAndLocation, rencomment: StringAndLocation): PreSymren =
    mk_preopren(preop, renop, None, rencomment)
  def mk_preopren(preop: PreOp, renop: IntAndLocation, rencomment: StringAndLocation): PreSymren =
    mk_preopren(preop, renop, None, rencomment)
  private def mk_preopren(preop: PreOp, renoploc: AnySymAndLocation, optprio: Option[Int], rencomment: StringAndLocation): PreSymren = {
    // The operation must resolve uniquely and is stored on the PreOp. Without an explicit
    // priority, the renaming keeps the operation's own priority.
    preop.op = infer_anyop(preop)
    val prio = optprio.getOrElse(preop.op.prioint)
    MorphismConstrs.mkpreopren(preop, renoploc, prio, rencomment)
  }

  private def preop_to_op_and_loc(preop: PreOp): (NumOp, Location) = {
    val loc = preop.location.getOrElse(ZeroLocation)
    val iop = infer_anyop(preop)
    (iop, loc) 
  }
  def mk_preextopren(preop: PreOp, renops: List[(AnySymAndLocation, Option[Int])], rencomment: StringAndLocation): PreSymren = {
    // Resolves the operation as mk_preopren does. Each new name here carries its own optional
    // priority.
    preop.op = infer_anyop(preop)
    MorphismConstrs.makepreextfctren(preop, renops, rencomment)
  }

  def mk_presortmap(symloc: SymbolAndLocation, pretyovlist: List[PreTyOv], mappretypes: List[PreType], restexpr: Expr, eqexpr: Expr, mapcomment: StringAndLocation): Presortmap = {
    val maptypes = mappretypes map pretypetotype
    // Only the mapped types are converted; the sort side stays a pre-type application with one
    // argument per type variable.
    new Presortmap(new PreTyAp(new PreTyCo(symloc, pretyovlist.length), pretyovlist), maptypes, mappretypes, restexpr, eqexpr, mapcomment)
  }

  /**
   * Without a type every entry is kept. With a type, only operations and variables whose converted
   * type equals it remain; any other kind of entry is dropped.
   */
  def filter_entries(entries: List[Sigentry], optpretype: Option[PreType]) : List[Sigentry] = optpretype match {
    case None => entries
    case Some(pretype) => entries filter {
      x => x match {
        case op: Op => op.typ.typetopretype pretype_equals pretype
        case xov: Xov => xov.typ.typetopretype pretype_equals pretype
        case _ => false }}
  }

  def mk_preinstantiatedspec(paramspeclist: List[SpecAndLocation],
                             instspec: SpecAndLocation, actualspeclist: List[SpecAndLocation],
                             speccomment: StringAndLocation, premapping: PreMapping,
                             keywords : List[StringAndLocation]): PreSpec = {
    premapping match {
      case PreMapping(presymmaps, presymrens) =>
        // mappings of a single variable or operation of the signature are resolved here
        val new_presymmaps : List[PreSymmap] = presymmaps map {
          case preopvarprocmap : Preopvarprocmap =>
            val asymloc = preopvarprocmap.opvarproc
            val optpretype = preopvarprocmap.optionalpretype
            val mapexprorproclist = preopvarprocmap.mapopvarproclist
            val mapcomment = preopvarprocmap.mapcomment
            val locoriginal = asymloc.loc
            val entries = asymloc match {
              case symandloc : SymbolAndLocation => parser_sig_entries(symandloc.sym) 
              case _ : IntAndLocation | _ : StringAndLocation => Nil
            }
            val matching_type_entries = filter_entries(entries, optpretype)
            if(matching_type_entries.size == 1) {
              matching_type_entries.head match {
                case xov : Xov =>
                  val mappedprexovs = mapexprorproclist map {
                    case (eorp, loc) =>
                      // Each target of a variable mapping must itself be a variable expression, or
                      // a type error is raised at that target's location.
                      if (eorp.isexprp && eorp.expr.xovp) PreXov(eorp.expr.asInstanceOf[Xov], loc)
                      else throw Typeerror(List(Prettyprint.lformat("Variable ~A cannot be mapped to ~A", xov, eorp),
                                                "Dynamic typeerror in mk_preinstantiatedspec."), loc)
                  }
                  new Prevarmap(PreXov(xov, locoriginal), mappedprexovs, mapcomment)
                case op : Op => new Preopmap(op, locoriginal, optpretype, mapexprorproclist, mapcomment)
                case _ => preopvarprocmap }}
            else preopvarprocmap
          case symmap => symmap }
        new PreInstantiatedSpec(paramspeclist, instspec, actualspeclist, speccomment, new PreMapping (new_presymmaps, presymrens), keywords)}}

  def mk_predataasmrefinementspec_core(speclocs : (SpecAndLocation, SpecAndLocation, List[SpecAndLocation]),
                      preabstraction : PreExpr, preinternalequivalence : Option[PreExpr],
                      prerecoveryrestriction : Option[PreExpr],
                      optcomment : String, presig : PreSignature, mapping : List[ProcOrProgMapping]) = {
    def getDataasm(spec : Spec) : DataASMSpec7 = spec match {
      case dataasm : DataASMSpec7 => dataasm
      case reduction : DataASMReductionSpec6 => reduction.dataasm
      case reduced : ReducedDataASMSpec => reduced.reduceddataasm
      case renaming : DataASMRenamingSpec => renaming.renamedASM
      case _ => ???
    }
    speclocs match {
      case (exportspecloc, importspecloc, usedspeclocs) => {
        // the state variables of export and import spec, except those with conflicting names
        val vars = (getDataasm(exportspecloc.spec).globalFullState ++ getDataasm(importspecloc.spec).globalFullState).distinct
        // State variables with the same name but different types are dropped. For example, x of
        // type nat in the export spec and x of type int in the import spec leave x out of the
        // environment.
        val conflictfreevars = vars.groupBy(_.xovsym).filter(_._2.size == 1).map(_._2.head)
        val stateenv = (conflictfreevars map {xov => (xov.xovsym, xov.typ.typetopretype)}).toMap
        // The abstraction, the internal equivalence and the recovery restriction are each inferred
        // separately from the same state environment. Their types do not constrain each other.
        val (env, substlist, _) = inferExpr(stateenv, List(Map()), preabstraction)
        val abstraction = (makeExpr(env, substlist, preabstraction), preabstraction)
        val internalequivalence = preinternalequivalence map { e => 
          val (env, substlist, _) = inferExpr(stateenv, List(Map()), e)
          (makeExpr(env, substlist, e), e) }
        val recoveryrestriction = prerecoveryrestriction map { e => 
          val (env, substlist, _) = inferExpr(stateenv, List(Map()), e)
          (makeExpr(env, substlist, e), e) }

        (exportspecloc, importspecloc, usedspeclocs, optcomment, presig, mapping, abstraction, internalequivalence, recoveryrestriction)

      }
    }
  }

  def mkPreDataAsmRefinementSpecBase(exportSpec : SpecAndLocation, importSpec : SpecAndLocation,
                                 usedSpecs : List[SpecAndLocation],
                                 preAbstraction : PreExpr,
                                 preInternalEquivalence : Option[PreExpr],
                                 preRecoveryRestriction : Option[PreExpr],
                                 optcomment : StringAndLocation,
                                 presig : PreSignature, mapping : List[ProcOrProgMapping], keywords : List[StringAndLocation]) : PreDataASMRefinementSpec =
  {
    def getDataasm(spec : Spec) : DataASMSpec7 = spec match {
      case dataasm : DataASMSpec7 => dataasm
      case reduction : DataASMReductionSpec6 => reduction.dataasm
      case reduced : ReducedDataASMSpec => reduced.reduceddataasm
      case renaming : DataASMRenamingSpec => renaming.renamedASM
      case _ => ???
    }
    // the state variables of export and import spec, except those with conflicting names
    val vars = (getDataasm(exportSpec.spec).globalFullState ++ getDataasm(importSpec.spec).globalFullState).distinct
    // Same conflict rule as in mk_predataasmrefinementspec_core.
    val conflictfreevars = vars.groupBy(_.xovsym).filter(_._2.size == 1).map(_._2.head)
    val stateenv = (conflictfreevars map {xov => (xov.xovsym, xov.typ.typetopretype)}).toMap
    val (env, substlist, _) = inferExpr(stateenv, List(Map()), preAbstraction)
    val abstraction = (makeExpr(env, substlist, preAbstraction), preAbstraction)
    val internalequivalence = preInternalEquivalence map { e =>
      val (env, substlist, _) = inferExpr(stateenv, List(Map()), e)
      (makeExpr(env, substlist, e), e) }
    val recoveryrestriction = preRecoveryRestriction map { e =>
      val (env, substlist, _) = inferExpr(stateenv, List(Map()), e)
      (makeExpr(env, substlist, e), e) }
    // The list of used specs starts with the import spec, then the export spec, then the rest.
    new PreDataASMRefinementSpec(exportSpec, importSpec, importSpec::exportSpec::usedSpecs,
                             optcomment, presig, mapping, abstraction, internalequivalence, recoveryrestriction, Nil, Nil, keywords)
  }

  // ======================================================
  // Types and procedures of the signature
  // ======================================================
  def mkparsedtyco(ptyco : PreTyCo) : TyCo = {
    // The function constructor is matched by identity. A tuple constructor is built for the
    // written arity, and any other name is looked up.
    if (ptyco eq PreType.PreFunTyCo)
      GlobalSig.FunTyCo
    else if (ptyco.pretycosym == GlobalSig.tuptycosym)
      GlobalSig.mktuptyco(ptyco.pretycoarity)
    else
      mkparsedtyco(ptyco.pretycosym, ptyco.pretycoarity, ptyco.pretycosymloc.loc)
  }

  def mkparsedtyco(sym : Symbol, arity : Int, loc : Location) : TyCo = {
    def mkError(msg : List[String]) : Typeerror =
      // Errors carry the location unless it is ZeroLocation.
      if (loc == ZeroLocation) Typeerror(msg) else Typeerror(msg, loc)
    // The name must be non-empty and must not start with * or an opening parenthesis. It must then
    // name a sort declared with exactly the written arity.
    if (sym.name == "")
      throw mkError(List(Prettyprint.lformat("empty type name is illegal", sym)))
    if (sym.name(0) == '*')
      throw mkError(List(Prettyprint.lformat("type ~A is illegal. It should not start with a star.", sym)))
    if (sym.name(0) == '(')
      throw mkError(List(Prettyprint.lformat("type ~A is illegal. It should not start with an open parenthesis.", sym)))
    val entries = parser_sig_entries(sym).filterType[TyCo]
    val soentry = entries find (x => x.entrysym == sym)
    if (soentry.nonEmpty) {
      if (soentry.get.tycoarity == arity)
        soentry.get
      else
        throw mkError(List(Prettyprint.lformat("type ~A not declared with arity ~A in the signature (has ~A)",
          sym, arity, soentry.get.tycoarity)))
    } else
      throw mkError(List(Prettyprint.lformat("type ~A not declared in the signature", sym)))
  }

  def mkparsedtyco(sym : Symbol, loc : Location, save : Boolean = true) : TyCo = {
    // The built-in function and tuple constructors are refused as sorts. The arity is not checked
    // here; the location is saved when requested.
    if (sym == GlobalSig.funtycosym)
      throw Typeerror("Cannot use built-in type constructor for functions as a sort")
    if (sym == GlobalSig.tuptycosym)
      throw Typeerror("Cannot use built-in type constructor for tuples as a sort")
    val entries = parser_sig_entries(sym).filterType[TyCo]
    val soentry = entries find (x => x.entrysym == sym)
    if (soentry.nonEmpty) {
      if (save)
        saveLocation(loc)
      soentry.get
    } else
      throw Typeerror(List(Prettyprint.lformat("type ~A not declared in the signature", sym)))
  }

  def mkparsedproc(sym : Symbol, optloc : Option[Location] = None) : Proc = mkparsedproc_ext(sym, optloc)._1

  // The procedure and whether it is a toplevel entry of the signature.
  def mkparsedproc_ext(sym : Symbol, optloc : Option[Location] = None) : (Proc, Boolean) = {
    // Exactly one procedure entry must exist. Its toplevel flag is returned along with it.
    val entries = parser_sig_entries_ext(sym)
    val procentries = entries filter (x => x._1.isInstanceOf[Proc])
    if (1 == procentries.length)
      (procentries.head._1.asInstanceOf[Proc], procentries.head._2)
    else if (procentries.isEmpty)
      throw Typeerror(List(Prettyprint.lformat("Procedure ~A not declared in the signature", sym)), optloc)
    else
      throw Typeerror(List(Prettyprint.lformat("Procedure ~A overloaded in the signature (should not happen)", sym)), optloc)
  }

  def mkparsedpreproc(sym : SymbolAndLocation) : PreProc = {
    val (proc, toplevel) = mkparsedproc_ext(sym.sym, Some(sym.loc))
    // A procedure counts as toplevel only while ignore_toplevel is off.
    new PreProc(proc, sym.loc, toplevel && !ignore_toplevel)
  }

  def mktycodef(symloc : SymbolAndLocation, typevarlist : List[TyOv], comment : StringAndLocation) : PreSigTyCo = {
    // For example, a definition with the same type variable twice, such as pair(a, a), is
    // rejected, and each duplicate is named once.
    val duplicates = ListFct.get_dups_once(typevarlist)
    if (duplicates.nonEmpty)
      throw Typeerror(List(Prettyprint.lformat("Sort definition ~A contains duplicate polymorphic type variables: ~{~A~^,~}",
        symloc.sym, duplicates)))
    new PreSigTyCo(symloc, typevarlist.length, comment)
  }

  def mkpredatasortdef(symloc : SymbolAndLocation, typevarlist : List[PreTyOv],
                       preconstructordeflist : List[PreConstructorDef], datatycocomment : StringAndLocation,
                       with_setters : Boolean) : PreDatasortdef = {
    val datatyco = new PreTyCo(symloc, typevarlist.length)
    new PreDatasortdef(datatyco, typevarlist, preconstructordeflist, datatycocomment, with_setters)
  }

  def install_paramusedspeclist(parameterspec : SpecAndLocation, usedspeclist : List[SpecAndLocation]) : List[SpecAndLocation] = {
    setgenspecsig(parameterspec, usedspeclist)}

  /* Adds the entries of a current signature to the parser signature,
     sorts first, then all other entries. */
  def addcsig_to_parsersig(csig: Currentsig, toplevel: Boolean) = {
    // Sorts are added first, and errors stop the process before any other entry is added. The
    // first element of add_parser_entries' result is the list of error messages.
    val errmsgs = add_parser_entries(csig.sortlist, toplevel)._1
    if(!errmsgs.isEmpty) throw Signatureerror(errmsgs)
    var otherentries = List[Sigentry]()
    csig.forEach(new BiConsumer[Symbol, List[Sigentry]] {override def accept(x: Symbol, others: List[Sigentry]) =
        // Every non-sort entry of the current signature is collected in one list by prepending,
        // then added in a second pass.
        for(entry <- others) if(!entry.isInstanceOf[TyCo]) otherentries ::= entry})
    val errmsgs2 = add_parser_entries(otherentries, toplevel)._1
    if(!errmsgs2.isEmpty) throw Signatureerror(errmsgs2)
  }
  def setparsersig(csig: Currentsig, toplevel: Boolean) = {
    // Resetting first means only this signature is visible afterwards.
    reset_parsersignature
    addcsig_to_parsersig(csig, toplevel)
  }
  def setgenspecsig(paramspecloc : SpecAndLocation, specloclist : List[SpecAndLocation]) = {
    val paramspec = paramspecloc.spec
    val speclist = specloclist.map(_.spec)
    // The parameter signature is installed without its variables and not as toplevel; then the
    // used specs are added. The parameter location is returned in front of the used ones.
    setparsersig(paramspec.specsignature.novars_signature.toCurrentsig, false)
    addparserspeclistsig(speclist, false)
    paramspecloc :: specloclist
  }
  def setcomplexspecsig(paramspeclocs : List[SpecAndLocation],
    extintspeclist : List[(Spec, Option[SpecAndLocation],
      Option[PreSpec])]) = {
    val paramspecs = paramspeclocs.map(_.spec)
    // The union of the parameter specs is built with an empty name. The installed signature covers
    // parameters and then the external and internal specs. Locations are returned as parameters
    // first, followed by only the defined optional ones.
    val paramunionspec = EnrGenspecConstrs.mkunionspec("", paramspecs, "", true)
    setparserspeclistsig(paramspecs, false)
    val (extintspecs, optSpecLocs, optPreSpecs) = extintspeclist.unzip3
    addparserspeclistsig(extintspecs, false)
    (paramunionspec, extintspecs, paramspeclocs ::: optSpecLocs.flatten,
      optPreSpecs)
  }
  def setactualizedspecsig(spec : Spec) =
    setparsersig(spec.specsignature.toCurrentsig, false)
  def setparserspeclistsig(speclist : List[Spec], toplevel : Boolean, addvars : Boolean = false) = {
    reset_parsersignature
    // The signature is reset, all specs are added, and the list is returned unchanged.
    addparserspeclistsig(speclist, toplevel, addvars)
    speclist
  }
  def setparserspecsig(spec : Spec, toplevel : Boolean = false, addvars : Boolean = false) = {
    reset_parsersignature
    addparsersig(spec.specsignature, toplevel, addvars)
    spec
  }
  def setparsersig(sig : Signature, toplevel : Boolean) = {
    reset_parsersignature
    addparsersig(sig, toplevel)
  }
  def addparsersig(sig : Signature, toplevel : Boolean, addvars : Boolean = false) = {
    // Entries are added in the order sorts, operations, procedures, variables (only with addvars),
    // then the poplist entries.
    val errmsgs = add_parser_entries(sig.sortlist:::sig.oplist:::sig.proclist:::(if(addvars) sig.varlist else Nil):::sig.poplist, toplevel)._1
    if(!errmsgs.isEmpty) throw Signatureerror(errmsgs)
  }

  /**
   * parallel_prog is false while sequential pre-programs are being parsed.
   */
  def enable_preprog = parallel_prog = false
  def disable_preprog = parallel_prog = true
  /**
   * Throws unless parallel programs are enabled.
   */
  def is_parallel_prog(location: Option[Location] = None) = {if(!parallel_prog) throw Parsererror(List("Parallel programs not supported in preprog expressions."), location)}
  def is_preprog(strloc: StringAndLocation) =
    // In parallel mode an unknown procedure name is an error at its location.
    if(parallel_prog)
    throw Parsererror(List("Unknown procedure " + strloc.str + " called in program."), strloc.loc)

  def scalaparse_def(strloc : StringAndLocation) : PreProcdecl = ???

  // ====================================
  // General Functions Handling Locations 
  // ====================================
  def saveLocation (loc : Location) = {}
  def saveFunctionLoc(symloc: SymbolAndLocation) =
    if(convert2627) {
    if (symloc.loc.length == 0) {
      val zz = 1
    }
    else if (symloc.loc.length != 0) {
      // Locations are prepended, so the newest comes first.
      postfixlocs = symloc.loc::postfixlocs
    }
  }
  /**
   * Both helpers call the no-op saveLocation and return the symbol with its location.
   */
  def preTycoSymloc(strloc: StringAndLocation) = {saveLocation(strloc.loc); symloc(strloc)}
  def id(symloc : SymbolAndLocation) = {saveLocation(symloc.loc); symloc}
}
