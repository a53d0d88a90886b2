/*
 * Defines the parser's intermediate forms of procedure declarations, ASM and automaton operation
 * declarations, operation kinds, contracts and contract restatements. Each form reports its source
 * locations, tokens and embedded pre-expressions through ExtractPreExprs, ExtractTokens and
 * SourceLocation, so later passes can collect them uniformly. getAllProcSyms and getAllPreProc
 * gather the declared procedure and every procedure referenced in the body, resolving names
 * against a map of known procedures. PreDeclarationParserActions turns regular and extended
 * pre-declarations into Declaration and Extdeclaration objects. The contract factories replace
 * absent clauses with the true pre-expression.
 */
package kiv.parser

import kiv.spec.Property
import kiv.prog.{Declaration, Extdeclaration, Anydeclaration, Proc}

/**
 * Subclasses supply the declared procedure symbol, the body program and, where it can be found,
 * the PreProc of the declared procedure; the collection methods below are built on those three.
 */
sealed abstract class PreDeclaration extends ExtractPreExprs with ExtractTokens with SourceLocation {
  val declname : StringAndLocation

  /**
   * Defaults to no keywords; the ASM and automaton declarations override it with their
   * operation-type and contract keywords.
   */
  def keywordTokens : List[StringAndLocation] = Nil
  def keywordlocations : List[Location] = keywordTokens.map(_.loc)

  def declarationProcSym : SymbolAndLocation
  def declarationPreProc(knownProcs : Map[String, Proc]) : Option[PreProc]
  def declarationProg: PrePExpr

  /**
   * The declared symbol comes first, then one entry per procedure found in the body, each located
   * at its PreProc's location rather than at the procedure's own definition.
   */
  def getAllProcSyms(knownProcs : Map[String, Proc]) : List[SymbolAndLocation] = {
    declarationProcSym :: declarationProg.getAllPreProc(knownProcs).map(preproc => SymbolAndLocation(preproc.proc.procsym, preproc._loc))
  }

  /**
   * Body procedures come first and the declared procedure is appended last, the reverse of
   * getAllProcSyms; if declarationPreProc yields None, only body procedures are returned.
   */
  def getAllPreProc(knownProcs : Map[String, Proc]) : List[PreProc] = {
    val allPreProc = declarationProg.getAllPreProc(knownProcs)
    allPreProc ::: declarationPreProc(knownProcs).toList
  }
  def declarationComment : Option[StringAndLocation] = None
}

sealed abstract class PreAnydeclaration extends PreDeclaration {
  def declcomment: StringAndLocation
  override def declarationComment: Option[StringAndLocation] =
    // A comment at ZeroLocation is reported as absent. The conversion in
    // preAnydeclarationToAnydeclaration does not consult this and passes declcomment.str through
    // directly.
    if (declcomment.loc == ZeroLocation) None
    else Some(declcomment)
}

/**
 * Locations, tokens and expressions all come from preprocdecl; declarationPreProc ignores
 * knownProcs and returns the PreProc already held by the parsed procdecl.
 */
case class PreRegularDeclaration(declname : StringAndLocation, preprocdecl : PreProcdecl, declcomment : StringAndLocation) extends PreAnydeclaration {
  override def locations = declname.loc :: preprocdecl.locations

  def progTokens = preprocdecl.preprog.progTokens
  def labelTokens = preprocdecl.preprog.labelTokens
  def getAllPreExprs = preprocdecl.getAllPreExprs

  def declarationProcSym = SymbolAndLocation(preprocdecl.preproc.proc.procsym, preprocdecl.preproc._loc)
  def declarationProg = preprocdecl.preprog
  def declarationPreProc(knownProcs : Map[String, Proc]) : Option[PreProc] = Some(preprocdecl.preproc)
}

/**
 * Same as PreRegularDeclaration, except for properties, which add no locations, tokens or
 * expressions here and are only handed on to Extdeclaration.
 */
case class PreExtDeclaration(declname : StringAndLocation, preprocdecl : PreProcdecl, properties : List[Property], declcomment : StringAndLocation) extends PreAnydeclaration {
  override def locations = declname.loc :: preprocdecl.locations

  def progTokens = preprocdecl.preprog.progTokens
  def labelTokens = preprocdecl.preprog.labelTokens
  def getAllPreExprs = preprocdecl.getAllPreExprs

  def declarationProcSym = SymbolAndLocation(preprocdecl.preproc.proc.procsym, preprocdecl.preproc._loc)  
  def declarationProg = preprocdecl.preprog
  def declarationPreProc(knownProcs : Map[String, Proc]) : Option[PreProc] = Some(preprocdecl.preproc)
}

/**
 * Groups the operation declarations of an ASM block with its labelled assertions; block-level
 * keywords are kept separately in keywords.
 */
case class PreASMDeclsWithAssertions(preASMDecls : List[PreASMDeclaration], preLabAssertions : List[PreLabAssertion],
                                     keywords : List[StringAndLocation]) extends ExtractPreExprs with ExtractTokens {
  def getAllPreExprs = preASMDecls.flatMap(_.getAllPreExprs) ++ preLabAssertions.flatMap(_.getAllPreExprs)
  def getAllDeclarationProgs = preASMDecls.map(_.declarationProg)

  /**
   * Concatenating the two lists gives a common element type, so declarations contribute tokens
   * before assertions.
   */
  def progTokens = (preASMDecls ::: preLabAssertions).flatMap(_.progTokens)
  def labelTokens = (preASMDecls ::: preLabAssertions).flatMap(_.labelTokens)
  /**
   * The block's own keywords come first, then each item's keywords in list order.
   */
  def keywordTokens = keywords ::: (preASMDecls ::: preLabAssertions).flatMap(_.keywordTokens)
}

case class PreASMDeclaration(declname : StringAndLocation, procsym: SymbolAndLocation, fpl : PreFpl,
                             typ : PreASMOperationType, contract: Option[PreContract],
                             preprog : PrePExpr, finaltok : StringAndLocation, optionalreturntype : PreType) extends PreDeclaration {
  /**
   * A val, so it is computed once at construction from the operation type and, if present, the
   * contract.
   */
  override val keywordTokens = typ.keywordTokens ++ contract.map(_.keywordtokens).getOrElse(Nil)
  /**
   * Order: name, procedure symbol, keywords, parameters, contract, body, and finally the closing
   * token.
   */
  override def locations = declname.loc :: procsym.loc :: keywordlocations ::: fpl.locations ::: contract.map(_.locations).getOrElse(Nil) ::: (preprog.locations :+ finaltok.loc)

  def progTokens = preprog.progTokens
  def labelTokens = preprog.labelTokens

  val declarationProcSym = procsym
  val declarationProg = preprog
  def getAllPreExprs = fpl.getAllPreExprs ++ preprog.getAllPreExprs ++ typ.getAllPreExprs ++ contract.map(_.getAllPreExprs).getOrElse(Nil)
  /**
   * Resolves the declared procedure by name only. An unknown name gives None, so it then
   * contributes nothing to getAllPreProc.
   */
  def declarationPreProc(knownProcs : Map[String, Proc]) = {
    val knownProc = knownProcs.get(procsym.sym.name)
    knownProc.map(proc => PreProc(proc, procsym.loc, true))
  }
}

/**
 * Automaton counterpart of PreASMDeclsWithAssertions; here the labelled invariants add label and
 * program tokens but no keyword tokens.
 */
case class PreAutomatonDeclsWithAssertions(declsKeywords : List[StringAndLocation], preAutomatonDecls : List[PreAutomatonDeclaration],
                                           preLabInvariants : List[PreLabExpr]) extends ExtractPreExprs with ExtractTokens {
  def getAllPreExprs = preAutomatonDecls.flatMap(_.getAllPreExprs) ++ preLabInvariants.flatMap(_.getAllPreExprs)
  def getAllDeclarationProgs = preAutomatonDecls.map(_.declarationProg)

  def labelTokens = preAutomatonDecls.flatMap(_.labelTokens) ::: preLabInvariants.flatMap(_.labelTokens)
  def progTokens = (preAutomatonDecls ::: preLabInvariants).flatMap(_.progTokens)
  def keywordTokens = declsKeywords ::: preAutomatonDecls.flatMap(_.keywordTokens)
}

case class PreAutomatonDeclaration(declname : StringAndLocation, optlabel : Option[StringAndLocation], 
                                   procsym: SymbolAndLocation, fpl : PreFpl,
                                   typ : PreAutomatonOperationType, optaction : Option[PreExpr],
                                   contract : Option[PreContract], preprog : PrePExpr) extends PreDeclaration {
  /**
   * Built like the ASM version: operation-type keywords followed by any contract keywords.
   */
  override val keywordTokens = typ.keywordTokens ++ contract.map(_.keywordtokens).getOrElse(Nil)
  override def locations = declname.loc :: procsym.loc :: keywordlocations ::: fpl.locations ::: optlabel.map(_.loc).toList ::: contract.map(_.locations).getOrElse(Nil) ::: preprog.locations

  def progTokens = preprog.progTokens
  /**
   * The optional label is wrapped as a PreLabelRef and placed before the body's label tokens.
   */
  def labelTokens = optlabel.toList.map(PreLabelRef(_)) ::: preprog.labelTokens

  val declarationProcSym = procsym
  val declarationProg = preprog
  /**
   * typ is not visited here; every automaton operation type returns Nil from getAllPreExprs.
   */
  def getAllPreExprs = fpl.getAllPreExprs ++ preprog.getAllPreExprs ++ contract.map(_.getAllPreExprs).getOrElse(Nil)
  /**
   * Same name lookup as PreASMDeclaration.declarationPreProc.
   */
  def declarationPreProc(knownProcs : Map[String, Proc]) = {
    val knownProc = knownProcs.get(procsym.sym.name)
    knownProc.map(proc => PreProc(proc, procsym.loc, true))
  }
}

// ASM operation type 
sealed abstract class PreOperationType extends ExtractPreExprs {
  val keywordTokens : List[StringAndLocation]
  def getAllPreExprs : List[PreExpr]
}
/**
 * ASM operation kinds; their getAllPreExprs returns only the expressions each kind carries.
 */
sealed abstract class PreASMOperationType extends PreOperationType
case class PreInterfaceOperation(keywordTokens : List[StringAndLocation]) extends PreASMOperationType {
  def getAllPreExprs : List[PreExpr] = Nil
}
case class PreRecoveryOperation(condition : PreExpr, keywordTokens : List[StringAndLocation]) extends PreASMOperationType {
  def getAllPreExprs = List(condition)
}
case class PreInitializationOperation(condition : PreExpr, keywordTokens : List[StringAndLocation]) extends PreASMOperationType {
  def getAllPreExprs = List(condition)
}
case class PreInternalOperation(runsWhen : PreExpr, threadid : Option[PreExpr], 
                                keywordTokens : List[StringAndLocation]) extends PreASMOperationType {
  /**
   * runsWhen first, then the thread id if one was given.
   */
  def getAllPreExprs = runsWhen :: threadid.toList
}
/**
 * Only the optional thread id is an expression; invariant names are plain strings and are not
 * returned.
 */
case class PreAuxiliaryOperation(withInvariants : Boolean, invariantNames : List[StringAndLocation], threadid : Option[PreExpr],
                                 keywordTokens : List[StringAndLocation]) extends PreASMOperationType {
  def getAllPreExprs = threadid.toList
}

// automaton operation type
sealed abstract class PreAutomatonOperationType extends PreOperationType {
  def getAllPreExprs : List[PreExpr] = Nil
  def toAutomatonOperationType : LabOperationType
  
  /**
   * Each subclass sets exactly one of these flags to true, matching the LabOperationType that
   * toAutomatonOperationType returns.
   */
  val isNormal = false
  val isAuxiliary = false
  val isAtomic = false
  val isGlobal = false
}
case class PreNormalAutomatonOperation(keywordTokens : List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType : LabOperationType = NormalLabOperation
  override val isNormal = true
}
case class PreAuxiliaryAutomatonOperation(keywordTokens : List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType : LabOperationType = AuxiliaryLabOperation
  override val isAuxiliary = true
} 
case class PreAtomicAutomatonOperation(keywordTokens : List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType : LabOperationType = AtomicLabOperation
  override val isAtomic = true
} 
case class PreGlobalAutomatonOperation(keywordTokens : List[StringAndLocation]) extends PreAutomatonOperationType {
  def toAutomatonOperationType : LabOperationType = GlobalLabOperation
  override val isGlobal = true
}

// contract (used for both asm and lab)
case class PreContract(pre : PreExpr, guar : PreExpr, deadlockfreedom : PreExpr, atomicguards : List[PreExpr], post : PreExpr,
                       exceptions : List[PreOpExceptionSpecification], keywordtokens : List[StringAndLocation])
extends ExtractPreExprs with SourceLocation {
  /**
   * Order: pre, guarantee, deadlock freedom, atomic guards, post, exceptions, then keywords.
   */
  override def locations = pre.locations ::: guar.locations ::: deadlockfreedom.locations ::: atomicguards.flatMap(_.locations) ::: post.locations ::: exceptions.flatMap(_.locations) ::: keywordtokens.map(_.loc)
  /**
   * Same clause order as locations, with the exceptions' own expressions flattened in at the end.
   */
  def getAllPreExprs = pre :: guar :: deadlockfreedom :: atomicguards ::: post :: exceptions.flatMap(_.getAllPreExprs)
}
object PreContract {
  def apply(pre : Option[PreExpr], guar : Option[PreExpr], deadlockfreedom : Option[PreExpr], atomicguards : List[PreExpr],
            post : Option[PreExpr], exceptions : List[PreOpExceptionSpecification], keywords : List[StringAndLocation]) =
    // Returns None when no clause is present, even if keywords were given. Otherwise each missing
    // single clause becomes PreOp.true_preop; for example, only a post p gives
    // Some(PreContract(true, true, true, Nil, p, Nil, keywords)).
    if (pre.isEmpty && guar.isEmpty && deadlockfreedom.isEmpty && atomicguards == Nil && post.isEmpty && exceptions == Nil) None
    else Some(new PreContract(pre.getOrElse(PreOp.true_preop), guar.getOrElse(PreOp.true_preop),
                              deadlockfreedom.getOrElse(PreOp.true_preop), atomicguards, post.getOrElse(PreOp.true_preop),
                              exceptions, keywords))
}

// contract restatement
sealed abstract class PreContractRestatement extends ExtractPreExprs {
  val declname : StringAndLocation
  /**
   * Defaults to no keywords; both subclasses override it with a constructor field.
   */
  val keywordTokens : List[StringAndLocation] = Nil
  val strengthenedPre : PreExpr
  val strengthenedGuar : PreExpr
  val strengthenedPost : PreExpr
  val atomicGuards: List[PreExpr]

  def isInterface = false
  def isAuxiliary = false
  
  /**
   * Returned in the order pre, post, guarantee, then atomic guards, which is not the constructor
   * order.
   */
  def getAllPreExprs = List(strengthenedPre, strengthenedPost, strengthenedGuar) ::: atomicGuards
}
case class PreInterfaceContractRestatement(declname : StringAndLocation, strengthenedPre : PreExpr, strengthenedGuar : PreExpr,
                                           atomicGuards : List[PreExpr], strengthenedPost : PreExpr,
                                           override val keywordTokens : List[StringAndLocation])
extends PreContractRestatement {
  override val isInterface = true
}
case class PreAuxiliaryContractRestatement(declname : StringAndLocation, withInvariants : Boolean, 
                                           invariantNames : List[StringAndLocation], 
                                           strengthenedPre : PreExpr, strengthenedGuar : PreExpr,
                                           atomicGuards : List[PreExpr], strengthenedPost : PreExpr,
                                           override val keywordTokens : List[StringAndLocation])
extends PreContractRestatement {
  override val isAuxiliary = true
}
/**
 * Always builds a restatement, unlike PreContract.apply; a missing pre, guarantee or post becomes
 * PreOp.true_preop.
 */
object PreInterfaceContractRestatement {
  def apply(declname : StringAndLocation, pre : Option[PreExpr], guar : Option[PreExpr], atomicGuards: List[PreExpr],
            post : Option[PreExpr], keywordtokens : List[StringAndLocation]) =
    new PreInterfaceContractRestatement(declname, pre.getOrElse(PreOp.true_preop), guar.getOrElse(PreOp.true_preop),
                                        atomicGuards, post.getOrElse(PreOp.true_preop), keywordtokens)
}
/**
 * Same defaulting as PreInterfaceContractRestatement.apply, with invariant settings passed through
 * unchanged.
 */
object PreAuxiliaryContractRestatement {
  def apply(declname : StringAndLocation, withInvariants : Boolean, invariantNames : List[StringAndLocation], 
            pre : Option[PreExpr], guar : Option[PreExpr], atomicGuards: List[PreExpr], post : Option[PreExpr],
            keywordtokens : List[StringAndLocation]) =
    new PreAuxiliaryContractRestatement(declname, withInvariants, invariantNames, pre.getOrElse(PreOp.true_preop),
                                        guar.getOrElse(PreOp.true_preop), atomicGuards, post.getOrElse(PreOp.true_preop),
                                        keywordtokens)
}

/**
 * The self-type requires the mixer to be a Parse, which supplies preprocdeclToProcdecl.
 */
trait PreDeclarationParserActions { this : Parse =>
  /**
   * Matches both subclasses of the sealed PreAnydeclaration, so no other case can reach here.
   */
  def preAnydeclarationToAnydeclaration(predeclaration : PreAnydeclaration) : Anydeclaration = predeclaration match {
    case PreRegularDeclaration(StringAndLocation(declname, loc), preprocdecl, declcomment) =>
      val procdecl = preprocdeclToProcdecl(preprocdecl)
      val declaration = new Declaration(declname, procdecl, declcomment.str)
      declaration.location = loc
      // The parsed body program is kept on the result alongside the converted procdecl.
      declaration.preprog = preprocdecl.preprog
      declaration
    case PreExtDeclaration(StringAndLocation(declname, loc), preprocdecl, properties, declcomment) =>
      val procdecl = preprocdeclToProcdecl(preprocdecl)
      val extdeclaration = new Extdeclaration(declname, procdecl, properties, declcomment.str)
      extdeclaration.location = loc
      // As for regular declarations, the location is the declaration name's location and the
      // parsed body is kept.
      extdeclaration.preprog = preprocdecl.preprog
      extdeclaration
  }
  
}

/**
 * Target kinds produced by PreAutomatonOperationType.toAutomatonOperationType.
 */
sealed abstract class LabOperationType
/**
 * Each case object has a member of its own name that returns the object itself, typed as
 * LabOperationType.
 */
case object NormalLabOperation extends LabOperationType { def NormalLabOperation : LabOperationType = this }
case object AuxiliaryLabOperation extends LabOperationType { def AuxiliaryLabOperation : LabOperationType = this }
case object AtomicLabOperation extends LabOperationType { def AtomicLabOperation : LabOperationType = this }
case object GlobalLabOperation extends LabOperationType { def GlobalLabOperation : LabOperationType = this }
