package kiv.spec

import kiv.expr._
import kiv.parser.{Location, PreSignature, PreSymren}
import kiv.printer.Prettyprint.lformat
import kiv.prog.Anydeclaration
import kiv.signature.Signature
import kiv.util.ListFct

/**
 * The checks of the parts of enriched, generic and data specifications before they are built.
 * Each check returns its error messages (with the location of the symbol where the parsed
 * signature knows it); no message means the parts are fine.
 */
object CheckEnrGenDataspec {

  type Msgloc = (String, Option[Location])

  private def loc(presig: Option[PreSignature], sym: Symbol): Option[Location] =
    presig.flatMap(ps => (ps.opdeflist ::: ps.popdeflist).find(_.symloc.sym == sym).map(_.symloc.loc))

  /** Symbols of the new signature sig that the specifications speclist already have. */
  private def check_newsymbols(speclist: List[Spec], sig: Signature, presig: Option[PreSignature]): List[Msgloc] = {
    val sorts = speclist.flatMap(_.specsorts)
    val ops = speclist.flatMap(sp => sp.specops ::: sp.specpops)
    val procs = speclist.flatMap(_.specprocs)
    sig.sortlist.filter(sorts.contains(_)).map(so => (lformat("Sort ~A is already defined in a used specification", so), None)) :::
      (sig.oplist ::: sig.poplist).filter(ops.contains(_)).map(op =>
        (lformat("Operation ~A is already defined in a used specification", op), loc(presig, op.opsym))) :::
      sig.proclist.filter(procs.contains(_)).map(p => (lformat("Procedure ~A is already defined in a used specification", p), None))
  }

  /** Generation clauses: only new sorts are generated, by constructors into them. */
  private def check_gens(sig: Signature, gens: List[Gen]): List[Msgloc] =
    gens.flatMap(gen => {
      val sorts = gen.gensortlist
      sorts.filterNot(so => so.polysortp && sig.sortlist.contains(so.tyco)).map(so =>
        (lformat("Generated sort ~A is not a new sort of the specification", so), None)) :::
      (gen.genconstlist ::: gen.genfctlist).filterNot(c => sorts.contains(if (c.typ.funtypep) c.typ.typ else c.typ)).map(c =>
        (lformat("Constructor ~A does not build one of the generated sorts ~{~A~^, ~}", c, sorts), None))
    })

  private def check_names(theorems: List[Theorem]): List[Msgloc] =
    ListFct.get_dups_once(theorems.map(_.theoremname)).map(n => (lformat("Theorem name ~A is used twice", n), None))

  private def check_decls(decllist: List[Anydeclaration]): List[Msgloc] =
    ListFct.get_dups_once(decllist.map(_.declprocdecl.proc)).map(p => (lformat("Procedure ~A is declared twice", p), None))

  def check_enrichedspec(speclist: List[Spec], sig: Signature, gens: List[Gen], axiomlist: List[Theorem],
                         theoremlist: List[Theorem], decllist: List[Anydeclaration], presig: Option[PreSignature]): List[Msgloc] =
    check_newsymbols(speclist, sig, presig) ::: check_gens(sig, gens) ::: check_names(axiomlist ::: theoremlist) ::: check_decls(decllist)

  def check_genspec(parameterspec: Spec, usedspeclist: List[Spec], sig: Signature, gens: List[Gen], axiomlist: List[Theorem],
                    theoremlist: List[Theorem], decllist: List[Anydeclaration], presig: Option[PreSignature],
                    checkparam: Boolean): List[Msgloc] =
    check_enrichedspec(if (checkparam) parameterspec :: usedspeclist else usedspeclist, sig, gens, axiomlist, theoremlist, decllist, presig)

  /** A union needs specifications; keeping their variables, no two variables of one name may differ. */
  def check_unionspec(speclist: List[Spec], remvars: Boolean): List[String] =
    if (speclist.isEmpty) List("Union of no specifications")
    else if (remvars) Nil
    else {
      val vars = speclist.flatMap(_.specvars).distinct
      vars.groupBy(_.xovsym).toList.filter(_._2.length > 1).map { case (sym, xs) =>
        lformat("Variable ~A has the different types ~{~A~^, ~} in the united specifications", sym.name, xs.map(_.typ)) }
    }

  /**
   * A data sort definition: the sort is a (polymorphic) sort; its constructors build it and are
   * distinct; each selector takes the sort to the type of its argument of the constructor.
   */
  def check_datasortdef(dty: Type, constructordeflist: List[Constructordef]): List[String] = {
    if (!dty.polysortp) List(lformat("~A is no sort", dty))
    else if (constructordeflist.isEmpty) List(lformat("Data sort ~A has no constructors", dty))
    else
      ListFct.get_dups_once(constructordeflist.map(_.constructorop)).map(c => lformat("Constructor ~A is defined twice", c)) :::
      constructordeflist.flatMap(cd => {
        val c = cd.constructorop
        val argtys = if (c.typ.funtypep) c.typ.typelist else Nil
        val resty = if (c.typ.funtypep) c.typ.typ else c.typ
        (if (resty != dty) List(lformat("Constructor ~A does not build ~A", c, dty)) else Nil) :::
        (if (cd.selectorlist.nonEmpty && cd.selectorlist.length != argtys.length)
           List(lformat("Constructor ~A has ~A arguments but ~A selectors", c, argtys.length, cd.selectorlist.length)) else Nil) :::
        cd.selectorlist.zip(argtys).flatMap { case (sel, argty) =>
          val sty = sel.selectorfct.typ
          if (!sty.funtypep || sty.typelist != List(dty) || sty.typ != argty)
            List(lformat("Selector ~A of constructor ~A must have type ~A → ~A", sel.selectorfct, c, dty, argty))
          else Nil } :::
        (if (cd.hasprd && cd.constructorprd.typ != Type.mkfuntype(List(dty), kiv.signature.GlobalSig.bool_type))
           List(lformat("Test predicate ~A of constructor ~A must be a predicate on ~A", cd.constructorprd, c, dty)) else Nil)
      })
  }

  /**
   * The parts of a data specification: its sorts are new, each size function takes one of them
   * to nat, each less predicate compares two elements of one of them; the selectors need
   * variables of their types: those not among the declared ones are returned as new variables.
   */
  private def check_dataspec(subspecs: List[Spec], datasortdeflist: List[Datasortdef], varclist: List[(Xov, String)],
                             sizefctclist: List[(Op, String)], lessprdclist: List[(Op, String)],
                             presig: Option[PreSignature]): (List[Msgloc], List[Xov]) = {
    val sorts = datasortdeflist.map(_.polysort)
    val oldsorts = subspecs.flatMap(_.specsorts)
    val msgs =
      sorts.filter(so => oldsorts.contains(so.tyco)).map(so => (lformat("Sort ~A is already defined in a used specification", so), None)) :::
      ListFct.get_dups_once(sorts).map(so => (lformat("Sort ~A is defined twice", so), None)) :::
      datasortdeflist.flatMap(ds => check_datasortdef(ds.polysort, ds.constructordeflist).map(m => (m, None: Option[Location]))) :::
      sizefctclist.map(_._1).filterNot(f => f.typ.funtypep && f.typ.typelist.length == 1 && sorts.contains(f.typ.typelist.head) &&
                                            f.typ.typ == kiv.signature.GlobalSig.nat_type).map(f =>
        (lformat("Size function ~A must take a defined sort to nat", f), loc(presig, f.opsym))) :::
      lessprdclist.map(_._1).filterNot(p => p.typ.funtypep && p.typ.typelist.length == 2 && sorts.contains(p.typ.typelist.head) &&
                                            p.typ.typelist(1) == p.typ.typelist.head && p.typ.typ == kiv.signature.GlobalSig.bool_type).map(p =>
        (lformat("Less predicate ~A must compare two elements of a defined sort", p), loc(presig, p.opsym)))
    val declared = varclist.map(_._1)
    val neededtys = (sorts ::: datasortdeflist.flatMap(_.constructordeflist.flatMap(cd =>
      if (cd.constructorop.typ.funtypep) cd.constructorop.typ.typelist else Nil))).distinct
    val missing = neededtys.filterNot(ty => declared.exists(_.typ == ty))
    val selvars = Variables.get_new_vars_for_types(missing, missing.map(_ => false), declared, declared, false)
    (msgs, selvars)
  }

  def check_basicdataspec(usedspeclist: List[Spec], datasortdeflist: List[Datasortdef], varclist: List[(Xov, String)],
                          sizefctclist: List[(Op, String)], lessprdclist: List[(Op, String)],
                          presig: Option[PreSignature]): (List[Msgloc], List[Xov]) =
    check_dataspec(usedspeclist, datasortdeflist, varclist, sizefctclist, lessprdclist, presig)

  def check_gendataspec(parameterspec: Spec, usedspeclist: List[Spec], datasortdeflist: List[Datasortdef],
                        varclist: List[(Xov, String)], sizefctclist: List[(Op, String)],
                        lessprdclist: List[(Op, String)]): (List[Msgloc], List[Xov]) =
    check_dataspec(parameterspec :: usedspeclist, datasortdeflist, varclist, sizefctclist, lessprdclist, None)

  /** A sort map may use in its target types only the type variables of its (polymorphic) sort. */
  def check_arities(sortmapli: List[Sortmap], presymrenli: List[PreSymren]): List[Msgloc] =
    sortmapli.flatMap(sm => {
      val tyvs = sm.polysort.polysortvars
      val extra = sm.maptypelist.flatMap(_.typevars).distinct.filterNot(tyvs.contains(_))
      if (extra.isEmpty) Nil
      else List((lformat("Sort ~A is mapped to types with the type variables ~{~A~^, ~} it does not have", sm.polysort, extra), None))
    })
}
