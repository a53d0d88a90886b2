package kiv.lemmabase

import kiv.expr.{Boxe, Diae, Expr, FormulaFct, Sdiae}
import kiv.expr.FormulaPattern.Progfma
import kiv.instantiation.Instlist
import kiv.parser.{Location, PreContractTheorem, PreSeqTheorem, PreSpec, PreTheorem}
import kiv.prog.{Annotated, Call, CallAssertion, Comp, ContractAssertion, Labeled3, Prog, ProofScope}
import kiv.proof.Seq
import kiv.spec._
import kiv.util.{Primitive, Typeerror}

import scala.annotation.tailrec

/**
 * Extension of spec class with a method for finding contracts.
 * @see GenerateContractTheorems
 */
trait FindBaseContracts {

  /**
   * Finds a base theorem for a generated contract theorem.
   * @param baseContractName The name of the base contract.
   * @param specnameOpt The name of the specification from where to use the base contract, if any.
   * @param extratheorems Additional theorems usable as base contracts.
   * @param baseContractNameLocOpt Optionally, a Location referring to the place where the base contract is mentioned.
   * @return the theorem that can be used as a base contract
   * @throws Typeerror if the base contract cannot be found, with a message adequately describing the situation.
   */
  def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    // This is the default for spec types without contract support, so it always throws. Both spec
    // traits supply their own lookup with extra parameters.
    throw Typeerror("Cannot find contract '" + baseContractName + "'.\n" +
      "Cause: current specification type does not support generation of contract theorems.", baseContractNameLocOpt)
}

/** Implementation for all real specs */
trait FindBaseContractsSpec extends FindBaseContracts {
  // The self type lets the type matches below test this object against the concrete spec classes.
  self: Spec =>
  protected def findBaseContract(baseContractName: String, specnameOpt: Option[String],
                                 toplevelTheorems: List[Theorem], extraTheorems: List[Theorem],
                                 subSpecs: List[Spec], baseContractNameLocOpt: Option[Location]): Theorem = {
    specnameOpt match {
      case None =>
        // Top-level theorems are searched before the extra ones, and the first name match wins.
        val contractOpt = (toplevelTheorems ++ extraTheorems).find(_.theoremname == baseContractName)
        contractOpt match {
          case Some(theorem) => theorem
          case None =>
            throw Typeerror("Cannot find theorem with name '" + baseContractName +
              "' in current specification.", baseContractNameLocOpt)
        }
      case Some(specName) =>
        GenerateContractTheorems.findTheoremForContract(specName, baseContractName, subSpecs)
          .getOrElse(throw Typeerror("Cannot find theorem with name '" + baseContractName +
            "' in specification '" + specName + "'.", baseContractNameLocOpt))
    }
  }

  /**
   * Find a contract theorem with a given name in the current or a given parent specification.
   * @param spec The specification to look in (when it is not the name of the current spec).
   * @param theorem The name of the contract theorem.
   * @return the contract theorem, if found.
   */
  def findContractTheoremByName(spec: String, theorem: String): Option[Theorem] =
    // The current spec's own name means searching its own axioms and theorems. Any other name is
    // delegated to the sub-specs this spec type holds, and a type with none listed yields None.
    if (specname == spec) findContractTheoremByName(theorem)
    else this match {
      case _: BasicSpec3 => None
      case _: GenSpec4 => GenerateContractTheorems.findTheoremForContract(spec, theorem, usedspeclist)
      case _: GendataSpec5 => GenerateContractTheorems.findTheoremForContract(spec, theorem, usedspeclist)
      case _: BasicdataSpec4 => GenerateContractTheorems.findTheoremForContract(spec, theorem, usedspeclist)
      case _: EnrichedSpec4 => GenerateContractTheorems.findTheoremForContract(spec, theorem, speclist)
      case _: DataASMSpec7 =>  GenerateContractTheorems.findTheoremForContract(spec, theorem, speclist)
      case _: ASMSpec4 =>  GenerateContractTheorems.findTheoremForContract(spec, theorem, speclist)
      case _: RuleSpec5 => GenerateContractTheorems.findTheoremForContract(spec, theorem, speclist)
      case cspec: ComplexSpec4 =>
        // Only the entries whose flag is true are searched.
        val specs = cspec.extintusedspeclist.filter(_._2).map(_._1)
        GenerateContractTheorems.findTheoremForContract(spec, theorem, specs)
      case rspec: DataASMRefinementSpec6 =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(rspec.exportspec, rspec.importspec))
      case rspec: DataASMReductionSpec6 =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(rspec.basespec, rspec.dataasm))
      case rspec: ReducedDataASMSpec =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(rspec.reductionspec))
      case _: AutomatonSpec9 =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, speclist)
      case aspec: AutomatonProofs =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(aspec.basespec))
      case aspec: AutomatonRefinement2 =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(aspec.exportautspec, aspec.importautspec))
      case _ => None
    }

  /**
   * Find a contract theorem with a given name in the current specification.
   * @param theorem The name of the contract theorem.
   * @return the contract theorem, if found.
   */
  private def findContractTheoremByName(theorem: String): Option[Theorem] = {
    // Only these listed spec types provide theorems by their own name. The types mapped to Nil
    // never match here.
    val theorems = this match {
      case spec: BasicSpec3 => spec.axiomlist ++ spec.theoremlist
      case spec: EnrichedSpec4 => spec.axiomlist ++ spec.theoremlist
      case spec: GenSpec4 => spec.axiomlist ++ spec.theoremlist
      case spec: ComplexSpec4 =>  spec.axiomlist ++ spec.theoremlist
      case spec: DataASMSpec7 =>
        // For this type, proof obligations and derived theorems can also serve as base contracts.
        spec.axiomlist ++ spec.theoremlist ++ spec.obligations ++ spec.derivedtheoremlist.map(_.theorem)
      case spec: DataASMReductionSpec6 => spec.obligations
      case rspec: ReducedDataASMSpec =>
        rspec.reduceddataasm.axiomlist ++ rspec.reduceddataasm.theoremlist ++ rspec.reduceddataasm.obligations
      case _: RenamedSpec5 => Nil
      case _: ActualizedSpec5 => Nil
      case _: InstantiatedSpec5 => Nil
      case spec: ASMSpec4 => Nil
      case spec: BasicdataSpec4 => Nil
      case spec: GendataSpec5 => Nil
      case spec: RuleSpec5 => Nil
      case spec: DataASMRefinementSpec6 => Nil
      case spec: AutomatonSpec9 => spec.theoremlist
      case spec: AutomatonProofs => spec.theoremlist
      case spec: AutomatonRefinement2 => spec.theoremlist
      case aspec: DataASMRenamingSpec =>
        aspec.renamedASM.axiomlist ++ aspec.renamedASM.theoremlist ++ aspec.renamedASM.obligations ++
          aspec.renamedASM.derivedtheoremlist.map(_.theorem)
    }
    theorems.find(_.theoremname == theorem)
  }
}

/** Implementation for parsed (pre-)specs */
trait FindBaseContractsPreSpec extends FindBaseContracts {
  self: PreSpec =>
  protected def findBaseContract(baseContractName: String, specnameOpt: Option[String],
                                 toplevelTheorems: List[PreTheorem], extraTheorems: List[Theorem],
                                 subSpecs: List[Spec], baseContractNameLocOpt: Option[Location]): Theorem = {
    specnameOpt match {
      case None =>
        // Only a sequent theorem is converted here. A top-level entry of any other kind with this
        // name, such as a contract, falls through to the extra theorems, where already generated
        // contract theorems are found.
        toplevelTheorems.find(_.theoremname.str == baseContractName) match {
          case Some(contract: PreSeqTheorem) => contract.toTheorem
          case _ =>
            extraTheorems.find(_.theoremname == baseContractName) match {
              case Some(contract) => contract
              case None =>
                throw Typeerror("Cannot find theorem with name '" + baseContractName +
                  "' in current specification.", baseContractNameLocOpt)
            }
        }
      case Some(specName) =>
        GenerateContractTheorems.findTheoremForContract(specName, baseContractName, subSpecs)
          .getOrElse(throw Typeerror("Cannot find theorem with name '" + baseContractName +
          "' in specification '" + specName + "'.", baseContractNameLocOpt))
    }
  }
}

object GenerateContractTheorems {

  /**
   * Find a contract theorem with a given name in a list of specifications.
   * Searches recursively in used specifications.
   * @param spec The specification to look in.
   * @param theorem The name of the contract theorem.
   * @return the contract theorem, if found.
   */
  @tailrec
  def findTheoremForContract(spec: String, theorem: String, speclist: List[Spec]): Option[Theorem] = speclist match {
    // An empty spec list, or one with no match, yields None, which callers turn into a Typeerror.
    case Nil => None
    case headspec :: restspecs =>
      // This call may recurse into the used specs of headspec. @tailrec covers only the walk along
      // the list, and the first spec in list order that yields a match wins.
      val headmatch = headspec.findContractTheoremByName(spec, theorem)
      if (headmatch.isDefined) headmatch
      else findTheoremForContract(spec, theorem, restspecs)
  }

  /**
   * Generates the contract theorems for given contracts. Sorts the contracts based on their usage as base-contracts.
   * @param contracts The contract theorems to generate theorems for, along with their (optional) parser versions.
   * @param extraTheorems Additional theorems to search base-contracts in.
   * @param contractFinding an implementation to find the base-contracts
   * @return the generated contract theorems.
   */
  def generateTheoremsFromContracts(contracts: List[(ContractTheorem, Option[PreContractTheorem])],
                                    extraTheorems: List[Theorem], contractFinding: FindBaseContracts): List[Theorem] = {
    val preContractMap = contracts.toMap
    val sortedContractTheorems = sortContractTheoremsByDependency(Primitive.fsts(contracts))

    def genTheorems(sortedContractTheorems: List[ContractTheorem], extraTheorems: List[Theorem]): List[Theorem] =
      sortedContractTheorems match {
        case Nil => Nil
        case contractTheorem :: restContractTheorems =>
          val genTheorem = generateTheoremFromContract(contractTheorem,
            preContractMap.getOrElse(contractTheorem, None), extraTheorems, contractFinding)
          // Each generated theorem is appended to the pool that later base-contract lookups
          // search. A contract strengthening another contract of the same list can then find the
          // generated version, provided the base was sorted earlier.
          genTheorem :: genTheorems(restContractTheorems, extraTheorems :+ genTheorem)
    }

    genTheorems(sortedContractTheorems, extraTheorems)
  }

  /**
   * Generates the contract theorem for a given contract.
   * @param contract The contract theorem to generate a theorem for.
   * @param preContract The same contract in its parser form, optionally.
   * @param extraTheorems Additional theorems to search the base-contract in.
   * @param contractFinding An implementation to find the base-contract.
   * @return The generated contract theorem.
   */
  def generateTheoremFromContract(contract: ContractTheorem, preContract: Option[PreContractTheorem],
                                  extraTheorems: List[Theorem], contractFinding: FindBaseContracts): Theorem = {
    val ContractTheorem(theoremname, baseContractName, specnameOpt, precondOpt, postcondOpt,
    withannotationp, usedfors, theoremcomment) = contract
    // The location exists only when the parser form is given. Otherwise every Typeerror raised
    // below carries no location.
    val baseContractNameLocOpt = preContract.map(_.theoremtostrengthen.loc)
    val baseContract = contractFinding.findBaseContract(baseContractName, specnameOpt,
      extraTheorems, baseContractNameLocOpt)

    val newContractSeq = generateSeqForContractTheorem(theoremname, baseContract,
      precondOpt, postcondOpt, withannotationp, specnameOpt, baseContractNameLocOpt)
    // The generated theorem keeps the contract's name, usedfors and comment. Only the sequent is
    // new.
    Theorem(theoremname, newContractSeq, usedfors, theoremcomment)
  }

  /**
   * Sort contract theorems by dependency, such that if contract A is used as a base contract for B,
   * then A comes before B in the sorted list.
   * @param theorems the unsorted list of contract theorems.
   * @return the sorted list.
   */
  private def sortContractTheoremsByDependency(theorems: List[ContractTheorem]): List[ContractTheorem] = {
    /**
     * Returns true if theorem1 is used as a base contract for theorem2.
     */
    def isBaseContractFor(theorem1: ContractTheorem, theorem2: ContractTheorem): Boolean = theorem2.specname match {
      // A contract naming another spec takes its base from the sub-specs, so it never depends on
      // an entry of this list.
      case Some(_) => false /* base contract comes from other spec, so it's not in our list */
      case None => theorem2.theoremtostrengthen == theorem1.theoremname
    }

    // Each contract is preceded by the chain of its base contracts within this list; otherwise the
    // order of the list is kept. A contract already in the chain ends it, so a cycle cannot loop.
    def withBases(theorem: ContractTheorem, seen: List[ContractTheorem]): List[ContractTheorem] =
      theorems.find(base => isBaseContractFor(base, theorem) && !seen.contains(base)) match {
        case Some(base) => withBases(base, base :: seen) :+ theorem
        case None => List(theorem)
      }

    theorems.flatMap(theorem => withBases(theorem, List(theorem))).distinct
  }

  /**
   * Generates the sequent of a contract theorem from that of its base-contract
   * and the information in the contract theorem.
   * @param baseContract The parent contract that is being strengthened.
   * @param precondOpt Additional precondition.
   * @param postcondOpt Additional postcondition.
   * @param withannotationp Whether to add an annotation to the program.
   * @param specNameOpt The specification to look for the contract theorem in, if any.
   * @param baseContractLoc Optionally a parser location for use in error messages if the base contract doesn't have the required shape.
   * @return The generated contract sequent: Strengthened pre- and postcondition and optionally with annotation enforcing side conditions.
   */
  private def generateSeqForContractTheorem(newContractName: String, baseContract: Theorem, precondOpt: Option[Expr],
                                            postcondOpt: Option[Expr], withannotationp: Boolean,
                                            specNameOpt: Option[String], baseContractLoc: Option[Location]): Seq = {
    /**
     * Generate ContractAssertion for the annotation in the generated theorem
     * @param newContractName The name of the new contract being declared.
     * @param baseContract The base contract being strengthened.
     * @param specNameOpt The specification in which the base contract is found.
     */
    def mkcontractassertion(newContractName: String, baseContract: Theorem, specNameOpt: Option[String]) = {
      // The same scope, holding just the new contract's name, is used for both the contract
      // assertion and its call assertion. The instantiation list is empty.
      val scope = ProofScope(List(newContractName))
      ContractAssertion(scope, specNameOpt, None, baseContract.theoremname, Instlist(Map(), Map()),
        Some(CallAssertion(scope)))
    }

    /**
     * Extract the relevant part of a program: Cut leading annotations and labels, for contracts.
     * @param prog The program to clean.
     * @param baseContract The base contract being strengthened.
     * @param baseContractLoc Optionally a parser location for use in error messages if the base contract doesn't have the required shape.
     * @return The remaining program that actually starts with the base contract call, without labels or annotations.
     */
    @tailrec
    def getCleanContractProg(prog: Prog, baseContract: Theorem, baseContractLoc: Option[Location]): Prog = prog.split_leadingstm match {
      // Cleaning stops as soon as the leading statement is a call, whether alone or followed by
      // more statements. The whole remaining program is returned, not only the call.
      case Call(_, _) => prog
      case Comp(Call(_, _), _) => prog
      // An annotation wrapping a program is unwrapped, and the search continues inside it.
      case Annotated(_, _, _, Some(prg)) =>
        if (!prg.progp) throw Typeerror("Contract '" + baseContract.theoremname +
          "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
        getCleanContractProg(prg.asInstanceOf[Prog], baseContract, baseContractLoc)
      // A standalone annotation is skipped, and the search continues with the statements after it.
      case Comp(Annotated(_, _, _, None), prg) =>
        if (!prg.progp) throw Typeerror("Contract '" + baseContract.theoremname +
          "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
        getCleanContractProg(prg.asInstanceOf[Prog], baseContract, baseContractLoc)
      // A label wrapping a program is unwrapped in the same way as an annotation.
      case Labeled3(_, _, _, _, Some(prg)) =>
        if (!prg.progp) throw Typeerror("Contract '" + baseContract.theoremname +
          "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
        getCleanContractProg(prg.asInstanceOf[Prog], baseContract, baseContractLoc)
      case Comp(Labeled3(_, _, _, _, None), prg) =>
        if (!prg.progp) throw Typeerror("Contract '" + baseContract.theoremname +
          "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
        getCleanContractProg(prg.asInstanceOf[Prog], baseContract, baseContractLoc)
      // Any other leading statement means the program does not start with the base contract's
      // call.
      case _ =>
        throw Typeerror("Contract '" + baseContract.theoremname +
          "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
    }

    val seq = baseContract.theoremseq
    seq match {
      // The base contract must have exactly one succedent formula, and it must be a program
      // formula. Any other shape, including several succedents, is rejected.
      case Seq(ant, List(suc@Progfma(prog, phi, _))) =>
        val additionalAnts = precondOpt.toList
        val additionalPosts = postcondOpt.toList
        // The extra precondition goes in front of the base antecedent, which is kept in full. With
        // no precondition the antecedent is unchanged.
        val strengthendAnt = additionalAnts ++ ant
        // The base postcondition is always kept, and the new one is only conjoined to it. For
        // example, base phi with postcondition post gives phi conjoined with post.
        val newPhi = FormulaFct.mk_t_f_conjunction(phi :: additionalPosts)
        // The progp test guards the cast below.
        if (!prog.progp) throw Typeerror("Contract '" + baseContract.theoremname +
          "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
        // This is computed before the branch, so a badly shaped base program raises the Typeerror
        // whether or not an annotation is added.
        val cleanProg = getCleanContractProg(prog.asInstanceOf[Prog], baseContract, baseContractLoc)
        val newProg = if (withannotationp) {
          val assertion = mkcontractassertion(newContractName, baseContract, specNameOpt)
          // Leading annotations and labels of the base program are dropped. They are replaced by a
          // single annotation holding the contract assertion, placed in front of the cleaned
          // program.
          Comp(Annotated(None, None, List(assertion), None),
            getCleanContractProg(prog.asInstanceOf[Prog], baseContract, baseContractLoc))
        } else cleanProg
        // The modality kind and its exceptions are taken over from the base contract. Only the
        // program and the postcondition change.
        val strengthendSuc = suc match {
          case Boxe(_, _, exceptions) => Boxe(newProg, newPhi, exceptions)
          case Diae(_, _, exceptions) => Diae(newProg, newPhi, exceptions)
          case Sdiae(_, _, exceptions) => Sdiae(newProg, newPhi, exceptions)
          case _ => throw Typeerror("Contract '" + baseContract.theoremname +
            "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
        }
        Seq(strengthendAnt, List(strengthendSuc))
      case _ =>
        throw Typeerror("Contract '" + baseContract.theoremname +
          "' is not a valid contract sequent for generating contract theorems.", baseContractLoc)
    }
  }
}
