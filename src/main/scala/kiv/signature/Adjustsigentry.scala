/*
 * Maps a signature entry that has just been read in to the instance the signature should share.
 * Types are rebuilt through `GlobalSig.real_type_rec`. When no current signature is given, or a
 * symbol starts with '$', entries go through the global cache. Otherwise the current signature
 * must already hold an equal entry, or a `Signatureerror` lists the same-named entries that
 * conflict. Variables also go through the cache, but only after a check that no operation or
 * procedure in the current signature has the same symbol.
 */
package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kiv.util.Signatureerror
import kiv.util.ScalaExtensions._

object Adjustsigentry extends ((AnyRef, Option[Currentsig], Boolean) => AnyRef) {

  def apply(x: AnyRef, optcsig: Option[Currentsig], addVarsToCurSig: Boolean): AnyRef = {
    if (x.isInstanceOf[Type])
      return GlobalSig.real_type_rec(x.asInstanceOf[Type], optcsig)

    val mk_current = optcsig.isDefined

    // Without a current signature there is nothing to check against, so type constructors and
    // entries whose symbol starts with '$' are only cached.
    if (x.isInstanceOf[TyCo])
      if (!mk_current || x.asInstanceOf[TyCo].sortsym.name(0) == '$')
        return GlobalSig.add_cached_entry(x.asInstanceOf[TyCo])

    if (x.isInstanceOf[Sigentry])
      if (!mk_current || x.asInstanceOf[Sigentry].entrysym.name(0) == '$')
        return GlobalSig.add_cached_entry(x.asInstanceOf[Sigentry])

    x match {
      case xov: Xov =>
        // Variables skip the current-signature lookup unless the caller asks for it, and `optcsig`
        // must then be defined.
        if (!addVarsToCurSig) {
          return GlobalSig.add_cached_entry(xov)
        }
        val curSig = optcsig.get
        // a variable must not clash with an operation or procedure of the same name
        val conflentries = curSig.getOrDefault(xov.xovsym, Nil).filter(x => x.isInstanceOf[Op] || x.isInstanceOf[Proc])
        if (conflentries.nonEmpty) {
          throw Signatureerror(List(s"Cannot add variable ${xov.xovsym.name} to the current signature."))
        }
        return GlobalSig.add_cached_entry(xov)
      case op: Op =>
        // Predefined operations are cached without any lookup in the current signature.
        if (GlobalSig.is_predef_op(op)) return GlobalSig.add_cached_entry(op)
      case _ =>
      //nothing
    }

    // These two constructor names are returned as they are, with a warning, and are not cached.
    if (x.isInstanceOf[TyCo] && (x.asInstanceOf[TyCo].tycosym.name == "*t*" || x.asInstanceOf[TyCo].tycosym.name == "*t2*")) {
      System.err.println("Warning: Loaded tyco " + x.asInstanceOf[TyCo].tycosym.name)
      return x.asInstanceOf[TyCo]
    }
    if (x.isInstanceOf[Numint])
      return GlobalSig.add_cached_entry(x.asInstanceOf[Numint])
    if (x.isInstanceOf[Numstring])
      return GlobalSig.add_cached_entry(x.asInstanceOf[Numstring])

    // Reaching this point implies a current signature was given, because otherwise earlier steps
    // already returned the constructor.
    if (x.isInstanceOf[TyCo])
      if (x.asInstanceOf[TyCo] == GlobalSig.FunTyCo)
        return GlobalSig.FunTyCo
      else if (x.asInstanceOf[TyCo].tycosym == GlobalSig.tuptycosym)
        return GlobalSig.add_cached_entry(x.asInstanceOf[TyCo])
      else {
        // Candidates are the type constructors stored under the constructor's sort symbol. Only an
        // equal one is accepted and returned in place of the loaded object.
        val entries = optcsig.get.getOrDefault(x.asInstanceOf[TyCo].sortsym, Nil)
          .filterType[TyCo]
        val opt_eq_entry = entries.find(_ == (x.asInstanceOf[TyCo]))
        if (opt_eq_entry.isDefined)
          return opt_eq_entry.get
        else
          throw Signatureerror(List(kiv.printer.Prettyprint.lformat("Illegal attempt to add type constructor ~A to the current signature.~A",
            x.asInstanceOf[TyCo].tycosym.name,
            (if (entries.isEmpty) ""
            else kiv.printer.Prettyprint.lformat("Conflicting with ~{~%~A~}", entries.map(x => x.print_sigentry))))))
      }

    // Other entries are looked up by `entrysym`, and an equal one found there is returned. Any
    // other same-named entries are printed in the error.
    if (x.isInstanceOf[Sigentry]) {
      val entries = optcsig.get.getOrDefault(x.asInstanceOf[Sigentry].entrysym, Nil)
      val opt_eq_entry = entries.find(_ == x.asInstanceOf[Sigentry])
      if (opt_eq_entry.isDefined) opt_eq_entry.get
      else
        throw Signatureerror(List(kiv.printer.Prettyprint.lformat("Illegal attempt to add ~%~A~%to the current signature.~A",
          x.asInstanceOf[Sigentry].print_sigentry,
          (if (entries.isEmpty) ""
          else kiv.printer.Prettyprint.lformat("Conflicting with ~{~%~A~}", entries.map(x => x.print_sigentry))))))
    }
    else {
      // Values that are not signature entries pass through unchanged.
      x
    }
  }
}
