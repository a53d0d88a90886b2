/*
 * Turns parsed constructor declarations of a data sort into typed constructor definitions and into
 * signature entries. preconstructordeftoconstructordef types the selectors, builds the constructor
 * as an operation or a literal, then picks a DataspecFct builder. allpredatatycodef_topdefs builds
 * the sort's type and gathers every constructor's entries from preconstructordef_topdefs. Helpers
 * such as makeparsedop and pretypetotype come from the Parse self-type.
 */
package kiv.parser
import kiv.expr.{ExprConstrs, Type}
import kiv.printer.Prettyprint.lformat
import kiv.spec.{Constructordef, DataspecFct}
import kiv.util.Typeerror
import kiv.signature.SigdefConstrs
import kiv.signature.GlobalSig.{bool_type, boolsym, int_type, nat_type, string_type}
import kiv.util.Primitive.detunion

trait PreconstructordefParserActions {
  self: Parse =>

  def preconstructordeftoconstructordef(pcd : PreConstructorDef, so : Type): Constructordef = {
    val sels = pcd.preselectorlist.map(preselectortoselector(_, so))
    // With no selectors the constructor is a constant of sort so; otherwise it is a function from
    // the selectors' target types to so, e.g. nat and list selectors give (nat, list) → so.
    val constrtype = if (sels.isEmpty) so else Type.mkfuntype (sels.map (_.selectorfct.targettype), so)
    val constr = pcd.constructorsym match {
      case sal : SymbolAndLocation => makeparsedop(sal.sym, constrtype)
      case IntAndLocation(constructorint, loc) =>
        // Comparison is by reference: numbers are accepted only when so is the very nat_type
        // object.
        if (so eq nat_type)
          ExprConstrs.mknumint(constructorint, so)
        else if (so eq int_type)
          throw Typeerror(List(lformat("Number ~A cannot be a constructor for integers (not a free datatype)", constructorint)))
        else throw Typeerror(List(lformat("Number ~A cannot be of sort ~A", constructorint, so)))
      case StringAndLocation(constructorstring, loc) =>
        // only the empty string may be a string constructor
        if (so eq string_type)
          // A non-empty string, or any string on a non-string sort, raises a Typeerror.
          if (constructorstring == "")
          ExprConstrs.mknumstring(constructorstring, so)
          else throw Typeerror(List(lformat("String ~A cannot be of type ~A", constructorstring, so)))
        else throw Typeerror(List(lformat("String ~A cannot be of type ~A", constructorstring, so)))
    }
    // Four cases: constant or function constructor, each with or without a predicate.
    if (pcd.constructorprd.isEmpty)
      if (sels.isEmpty) DataspecFct.mkcconstrdef(constr,pcd.constructorcomment.str)
      else DataspecFct.mkconstrdef(constr,sels,pcd.constructorcomment.str)
    else {
      val (constrprdsym, _, constructorprdcomment) = pcd.constructorprd.get
      // The predicate tests membership, so it is typed so → bool.
      val constrprd = makeparsedop(constrprdsym.sym, Type.mkfuntype(List(so), bool_type))
      if (sels.isEmpty) DataspecFct.mkcconstrprddef(constr,pcd.constructorcomment.str,constrprd,constructorprdcomment.str)
      else DataspecFct.mkconstrprddef(constr,sels,pcd.constructorcomment.str,constrprd,constructorprdcomment.str)
    }
  }

  def allpredatatycodef_topdefs(pd : PreDatasortdef) : List[PreSigOp] = {
    val targetpretype = PreTyAp(pd.datatyco, pd.typevarlist)
    val targettype = pretypetotype(targetpretype)
    // Each constructor's entries are merged into the accumulated list with detunion.
    pd.preconstructordeflist.foldLeft[List[PreSigOp]](List())((s, pcd) => detunion(preconstructordef_topdefs(pcd, targetpretype, targettype), s))
  }

  def preconstructordef_topdefs(pcd : PreConstructorDef, targetpretype : PreType, targettype : Type) = {
    val boolpretype = PreTyAp(PreTyCo(boolsym, 0), List())
    // Built the same way as in preconstructordeftoconstructordef, but from pre-types, keeping both
    // typed and pre-typed forms for the entry.
    val constrtype = if (pcd.preselectorlist.isEmpty) targettype else Type.mkfuntype(pcd.preselectorlist.map(x => pretypetotype(x.pretype)), targettype)
    val constrpretype = if (pcd.preselectorlist.isEmpty) targetpretype else PreFuntype(pcd.preselectorlist.map(_.pretype), targetpretype)
    // Only symbol constructors get an entry; number and string literals add none.
    val constrfctdef = pcd.constructorsym match {
      case constructorsym : SymbolAndLocation => List(SigdefConstrs.mktopdef(constructorsym, constrtype, constrpretype, pcd.prioint, pcd.constructorcomment))
      case _ => List()
    }
    if (pcd.constructorprd.isEmpty) constrfctdef
    else {
      val (prdsym, prdprio, prdcomment) = pcd.constructorprd.get
      val constrprdtype = Type.mkfuntype(List(targettype), bool_type)
      val constrprdpretype = PreFuntype(List(targetpretype), boolpretype)
      val constrprddef = SigdefConstrs.mktopdef(prdsym, constrprdtype, constrprdpretype, prdprio, prdcomment)
      // The predicate entry comes before the constructor entry.
      constrprddef::constrfctdef
    }
  }

}
