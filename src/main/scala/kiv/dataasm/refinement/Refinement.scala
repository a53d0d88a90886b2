/*
 * Builds a refinement specification between two Data ASMs: the export ASM is the abstract machine,
 * and the import ASM is the concrete machine that refines it. mkdataasmrefinementspec first
 * unwraps both specifications and rejects bad input with Typeerror. It checks the abstraction
 * relation, the crash restriction, the procedure mappings and their signatures through
 * check_proctype. It then completes the mapping list and generates proof obligations, either
 * directly through RefinementPOs for a final import or through LinearizationPOs otherwise.
 * Lemma-variant and contract theorems are checked against the enriched signature before everything
 * is packed into a DataASMRefinementSpec6.
 */
package kiv.dataasm.refinement

import kiv.expr.{Expr, Lambda, Type, Xov}
import kiv.printer.Prettyprint._
import kiv.proof.TreeConstrs
import kiv.spec._
import kiv.spec.EnrGenspecConstrs._
import kiv.util.Primitive._
import kiv.util._
import kiv.lemmabase._
import kiv.parser.{PreContractTheorem, PreLemmaVariant, PreSeqTheorem, PreTheorem}
import kiv.prog._
import kiv.signature._
import kiv.util.ScalaExtensions._

object Refinement {

  /******* Auxiliary Functions ******/

  def check_proctype(cproc : Proc, cdecl : Procdecl, cstate : List[Xov],
                     aproc : Proc, adecl : Procdecl, astate : List[Xov]) : Unit =
  {
    // Two procedures are compatible when their return types match and their non-state inputs and
    // outputs have equal type lists, in the same order and number. Parameters that are state
    // variables of their own machine are dropped first, so the two sides may pass state
    // differently.
    val (cty, aty) = (cproc.proctype, aproc.proctype)
    if (aty.resulttype != cty.resulttype)
      throw Typeerror(cproc.procsym.name + " cannot be mapped to " + aproc.procsym.name +
        " due to different return type")

    val (cfpl, afpl) = (cdecl.fpl, adecl.fpl)
    val cinputs = detdifference(cfpl.fvalueparams, cstate)
    val ainputs = detdifference(afpl.fvalueparams, astate)
    val (cinputtypes, ainputtypes) = (cinputs.map(_.typ), ainputs.map(_.typ))

    // Value parameters that are not state count as outputs as well as inputs. For example,
    // concrete value params (k : nat, s) with s in cstate and out param r : bool give inputs [nat]
    // and outputs [nat, bool].
    val coutputs = detdifference(cfpl.fvalueparams ::: cfpl.foutparams, cstate)
    val coutputtypes = coutputs.map(_.typ)
    val aoutputs = detdifference(afpl.fvalueparams ::: afpl.foutparams, astate)
    val aoutputtypes = aoutputs.map(_.typ)

    if (cinputtypes != ainputtypes)
      throw Typeerror(cproc.procsym.name + " cannot be mapped to " + aproc.procsym.name +
        " due to different input types (value params that are not state)")
    if (coutputtypes != aoutputtypes)
      throw Typeerror(cproc.procsym.name + " cannot be mapped to " + aproc.procsym.name +
        " due to different reference/output types (that are not state)")
  }


  /******* Main Function ******/

  abstract class DataASMAbstractionRelation {
    /**
     * toExpr is the relation as stored in the resulting specification; absType is the type that
     * must be bool.
     */
    val toExpr : Expr
    val absType : Type
  }

  case class LambdaAbstractionRelation(vl : List[Xov], expr : Expr) extends DataASMAbstractionRelation {
    override val toExpr : Expr = Lambda(vl, expr)
    /**
     * absType is the type of the lambda body, not of the Lambda itself, so the bool check applies
     * to the body.
     */
    override val absType = expr.typ
  }
  case class StandardAbstractionRelation(expr : Expr) extends DataASMAbstractionRelation {
    override val toExpr = expr
    override val absType = expr.typ
  }

  /**
   * Runs every sanity check before any generation step and throws Typeerror on the first failure.
   * The current signature is set globally during generation and is left at the enriched signature
   * afterwards.
   */
  def mkdataasmrefinementspec(specName : String,
                              expSpec : Spec, impSpec : Spec,
                              usedspeclist : List[Spec], comment : String,
                              csig : Csignature, procMappings : List[ProcOrProgMapping],
                              abstractionPred : Expr, internalEquivalence : Option[Expr], crashRestriction : Option[Expr],
                              theoremlist : List[Theorem], pretheoremlist : List[PreTheorem], lemmaVariants : List[LemmaVariant],
                              contracttheoremlist : List[ContractTheorem], contractFinding : Option[FindBaseContracts],
                              labassertions : List[LabelRangedAssertions0]) : Spec =
  {
    /***** First step: Sanity checks *****/

    val exportSpec : DataASMSpec7 = expSpec match {
      // Reduced and renamed Data ASMs are unwrapped to their underlying DataASMSpec7, so every
      // later check works on the same representation.
      case ds : DataASMSpec7 => ds
      case rds : ReducedDataASMSpec => rds.reduceddataasm
      case rds : DataASMRenamingSpec => rds.renamedASM
      case _ => throw Typeerror(List("Export specification of a Data ASM refinement specification must be a Data ASM specification"))
    }
    val importSpec : DataASMSpec7 = impSpec match {
      case ds : DataASMSpec7 => ds
      case rds : ReducedDataASMSpec => rds.reduceddataasm
      case rds : DataASMRenamingSpec => rds.renamedASM
      case _ =>  throw Typeerror(List("Import specification of a Data ASM refinement specification must be a Data ASM specification"))
    }

    val abstractionRel : DataASMAbstractionRelation = abstractionPred match {
      // Only a Lambda at the top level selects the lambda form; any other expression is taken as a
      // relation directly over state variables.
      case Lambda(lambdavars, lambdaexpr) => LambdaAbstractionRelation(lambdavars, lambdaexpr)
      case _ => StandardAbstractionRelation(abstractionPred)
    }

    //Check that abstraction relation is a boolean expression
    if (abstractionRel.absType != GlobalSig.bool_type)
      throw Typeerror(List(xformat("Abstraction relation is not an expression of type bool: ~A", abstractionRel.toExpr)))

    //Check that crash restriction is a boolean expression
    if (crashRestriction.isDefined) {
      // get is reached only after isDefined has held.
      if (crashRestriction.get.typ != GlobalSig.bool_type)
        throw Typeerror(List(xformat("Crash state restriction is not an expression of type bool: ~{~A^, }", crashRestriction.get)))
    }

    //In case export is concurrent, import must be concurrent as well
    if (exportSpec.dataasmtype.isConcurrent && !importSpec.dataasmtype.isConcurrent)
      throw Typeerror("Can not refine a concurrent data asm by a sequential one!")

    // finalImport decides the generation path below: direct refinement POs when it is true,
    // linearization POs when it is false.
    val finalImport = importSpec.dataasmtype.isFinal

    //Check that export is final
    if (!exportSpec.dataasmtype.isFinal)
      throw Typeerror(xformat("Data ASM ~A is not final", exportSpec.name))
    if (exportSpec.nonatomicInterface.nonEmpty)
      throw Typeerror(xformat("The data asm ~A still has non-atomic operations ~A", exportSpec.name, exportSpec.nonatomicInterface))

    //A final import must not have non-atomic operations
    if(finalImport){
      if (importSpec.nonatomicInterface.nonEmpty)
        throw Typeerror(xformat("The data asm ~A still has non-atomic operations ~A", importSpec.name, importSpec.nonatomicInterface))
    }

    //Checks based on type of abstraction relation
    abstractionRel match {
      case LambdaAbstractionRelation(lambdavars, abstraction) => {
        // Duplicate lambda variables would make the positional split of export and import state
        // ambiguous.
        if (lambdavars.distinct != lambdavars)
          throw Typeerror(List(xformat("Variables of lambda expression are not distinct: ~A", lambdavars), "dynamic type error in mkdataasmrefinementspecwithlambda"))

        val flexlambdavars = lambdavars.filter(_.flexiblep)
        if (flexlambdavars.nonEmpty)
          throw Typeerror(List(xformat("Lambda vars have to be static, but some are not: ~A", flexlambdavars), "dynamic type error in mkdataasmrefinementspecwithlambda"))

        val lambdatyplist = lambdavars.map(_.typ)
        // Lambda variables must match the export state followed by the import state, position by
        // position. The splitAt further down relies on this order.
        val originalstatevars = exportSpec.globalFullStateWithoutTid ++ importSpec.globalFullStateWithoutTid
        val originaltyplist = originalstatevars.map(_.typ)
        if (lambdatyplist != originaltyplist)
          throw Typeerror(List(xformat("Types of lamda variables and state variables are not identical: ~A -> ~A", lambdatyplist, originaltyplist), "dynamic type error in mkdataasmrefinementspecwithlambda"))

        // The lambda body may mention only its own bound variables; real state variables are tied
        // to the lambda variables by position.
        val disallowedVars = abstraction.free.toSet -- lambdavars.toSet
        if (disallowedVars.nonEmpty)
          throw Typeerror(List("The abstraction relation may only contain lambda variables, but contains " + disallowedVars.map(xpp(_)).mkString("{", ", ", "}")) :+ "dynamic type error in mkdataasmrefinementspec")
      }
      case StandardAbstractionRelation(abstraction) => {

        //Check that abstraction use only flexible variables of the two systems
        val commonstatevars = exportSpec.globalFullStateWithoutTid intersect importSpec.globalFullStateWithoutTid
        // Without a lambda, the relation names the real state variables, so the two machines must
        // not share any of them.
        if (commonstatevars.nonEmpty)
          throw Typeerror(List(xformat("The export and import ASM share common state variables ~A", commonstatevars)))
        val disallowedVars = abstraction.free.toSet -- (
          exportSpec.globalFullStateWithoutTid ++ importSpec.globalFullStateWithoutTid
          ).toSet
        if (disallowedVars.nonEmpty)
          throw Typeerror(List("The abstraction relation may only contain state variables from the import and export specification and their submachines, but contains " + disallowedVars.map(xpp(_)).mkString("{", ", ", "}")) :+ "dynamic type error in mkdataasmrefinementspec")
      }
    }

    val concretemappedprocs = procMappings.map(_.concreteProc)
    // ProgMapping entries have no abstract procedure, so only the two procedure-mapping kinds
    // contribute here.
    val abstractmappedprocs = procMappings.filterType[ProcMapping].map(_.abstractProc) ++
      procMappings.filterType[ProcMappingWithLPs].map(_.abstractProc)

    //Each procedure is mapped at most once
    if (concretemappedprocs.distinct != concretemappedprocs)
      // diff keeps the extra occurrences: for [a, b, a], diff with [a, b] reports [a].
      throw Typeerror(List(xformat("Concrete procedures ~A are mapped more than once.", concretemappedprocs.diff(concretemappedprocs.distinct))))

    if (abstractmappedprocs.distinct != abstractmappedprocs)
      throw Typeerror(List(xformat("Abstract procedures ~A are mapped more than once.", abstractmappedprocs.diff(abstractmappedprocs.distinct))))

    //Add missing public procedure mappings with the same name
    val xmissing = exportSpec.interface.diff(abstractmappedprocs)
    val added : List[ProcMapping] = xmissing.flatMap(aproc => {
      // Names are compared after dropping as many characters as the spec name has. For example,
      // with export ASM "Abs" and import ASM "Conc", "Absread" and "Concread" both reduce to
      // "read" and are paired.
      val aname = aproc.procsym.name.substring(exportSpec.name.name.length)
      val cprocOpt = importSpec.interface.find(cproc => {
        val cname = cproc.procsym.name.substring(importSpec.name.name.length)
        aname == cname
      })
      cprocOpt match {
        case Some(cproc) => List(ProcMapping(cproc, aproc))
        case None => List()
      }
    })
    val importSpecInternals = importSpec.internal
    val exportSpecInternals = exportSpec.internal
    //Unmapped internal procedures of the import are mapped to empty programs
    val addedinterrnal = detdifference_eq(importSpecInternals, concretemappedprocs).map(ProgMapping(_, kiv.prog.Skip))

    //Check that all public procedures are mapped
    val addedabstractprocs = added.map(_.abstractProc)
    // A public abstract procedure is missing when it has neither an explicit mapping nor a
    // same-name concrete counterpart.
    val missing = detdifference_eq(xmissing, addedabstractprocs)
    if (missing.nonEmpty)
      throw Typeerror(List(xformat("Not all public procedures are mapped. Missing: ~{~A~^,~}", missing.map(_.procsym))))

    // Explicit mappings come first, then name-based ones, then the Skip mappings for internal
    // procedures.
    val extprocmappings : List[ProcOrProgMapping] = procMappings ++ added ++ addedinterrnal

    //Check that init and recover are mapped to their counterparts
    //Check well-sortedness of procedures
    //Check that internal procedures are mapped to internal procedures or programs
    for (procren <- extprocmappings) {
      val cproc = procren.concreteProc
      val iscinit = cproc == importSpec.initproc.proc
      val iscrecover = importSpec.crash.recoveryproc.map(_.proc).contains(cproc)
      // A ProgMapping never counts as init or recovery, so a concrete init or recovery mapped to a
      // program fails the checks below.
      val (isainit, isarecover) = procren match {
        case ProcMapping(_, aproc) => (aproc == exportSpec.initproc.proc, exportSpec.crash.recoveryproc.map(_.proc).contains(aproc))
        case _ =>  (false, false)
      }

      // The check works in both directions: concrete init to non-init fails, and non-init to
      // abstract init fails too.
      if (iscinit != isainit)
        throw Typeerror(List(xformat("Initialization may only refine initialization: ~A", procren)))
      if (iscrecover != isarecover)
        throw Typeerror(List(xformat("Recovery may only refine recovery: ~A", procren)))

      //Procedure actually exists in concrete machine
      if (!(importSpec.interface ++ importSpec.internal).contains(cproc))
        throw Typeerror(List(xformat("Interface of Data ASM ~A does not contain procedure ~A or the procedure is not public, but it is mapped",
          importSpec.name, cproc)))

      //Procedure actually exists in abstract machine
      procren match {
        case ProcMapping(cproc, aproc) => {
          if (!(exportSpec.interface ++ exportSpec.internal).contains(aproc))
            throw Typeerror(xformat("Interface of Data ASM ~A does not contain procedure ~A or the procedure is not public, but it is mapped",
              exportSpec.name, aproc))

          // Declarations are looked up by reference identity (eq). The get assumes each mapped
          // procedure has a declaration in its own ASM.
          check_proctype(cproc, importSpec.decllist.find(x => x.declprocdecl.proc eq cproc).get.declprocdecl, importSpec.globalFullState,
            aproc, exportSpec.decllist.find(x => x.declprocdecl.proc eq aproc).get.declprocdecl, exportSpec.globalFullState)
        }
        case ProcMappingWithLPs(cproc, aproc, lps) => {
          // The same condition is rejected again after the loop with a user-facing message; this
          // one fires first when such a mapping is present.
          if(finalImport)
            throw Typeerror("Internal error: sequential/atomic import is incompatible with defined linearization points")
          if (!(exportSpec.interface ++ exportSpec.internal).contains(aproc))
            throw Typeerror(xformat("Interface of Data ASM ~A does not contain procedure ~A or the procedure is not public, but it is mapped",
              exportSpec.name, aproc))

          check_proctype(cproc, importSpec.decllist.find(x => x.declprocdecl.proc eq cproc).get.declprocdecl, importSpec.globalFullState,
            aproc, exportSpec.decllist.find(x => x.declprocdecl.proc eq aproc).get.declprocdecl, exportSpec.globalFullState)
        }
        case ProgMapping(_, prog) => {
          val progvars = prog.vars
          // A replacement program may touch only the abstract machine's state, excluding the
          // thread id.
          val othervars = detdifference_eq(progvars, exportSpec.globalFullStateWithoutTid)
          if (othervars.nonEmpty) throw Typeerror(List(xformat("Mapped abstract program contains non-state variables ~A.", othervars)))
        }
      }

      //internal procedure need to be mapped to internal procedure or program
      if (importSpecInternals.contains(cproc)) {
        procren match {
          case ProcMapping(_, aproc) => {
            if (!exportSpecInternals.contains(aproc))
              throw Typeerror(List(xformat("Internal procedure ~A of ASM ~A must be mapped to a program or an internal procedure of the ASM ~A.",
                cproc.procsym, importSpec.name, exportSpec.name)))
          }
          case _ => ()
        }
      }

    }

    //Create variable lists for further tests
    val (abstraction, expsubst, impsubst) = abstractionRel match {
      case LambdaAbstractionRelation(lambdavars, expr) => {
        // The first part of the lambda variables stands for the export state and the rest for the
        // import state. For example, with 2 export and 3 import state variables, [a1, a2, c1, c2,
        // c3] splits into [a1, a2] and [c1, c2, c3].
        val (explambdavars, implambdavars) = lambdavars.splitAt(exportSpec.globalFullStateWithoutTid.length)
        (expr, explambdavars, implambdavars)
      }
      case StandardAbstractionRelation(expr) =>
        (expr, exportSpec.globalFullStateWithoutTid, importSpec.globalFullStateWithoutTid)
    }

    // The partition uses only the user-given mappings; the mappings added above are plain
    // ProcMappings or ProgMappings and never carry linearization points.
    val (procmappingswithlps, restmappings) = procMappings.partitionType[ProcMappingWithLPs]

    if(procmappingswithlps.nonEmpty && finalImport)
      throw Typeerror("No linearization points allowed for import specification with atomic operations")

    // A final import needs no linearization map and adds no procedures. Otherwise both the map and
    // extra procedures come from the LP mappings.
    val (linearizationMap, extprocs) = if(finalImport){
      (Map(), List())
    } else {
      LinearizationPOs.generateLinearizationMap(procmappingswithlps, exportSpec, importSpec)
    }

    //Temporary enriched specification over the signature extended by the generated procedures
    val csigwithextprocs = csig.copy(proccommentlist = detunion(csig.proccommentlist, extprocs.map(x => (x, ""))))
    val enriched0 = mkenrichedspec("", usedspeclist, csigwithextprocs, List(), List(), List(), List(), "", List())

    // The abstraction is checked as a sequent with empty antecedent and the relation as its only
    // succedent formula.
    if (!TreeConstrs.mkseq(List(), List(abstraction)).
      check_currentsig_seq(enriched0.specsignature.toCurrentsig)) {
      throw Typeerror(List("abstraction predicate not valid over the signature",
        "dynamic type error in mkdataasmrefinementspec"))
    }

    internalEquivalence match {
      case Some(internalequiv) => {
        val vars = internalequiv.free
        // The internal equivalence relates abstract states only, so it may use nothing outside the
        // export state without the thread id.
        val additionalvars = detdifference_eq(vars, exportSpec.globalFullStateWithoutTid)
        if (additionalvars.nonEmpty)
          throw Typeerror(List(xformat("internal equivalence relation contains variables ~A that are not part of the state of the ASM ~A.",
            additionalvars, exportSpec.name)))

        if (!TreeConstrs.mkseq(List(), List(internalequiv)).
          check_currentsig_seq(enriched0.specsignature.toCurrentsig))
          throw Typeerror(List("internal equivalence relation not valid over the signature",
            "dynamic type error in mkdataasmrefinementspec"))
      }
      case _ => ()
    }

    //Check crash conditions
    if(exportSpec.crash.crashpred.isDefined) {
      // An abstract crash predicate requires every submachine of the import to be crash-neutral.
      val wocrashneutralitysubs = importSpec.submachines.filterNot(_.crash.withcrashneutrality)
      if(wocrashneutralitysubs.nonEmpty){
        throw Typeerror(List(xformat("The submachines ~A of the Data ASM ~A are not crash-neutral",
          wocrashneutralitysubs.map(_.name), importSpec.name)))
      }
    }

    /***** Second step: Generate POs and theorems *****/

    DefNewSig.setcurrentsig(enriched0.specsignature)

    crashRestriction match {
      case Some(restriction) =>
        // impsubst is either the import state variables or, for a lambda relation, the lambda
        // variables standing for them. The restriction may use nothing else.
        val usedForbidden = detdifference_eq(restriction.free, impsubst)
        if (usedForbidden.nonEmpty) {
          throw Typeerror(xformat("Recovery restriction may only access state variables of import machine but uses ~A", usedForbidden))
        }
      case None => ()
    }

    // Both branches return declarations, obligations and an enriched specification. The final
    // branch adds no declarations and keeps enriched0.
    val (decllist, obligations, enriched) = if(finalImport){
      // Generate POs
      val refinementPOs = new RefinementPOs(exportSpec, importSpec, abstraction,
        expsubst, impsubst, internalEquivalence, crashRestriction, enriched0.specsignature.varlist)
      val obligations = refinementPOs.generate_asmrefinement_obligations(extprocmappings)
      (List(), obligations, enriched0)
    } else {
      LinearizationPOs.generateLinearizationPOs(exportSpec, importSpec, procmappingswithlps, restmappings, extprocmappings,
        abstraction, extprocs, csig, linearizationMap, usedspeclist)
    }

    //Reset current signature since it may have been be modified
    DefNewSig.setcurrentsig(enriched.specsignature)

    // Generate LemmaVariants
    val variantTheorems = {
      // Variants are grouped by base lemma name, and a variant without a base lemma aborts the
      // whole build.
      val groupedVariants : Map[String, List[LemmaVariant]] = lemmaVariants.groupBy {
        case LemmaVariant(_, variantName, _, baselemmaNameOpt) => baselemmaNameOpt match {
          case None => throw Typeerror(xformat("Could not Generate lemma variant '~A' since no base lemma is defined.", variantName))
          case Some(baselemmaName) => baselemmaName
        }
      }

      groupedVariants.toList.flatMap {
        case (baselemmaName, variants) =>
          val baselemmaOpt = theoremlist.find(_.theoremname == baselemmaName)
          if (baselemmaOpt.isDefined) {
            val baselemma = baselemmaOpt.get
            val prebaselemmaOpt = pretheoremlist.find(_.theoremname.str == baselemmaName)

            val variantZips : List[(LemmaVariant, Option[PreLemmaVariant])] = for(variant <- variants) yield {
              // A parsed variant is searched for only when the parsed base lemma is a sequent
              // theorem; an absent parsed base lemma just gives None.
              val prebaselemmavariantOpt = prebaselemmaOpt match {
                case None => None
                case Some(prelemma : PreSeqTheorem) => prelemma._prelemmavariants.find(_.variantName.str == variant.variantName)
                case Some(_) => throw Typeerror(xformat("Could not Generate lemma variants for base lemma '~A' since it is not a SeqTheorem.", baselemmaName))
              }
              (variant, prebaselemmavariantOpt)
            }

            baselemma.generateLemmaVariants(variantZips)
          } else
            throw Typeerror(xformat("Could not Generate lemma variants for base lemma '~A' since it could not be found.", baselemmaName))
      }
    }

    for(theo <- variantTheorems){
      if (!theo.theoremseq.check_currentsig_seq(enriched.specsignature.toCurrentsig)) {
        // The parsed variant whose original lemma name matches supplies a source location for the
        // error, when one exists.
        val prevariant = pretheoremlist.flatMap(_.prelemmavariants).find(pv => pv.origLemmaName.isDefined && pv.origLemmaName.get.str == theo.theoremname)
        throw Typeerror("Generated lemma variant theorem '" + theo.theoremname + "' not valid over the signature.", prevariant.map(_.variantName.loc))
      }
    }

    // Generate Theorems from contracts
    val contractTheorems = contractFinding match {
      case None => List()
      case Some(finding) => {
        val contractZips : List[(ContractTheorem, Option[PreContractTheorem])] = for(contract <- contracttheoremlist) yield {
          // The cast is guarded by contracttheoremp, which selects parsed contract theorems of the
          // same name.
          val precontractOpt = pretheoremlist.find(pt => pt.contracttheoremp && pt.theoremname.str == contract.theoremname).map(_.asInstanceOf[PreContractTheorem])
          (contract, precontractOpt)
        }
        // Contract theorems are derived from the obligations generated above, so this step has to
        // come after PO generation.
        GenerateContractTheorems.generateTheoremsFromContracts(contractZips, obligations, finding)
      }
    }

    for(theo <- contractTheorems){
      if (!theo.theoremseq.check_currentsig_seq(enriched.specsignature.toCurrentsig)) {
        val preTheoLoc = pretheoremlist.find(pt => pt.theoremname.str == theo.theoremname).map(_.theoremname.loc)
        throw Typeerror("Generated contract theorem '" + theo.theoremname + "' not valid over the signature.", preTheoLoc)
      }
    }

    // Only the annotations and labels are kept; the first result is discarded.
    val (_, annotations, speclabels) = {
      if(!finalImport){
        // Top-level cut assertions of the import that refer to rely-guarantee obligations
        // become weak assumptions scoped to this specification

        val importassertions = importSpec.labassertions
        val impspecname = importSpec.specname

        // Names of rely-guarantee obligations are recognised by the "rg-" prefix, and the bare
        // prefix alone does not count.
        val rgObligationNames = importSpec.obligations.map(_.theoremname).filter
        { s => (s.length > 3 && s.substring(0, 3) == "rg-") }

        // Top-level assertions belong to the import spec itself with an empty instance name; all
        // others pass through unchanged.
        val (topassertions, restassertions) = importassertions.partition(
          x => x.specname == impspecname && x.instname == "")

        // Of each top-level entry, only cut assertions whose scope names an rg obligation survive.
        // They become weak assumptions scoped to this spec, and entries with none are dropped.
        val topassumeassertions = topassertions.flatMap(la => {
          val cutassertions = la.assertions.filter(asn =>
            asn.anycutassertp && asn.scope.scopeContainsSomeProofname(rgObligationNames))
          if(cutassertions.isEmpty){
            None
          } else {
            Some(LabelRangedAssertions0(specName, "", la.labelrangelist,
              cutassertions.map(asn => WeakAssumeAssertion(SpecScope(List(specName)), asn.cutfma))))
          }
        })

        // In the non-final case, the annotation sources include every spec in the import's spec
        // list, not only the two machines.
        SpecAssertions.extractAnnotations(specName, enriched.rawdecllist,
          labassertions ::: topassumeassertions ::: restassertions,
          SpecAssertions.annotations_speclist(exportSpec :: importSpec.speclist),
          SpecAssertions.labvars_speclist(List(exportSpec, importSpec)))
      } else {

      SpecAssertions.extractAnnotations(specName, enriched.rawdecllist,
        labassertions,
        SpecAssertions.annotations_speclist(List(exportSpec, importSpec)),
        SpecAssertions.labvars_speclist(List(exportSpec, importSpec)))
      }
    }

    // Generated theorems are the variant theorems followed by the contract theorems. The available
    // submachines are the union of those of both original specs, taken before unwrapping.
    DataASMRefinementSpec6(specName, exportSpec, importSpec, extprocmappings,
      abstractionRel.toExpr, internalEquivalence, crashRestriction, csigwithextprocs,
      obligations, theoremlist, contracttheoremlist, lemmaVariants, variantTheorems ++ contractTheorems,
      enriched.speclist, detunion(impSpec.availablesubmachines_direct, expSpec.availablesubmachines_direct), decllist, annotations, labassertions,
      comment,
      enriched.specparamsignature, enriched.specparamaxioms, enriched.specparamdecls,
      enriched.specsignature,
      detunionmap((_: Spec).specgens)(enriched.speclist),
      enriched.specaxioms, enriched.specdecls, speclabels)
  }

}
