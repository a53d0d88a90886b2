package kiv.spec

import kiv.expr.{Expr, Op, Type}
import kiv.module.Isexpr
import kiv.parser.{Location, PreMapping}
import kiv.printer.Prettyprint.lformat
import kiv.prog.Proc
import kiv.signature.{GlobalSig, Signature}

/**
 * The checks of the mapping of an instantiated specification: it maps symbols of the parameter
 * specifications to the signature of the actual specifications.
 */
object CheckInstspec {

  type Msgloc = (String, Option[Location])

  private def union(specs: List[Spec]): Signature =
    specs.foldLeft(Signature.empty_signature)((sig, sp) => sig.rawsignature_union(sp.specsignature))

  /** The mapped sorts, operations and procedures belong to the parameter specifications. */
  def check_instantiatedspec(parameterspeclist: List[Spec], parameterizedspec: Spec, actualspeclist: List[Spec],
                             mapping: Mapping, premapping: Option[PreMapping]): List[Msgloc] = {
    val psig = if (parameterspeclist.isEmpty) parameterizedspec.specparamsignature else union(parameterspeclist)
    mapping.symmaplist.flatMap(sm =>
      if (sm.sortmapp && !psig.sortlist.contains(sm.sort))
        List((lformat("Mapped sort ~A is no parameter sort", sm.polysort), None))
      else if (sm.opmapp && !(psig.oplist ::: psig.poplist).contains(sm.op))
        List((lformat("Mapped operation ~A is no parameter operation", sm.op), None))
      else if (sm.procmapp && !psig.proclist.contains(sm.proc))
        List((lformat("Mapped procedure ~A is no parameter procedure", sm.proc), None))
      else Nil)
  }

  /**
   * The mapping extended by the identity on the parameter symbols that it does not map and that
   * the actual specification aspec has as well (with their mapped types); a parameter symbol
   * that is neither mapped nor in aspec is an error. The target symbols of gspec whose types the
   * mapping changes are renamed to symbols of the same name and the mapped type.
   */
  def check_mapping_and_extend_domain(mapping: Mapping, pspec: Spec, gspec: Spec, aspec: Spec,
                                      premapping: Option[PreMapping]): (Mapping, List[Msgloc]) = {
    val sortmap = mapping.sortmap
    val asig = aspec.specsignature
    val psig = pspec.specsignature
    val sortres = psig.sortlist.filterNot(so => sortmap.contains(so) || GlobalSig.is_predef_sigentry(so)).map(so =>
      if (asig.sortlist.contains(so)) {
        val poly = so.toPolysort
        (Some(Sortmap(poly, List(poly), GlobalSig.true_op, GlobalSig.true_op, "")), Nil)
      } else (None, List((lformat("Parameter sort ~A is not mapped", so), None))))
    val extsortmap = sortmap ++ sortres.flatMap(_._1).map(_.toPair)
    val mappedops = mapping.symmaplist.filter(_.opmapp).map(_.op)
    val aops = asig.oplist ::: asig.poplist
    val opres = (psig.oplist ::: psig.poplist).filterNot(op => mappedops.contains(op) || GlobalSig.is_predef_op(op)).map(op => {
      val mtys = op.typ.ap_hmap(extsortmap)
      aops.find(aop => aop.opsym == op.opsym && mtys == List(aop.typ)) match {
        case Some(aop) => (Some(Opmap(op, List(Isexpr(aop.toInstOp)), "")), Nil)
        case None => (None, List((lformat("Parameter operation ~A is not mapped", op), None)))
      }
    })
    val mappedprocs = mapping.symmaplist.filter(_.procmapp).map(_.proc)
    val procres = psig.proclist.filterNot(mappedprocs.contains(_)).map(p => {
      val mty = p.proctype.ap_hmap(extsortmap)
      asig.proclist.find(ap => ap.procsym == p.procsym && ap.proctype == mty) match {
        case Some(ap) => (Some(Procmap(p, ap, "")), Nil)
        case None => (None, List((lformat("Parameter procedure ~A is not mapped", p), None)))
      }
    })
    val added: List[Symmap] = sortres.flatMap(_._1) ::: opres.flatMap(_._1) ::: procres.flatMap(_._1)
    val msgs = sortres.flatMap(_._2) ::: opres.flatMap(_._2) ::: procres.flatMap(_._2)
    val mo = Morphism(mapping.symrenlist)
    val gsig = gspec.specsignature.rawsignature_difference(psig)
    val ops = (gsig.oplist ::: gsig.poplist).filterNot(op => mo.oprenlist.exists(_.op == op) || GlobalSig.is_predef_op(op))
    val totalexts = ops.filter(_.totalopp).flatMap(op => renamed_op(op, Type.mktupty(op.typ.ap_hmap(extsortmap)), None))
    val totalmapping = Mapping.mkmapping(mapping.symmaplist ::: added, mapping.symrenlist ::: totalexts)
    val partialexts = ops.filter(_.partialopp).flatMap(op => renamed_op(op, Type.mktupty(op.typ.ap_hmap(extsortmap)),
      op.optdomain.map(_.apply_mapping_expr_simple(totalmapping, gspec.specvars, aspec.specvars))))
    val procexts = gsig.proclist.filterNot(p => mo.procrenlist.exists(_.proc == p)).flatMap(p => {
      val mty = p.proctype.ap_hmap(extsortmap)
      if (mty == p.proctype) Nil else List(Procren(p, GlobalSig.add_cached_entry(Proc(p.procsym, mty, p.determp)), ""))
    })
    val exts = totalexts ::: partialexts ::: procexts
    (if (added.isEmpty && exts.isEmpty) mapping else Mapping.mkmapping(mapping.symmaplist ::: added, mapping.symrenlist ::: exts), msgs)
  }

  private def renamed_op(op: Op, mty: Type, optdomain: Option[Expr]): List[Symren] =
    if (mty == op.typ) Nil else List(Opren(op, GlobalSig.add_cached_entry(Op(op.opsym, mty, op.prioint, optdomain)), ""))
}
