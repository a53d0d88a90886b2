/*
 * Checks a morphism against a signature and extends it with the renamings that its renamed sorts
 * force. It then builds renamed and actualized specifications by applying the morphism to every
 * part of the source spec. The morphism that check_morphism_and_extend_domain returns is the
 * checked and extended one the constructors expect. Errors come back as message/location pairs,
 * and mkactualizedspec throws Typeerror when it gets no actual specifications.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.{Location, PreMorphism}
import kiv.printer.Prettyprint.lformat
import kiv.prog.{Anydeclaration, Proc, SpecAssertions}
import kiv.proof.Seq
import kiv.signature.{GlobalSig, Signature}
import kiv.util.{ListFct, Primitive, Typeerror}

/**
 * The checks of the morphism of a renamed or actualized specification, and the constructors of
 * those specifications.
 */
object CheckRenActspec {

  /**
   * A message with an optional source location; every message built in this object has location
   * None.
   */
  type Msgloc = (String, Option[Location])

  /**
   * Checks that the morphism renames symbols of the signature sig to symbols of the renamed
   * types, no two of them to the same symbol, and extends it by the renamings that the renamed
   * sorts force on the operations and procedures it does not rename (same name, renamed type).
   * prevsymrens are the renamings that an earlier check already established.
   */
  def check_morphism_and_extend_domain(morphism: Morphism, sig: Signature, prevsymrens: List[Symren], actvars: List[Xov],
                                       premorphism: Option[PreMorphism]): (Morphism, List[Msgloc]) = {
    // Earlier renamings come first and are kept as they are. A renaming of morphism equal to one
    // of them is dropped, so for prev [r1] and morphism [r1, r2] the result is [r1, r2].
    val symrens = prevsymrens ::: morphism.symrenlist.filterNot(r => prevsymrens.exists(p => p == r))
    val mo = Morphism(symrens)
    val sigops = sig.oplist ::: sig.poplist
    val errs =
      mo.sortrenlist.filterNot(r => sig.sortlist.contains(r.sort)).map(r =>
        (lformat("Renamed sort ~A is no sort of the specification", r.polysort), None: Option[Location])) :::
      mo.oprenlist.filterNot(r => sigops.contains(r.op)).map(r =>
        (lformat("Renamed operation ~A is no operation of the specification", r.op), None: Option[Location])) :::
      mo.oprenlist.flatMap(r => {
        // The expected target type is the op's type with the morphism applied to its sorts. For
        // example, f: s → s with s renamed to t expects t → t.
        val renty = r.op.typ.ap_morphism(mo)
        // A plain operation renaming has the single target renop; otherwise every entry of
        // renoplist is checked against the renamed type.
        val targets = if (r.oprenp) List(r.renop) else r.renoplist
        // Renamings with extoprenp skip the type check for all their targets.
        targets.filterNot(t => t.typ == renty || r.extoprenp).map(t =>
          (lformat("Operation ~A is renamed to ~A of type ~A instead of ~A", r.op, t, t.typ, renty), None: Option[Location]))
      }) :::
      ListFct.get_dups_once(mo.oprenlist.filter(_.oprenp).map(_.renop)).map(t =>
        (lformat("Two operations are renamed to ~A", t), None: Option[Location])) :::
      mo.procrenlist.filterNot(r => sig.proclist.contains(r.proc)).map(r =>
        (lformat("Renamed procedure ~A is no procedure of the specification", r.proc), None: Option[Location])) :::
      mo.varrenlist.filter(r => r.renvar.typ != r.vari.typ.ap_morphism(mo)).map(r =>
        (lformat("Variable ~A is renamed to ~A of another type", r.vari, r.renvar), None: Option[Location])) :::
      mo.varrenlist.filter(r => actvars.exists(a => a.xovsym == r.renvar.xovsym && a != r.renvar)).map(r =>
        (lformat("Variable ~A is renamed to ~A, which is a variable of another type", r.vari, r.renvar), None: Option[Location]))
    // Operations renamed explicitly keep their given renaming, and predefined ones are never
    // extended; only the rest are candidates.
    val renamedops = mo.oprenlist.map(_.op)
    val opexts = sigops.filterNot(op => renamedops.contains(op) || GlobalSig.is_predef_op(op)).flatMap(op => {
      val renty = op.typ.ap_morphism(mo)
      // If no renamed sort occurs in the type, nothing is added. Otherwise a same-name operation
      // of the renamed type, with its domain renamed too, is registered through add_cached_entry.
      if (renty == op.typ) Nil
      else List(Opren(op, GlobalSig.add_cached_entry(Op(op.opsym, renty, op.prioint, op.optdomain.map(_.ap_morphism(mo)))), ""))
    })
    // Procedures follow the same scheme as operations: those renamed explicitly are left alone.
    val renamedprocs = mo.procrenlist.map(_.proc)
    val procexts = sig.proclist.filterNot(renamedprocs.contains(_)).flatMap(p => {
      val renty = p.proctype.ap_morphism(mo)
      // Unchanged procedure types add nothing; a changed type yields a same-name procedure that
      // keeps determp.
      if (renty == p.proctype) Nil
      else List(Procren(p, GlobalSig.add_cached_entry(Proc(p.procsym, renty, p.determp)), ""))
    })
    (if (opexts.isEmpty && procexts.isEmpty) mo else Morphism(symrens ::: opexts ::: procexts), errs)
  }

  /**
   * Each label's optional procedure and its variables are renamed; the spec name and the label
   * itself stay unchanged.
   */
  private def rename_labels(labels: List[LabelVars1], mo: Morphism): List[LabelVars1] =
    labels.map(lv => LabelVars1(lv.specname, lv.optproc.map(_.ap_morphism(mo)), lv.label, lv.xovlist.map(_.ap_morphism_xov(mo))))

  /**
   * The procedure and every assertion of each annotation are renamed; the spec name and label are
   * kept.
   */
  private def rename_annotations(annotations: List[LabelAssertions2], mo: Morphism): List[LabelAssertions2] =
    annotations.map(la => LabelAssertions2(la.specname, la.proc.ap_morphism(mo), la.label, la.assertions.map(_.ap_morphism(mo))))

  /** The specification obj renamed by the (checked and extended) morphism morph. */
  def mkrenamedspec(specname: String, obj: Spec, morph: Morphism, speccomment: String,
                    premorphism: Option[PreMorphism]): Spec =
    // Every part of obj, parameter parts included, is passed through morph, while obj itself is
    // kept unrenamed as the source.
    RenamedSpec5(specname, obj, obj.availablesubmachines.map(_.apply_morphism(morph)), morph, speccomment,
      obj.specparamsignature.apply_morphism(morph, Nil), obj.specparamaxioms.map(_.apply_morphism_axiom(morph)),
      obj.specparamdecls.map(_.ap_morphism(morph)), obj.specsignature.apply_morphism(morph, Nil),
      obj.specgens.map(_.apply_morphism(morph)), obj.specaxioms.map(_.apply_morphism_axiom(morph)),
      obj.specdecls.map(_.ap_morphism(morph)), rename_labels(obj.speclabels, morph), rename_annotations(obj.annotations, morph))

  /**
   * The generic specification spec actualized by the specifications speclist: the morphism takes
   * its parameter to the actual specifications, whose parts join the renamed rest of spec.
   */
  def mkactualizedspec(specname: String, spec: Spec, speclist: List[Spec], morph: Morphism, speccomment: String,
                       premorphism: Option[PreMorphism]): Spec = {
    // An actualization needs at least one actual specification.
    if (speclist.isEmpty) throw Typeerror(List("mkactualizedspec: no actual specifications"))
    // Only generic and generic data specs contribute a parameterspec, whose generation clauses are
    // left out of the result below.
    val paramspecs = if (spec.genspecp || spec.gendataspecp) List(spec.parameterspec) else Nil
    val paramaxioms = spec.specparamaxioms
    val paramdecls = spec.specparamdecls
    // Takes the parts of the generic spec that are not parameter parts, maps them by morph, and
    // unites them with the corresponding parts of each actual spec, generic parts first.
    def ownunion[A](specparts: Spec => List[A], genpart: List[A], params: List[A], mapped: A => A): List[A] =
      Primitive.detunion(Primitive.detdifference(genpart, params).map(mapped), Primitive.detunionmap(specparts)(speclist))
    // The parameter signature of the result is the union of the actual specs' parameter
    // signatures.
    val psig = speclist.foldLeft(Signature.empty_signature)((s, sp) => s.rawsignature_union(sp.specparamsignature)).replvars(Nil)
    // Only the non-parameter part of the generic signature is renamed; the parameter part is
    // replaced by the actual specs.
    val gsig = spec.specsignature.rawsignature_difference(spec.specparamsignature).apply_morphism(morph, Nil)
    // Starting from the renamed generic part without its variables, each actual spec's whole
    // signature is united in.
    val sig = speclist.foldLeft(gsig.novars_signature)((s, sp) => s.rawsignature_union(sp.specsignature))
    // Generation clauses, labels and annotations are each the renamed generic ones united with
    // those of the actual specs.
    ActualizedSpec5(specname, spec, speclist,
      Primitive.detunion(speclist.flatMap(_.availablesubmachines), spec.availablesubmachines.map(_.apply_morphism(morph))),
      morph, speccomment, psig,
      Primitive.detunionmap((sp: Spec) => sp.specparamaxioms)(speclist),
      Primitive.detunionmap((sp: Spec) => sp.specparamdecls)(speclist),
      sig,
      Primitive.detunion(spec.specgens.filterNot(g => paramspecs.exists(_.specgens.contains(g))).map(_.apply_morphism(morph)),
        Primitive.detunionmap((sp: Spec) => sp.specgens)(speclist)),
      ownunion[Seq](_.specaxioms, spec.specaxioms, paramaxioms, _.apply_morphism_axiom(morph)),
      ownunion[Anydeclaration](_.specdecls, spec.specdecls, paramdecls, _.ap_morphism(morph)),
      Primitive.detunion(rename_labels(spec.speclabels, morph), SpecAssertions.labvars_speclist(speclist)),
      Primitive.detunion(rename_annotations(spec.annotations, morph), SpecAssertions.annotations_speclist(speclist)))
  }
}
