/*
 * Builds predef_sig from GlobalSig's predefined sorts, operations and variables, with no
 * procedures or partial operations, and looks entries up in it by symbol. Every definition builder
 * ends in one PreSigOp, and the builders differ only in priority, optional domain and whether the
 * types are folded into a function type.
 */
package kiv.signature

import kiv.expr.{Expr, Type}
import kiv.parser.{PreFuntype, PreSigOp, PreType, StringAndLocation, SymbolAndLocation}

/**
 * The predefined signature and the constructors of the operation definitions of a signature.
 */
object SigdefConstrs {

  /** The sorts, operations and variables that belong to every signature. */
  val predef_sig: Signature =
    Signature(GlobalSig.predef_sorts, GlobalSig.predef_ops, Nil, GlobalSig.predef_vars, Nil)

  /**
   * Computed once, when the object is first used; procedures and partial operations are left out
   * because predef_sig has none.
   */
  private val predef_entries_list: List[Sigentry] =
    predef_sig.sortlist ::: predef_sig.oplist ::: predef_sig.varlist

  /**
   * Compares symbols by identity, so it returns every predefined entry under sym, possibly
   * several, or Nil when there is none.
   */
  def predef_entries(sym: Symbol): List[Sigentry] = predef_entries_list.filter(_.entrysym eq sym)

  private def boolpretype: PreType = GlobalSig.bool_type.typetopretype

  def mkconstdef(symloc: SymbolAndLocation, typ: Type, pretype: PreType, comment: StringAndLocation): PreSigOp =
    // A constant gets priority 0 and no domain.
    PreSigOp(symloc, typ, pretype, 0, None, comment)

  def mktopdef(symloc: SymbolAndLocation, typ: Type, pretype: PreType, prioint: Int, comment: StringAndLocation): PreSigOp =
    PreSigOp(symloc, typ, pretype, prioint, None, comment)

  def mkpopdef(symloc: SymbolAndLocation, typ: Type, pretype: PreType, prioint: Int, domain: Expr,
               comment: StringAndLocation): PreSigOp =
    PreSigOp(symloc, typ, pretype, prioint, Some(domain), comment)

  def mkfctdef(symloc: SymbolAndLocation, types: List[Type], typ: Type, pretypes: List[PreType], pretype: PreType,
               prioint: Int, comment: StringAndLocation): PreSigOp =
    // Folds types and typ into one function type and the pretypes likewise, then goes through
    // mktopdef, so the operation stays total with no domain.
    mktopdef(symloc, Type.mkfuntype(types, typ), PreFuntype(pretypes, pretype), prioint, comment)

  def mkpfctdef(symloc: SymbolAndLocation, types: List[Type], typ: Type, pretypes: List[PreType], pretype: PreType,
                prioint: Int, domain: Expr, comment: StringAndLocation): PreSigOp =
    mkpopdef(symloc, Type.mkfuntype(types, typ), PreFuntype(pretypes, pretype), prioint, domain, comment)

  def mkprddef(symloc: SymbolAndLocation, types: List[Type], pretypes: List[PreType], prioint: Int,
               comment: StringAndLocation): PreSigOp =
    // A predicate is a function whose result is bool in both the Type and the PreType.
    mkfctdef(symloc, types, GlobalSig.bool_type, pretypes, boolpretype, prioint, comment)

  def mkpprddef(symloc: SymbolAndLocation, types: List[Type], pretypes: List[PreType], prioint: Int, domain: Expr,
                comment: StringAndLocation): PreSigOp =
    mkpfctdef(symloc, types, GlobalSig.bool_type, pretypes, boolpretype, prioint, domain, comment)
}
