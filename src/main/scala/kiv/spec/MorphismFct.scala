/*
 * Carries renaming morphisms and sort/operation mappings through the parts of a specification:
 * extension axioms, data sort definitions, constructor definitions, signatures, generated-by
 * clauses, lemma bases with their heuristic info, procedure declarations and predicates with a
 * noetherian induction axiom. Morphism functions rename element by element. Mapping functions call
 * apply_mapping on an instantiated op and accept the result only when its program part is skip and
 * exactly one operation comes back. Where a mapped part cannot be stated in its own form, orl
 * falls back to generating the matching axiom, mapping it and returning it as a Seqgoal. The Seq
 * helpers read procedure declarations back out of such mapped axioms.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.proof.Seq
import kiv.lemmabase._
import kiv.signature._
import kiv.util._
import kiv.module.GenerateConditions
import kiv.printer.Prettyprint

import GenerateConditions.generate_induction_axiom

import kiv.util.Basicfuns
import Basicfuns._
import Primitive._
import ScalaExtensions._

import GenConstrs.mkgen
import ProcPdlConstrs.{mkfpl, mkprocdecl}

object MorphismFct {

  /**
   * A type whose image under the morphism is not a polymorphic sort calls fail inside mapremove
   * instead of yielding a pair; the optional name is carried over unchanged.
   */
  def apply_morphism_extaxioms(extaxiom_defs: List[(Type, Option[String])], mo: Morphism): List[(Type, Option[String])] =
    mapremove((extax: (Type, Option[String])) => { val mosort = extax._1.ap_morphism(mo)
    if (!mosort.polysortp)
      fail
    else
      (mosort, extax._2) }, extaxiom_defs)

  /**
   * Unlike the extension-axiom variant, a sort whose image is not a plain sort raises a printed
   * error for the whole call rather than being passed over. Constructors are renamed one by one,
   * and for set-style definitions every operation in each inner list is renamed too.
   */
  def apply_morphism_datasortdefs(dsort_defs: List[Datasortdef], mo: Morphism): List[Datasortdef] = dsort_defs.map(ds => {
    val newtype = ds.polysort.apply_morphism(mo);
    if(!newtype.sortp) throw print_error_anyfail(Prettyprint.xformat("Cannot apply morphism that maps sort to function type on datasortdef defining sort ~A", ds.polysort.tyco))
    val newSort = newtype.toSort;
    val newConstructordefs = ds.constructordeflist.map(_.apply_morphism(mo));
    if(ds.datasortsetdefp) {
      val newSetSelectors = ds.all_setops_datasortsetdef.get.map(_.map(_.ap_morphism_op(mo)));
      ds.copy(newSort.toType, newConstructordefs, datasortsetdefopt = Some(newSetSelectors))
    }
    else
      ds.copy(newSort.toType, newConstructordefs)

  });

  /**
   * ap_hmap yields a list of types, and only a result of exactly one polymorphic sort is accepted,
   * so a sort mapped to several sorts or to none makes this entry fail.
   */
  def apply_mapping_extaxioms(extaxiom_defs: List[(Type, Option[String])], sortmap: Map[TyCo, MappedSort]): List[(Type, Option[String])] =
    mapremove((tyoptname: (Type, Option[String])) =>
      {val newSorts = tyoptname._1.ap_hmap(sortmap)
      if(!(newSorts.length == 1 && newSorts.head.polysortp))
        fail
      else
        (newSorts.head, tyoptname._2) }
      , extaxiom_defs)

  /**
   * Applies the same one-sort rule as for extension axioms inside mapremove; gvars and avars are
   * passed through to every operation mapping.
   */
  def apply_mapping_datasortdefs(dsort_defs: List[Datasortdef],map: Mapping, gvars: List[Xov], avars: List[Xov]): List[Datasortdef] = {
    mapremove((ds: Datasortdef) => {
      val newSorts = ds.polysort.apply_mapping(map);
      if(!(newSorts.length == 1 && newSorts.head.polysortp))
        fail
      val newPolySort = newSorts.head;
      val newConstructordefs = ds.constructordeflist.map(_.apply_mapping(map, gvars, avars));
      if(ds.datasortsetdefp) {
        // Each set operation is mapped as an instantiated op and survives only when the mapping
        // yields Skip and exactly one operation; otherwise it becomes None and is dropped by the
        // flatten below, so inner lists may shrink.
        val newSetSelectorsOpt = ds.all_setops_datasortsetdef.get.map(_.map(e => {
          val (mprog, mes) = e.toInstOp.apply_mapping(map, gvars, avars)
          if(mprog == Skip && mes.size == 1 && mes.head.opp) Some(mes.head.rawop.asInstanceOf[Op])
          else None
        }))
        val newSetSelectors = newSetSelectorsOpt.map(_.flatten)
        ds.copy(newPolySort, newConstructordefs, datasortsetdefopt = Some(newSetSelectors))
      }
      else
        ds.copy(newPolySort, newConstructordefs)

    }, dsort_defs)
  }

  /**
   * Accepts a mapping result only when its program is skip and it yields exactly one instantiated
   * operation, returning that operation's raw op; any other shape fails.
   */
  def get_op_of_mapres(x: (PExpr, List[Expr])): Op =
    if(x._1.skipp && x._2.length == 1 && x._2.head.instopp) x._2.head.rawop.asInstanceOf[Op]
    else fail
}

import MorphismFct._

trait MorphismFctConstructordef {
  this: Constructordef =>
  /**
   * The constructor is renamed with the numop variant, each selector is renamed, and a constructor
   * predicate, when present, is renamed while its comment is kept.
   */
  def apply_morphism(mo: Morphism) : Constructordef =
  Constructordef(constructorop.ap_morphism_numop(mo), selectorlist.map(_.apply_morphism(mo)), constructorcomment,
    if(hasprd) Some((constructorprd.ap_morphism_op(mo), constructorprdcomment)) else None )

  def apply_mapping(map: Mapping, gvars:List[Xov], avars: List[Xov]): Constructordef = {
    // The constructor must map with a skip program, otherwise this fails.
    val p_mco = constructorop.toInstOp.apply_mapping(map, gvars, avars)
    if (!p_mco._1.skipp) fail
    val mco = p_mco._2.head
    if (!mco.instopp && mco.rawop != constructorop) fail
    // Selectors go through FlatMap, so one selector may map to several selectors or to none.
    val msellist = FlatMap((sel: Selector) => sel.apply_mapping(map, gvars, avars))(selectorlist)
    // The constructor predicate must map, with a skip program, to an instantiated op that is a
    // predicate; its comment is kept.
    val optmprd: Option[(Op, String)] = if(!hasprd) None else {
      val p_mpr = constructorprd.toInstOp.apply_mapping(map, gvars, avars)
      if (!p_mpr._1.skipp) fail
      val mpr = p_mpr._2.head
      if (!mpr.instopp || !mpr.rawop.prdp) fail
      Some((mpr.rawop.asInstanceOf[Op], constructorprdcomment))
    }
    // If constructor, selectors and predicate all come back equal, the same object is returned
    // instead of a rebuilt one.
    if (constructorop == mco.rawop && selectorlist == msellist && optconstructorprd == optmprd) this
    else
      DataspecFct.mkconstructordef(mco.rawop, msellist, constructorcomment, optmprd)
  }

}

trait MorphismFctSignature {
  this:Signature =>

  /**
   * Applies the morphism to the signature. Note that it is usually necessary to apply also
   * the morphism to the axiomset and the datasortdefs of a specification to obtain a consistent
   * result.
   *
   * Example: Consider Sort1: generated [0, s] and the morphism Sort1->Sort2. With only applying the
   * morphism to the signature we would obtain the sort Sort2: generated [0, s]. But the datasortdef
   * still reads 0: Sort1, s: Sort1->Sort1. For this reason it is neccessary the apply the morphism to
   * the datasortdefs too (for this example one obtains Sort2: generated [0,s2] )
   *
   * @param mo the renaming morphism that is applied to the signature.
   * @return the signature after applying the renaming morphism.
   */
  def apply_morphism(mo: Morphism, avars: List[Xov]) : Signature = {
    // Each sort is mapped as a polysort and replaced by the sorts of the resulting type, so one
    // sort may contribute several.
    val sos = FlatMap((x: TyCo) => x.toPolysort.apply_morphism(mo).sorts_of_type)(sortlist)
    //attenction: ap_morphism might yield non-ops for ops (those will be eliminated here silently)
    val ops = oplist.map(_.ap_morphism_numop(mo)).filterType[Op]
    // Predicates get the same treatment as operations: results that are not an Op are dropped.
    val pops = poplist.map(_.ap_morphism_numop(mo)).filterType[Op]
    val vars = varlist.map(_.ap_morphism_xov(mo))
    val procs = proclist.map(_.ap_morphism(mo))
    // distinct removes entries the morphism merged, e.g. two sorts renamed to the same target;
    // procedures are not deduplicated.
    SigConstrs.mksignature(sos.distinct, ops.distinct, procs, vars.distinct, pops.distinct)
  }

}

trait MorphismFctGen {
  this:Gen =>
  def induction_axiom(spvars:List[Xov]): Seq = {
    generate_induction_axiom(this, spvars)
    generate_induction_axiom(this, spvars)
  }

  /**
   * Applies the mapping to the sorts and generating functions of the generated-by clause.
   * If this is not possible, the mapped induction axiom is returned as a sequent goal instead.
   * @param mappi the mapping to apply
   * @return the mapped generated-by clause or the mapped induction axiom, as described above.
   */
  def apply_mapping_gen(mappi: Mapping, gspec: Spec, avars: List[Xov]): Lemmagoal = {
    val spvars = gspec.specvars

    orl({
      // First attempt: maps every generated sort, constant and function to lists and drops
      // duplicates; if any step fails, orl switches to the second block.
      val solist = FlatMap((so:Type) => mappi.map_sort_to_sortlist(so))(gensortlist).distinct
      val oplist = FlatMap((fc: NumOp) => mappi.map_op_to_oplist(fc, spvars, avars))(genconstlist ::: genfctlist).distinct
      // Constants and numerals among the images become the constructors of the new clause, every
      // other op a generating function; freep is passed on unchanged.
      val (cos, fcts) = oplist.partition(e => e.constp || e.numeralp)
      Gengoal(mkgen(solist, cos, fcts, freep))
    }, {
      // The induction axiom is generated with the specification's signature installed as the
      // current one, then mapped, and only the first sequent of the mapped result is used.
      val indax = GlobalSig.withCurrentSig(gspec.specsignature, induction_axiom(spvars))
      val mindax = indax.apply_mapping_axiom(mappi, spvars, avars).head
      Seqgoal(mindax)}
    )
  }
}

trait MorphismFctExtralemmabase {
  this: Extralemmabase =>
  def apply_morphism(morph: Morphism): Extralemmabase = {
    // A list of extra lemma bases is mapped element by element; any kind other than a list or
    // heuristic info is returned as is.
    if (extralemmabaselistp)
      Extralemmabaselist(extralemmabaselist.map(_.apply_morphism(morph)))
    else if (specheuinfop) {
      // Predicate, size and constructor slots are renamed, and distinct collapses entries that the
      // morphism mapped onto the same op.
      val prdmorph = prdslot.map(_.ap_morphism_op(morph)).distinct
      val sfcmorph = sizeslot.map(_.ap_morphism_op(morph)).distinct
      val cfcmorph = constrslot.map(_.ap_morphism_numop(morph)).distinct
      // The fourth argument of the rebuilt Specheuinfo is always 0 here.
      val intdummy = 0
      Specheuinfo(prdmorph, sfcmorph, cfcmorph, intdummy)
    }
    else this
  }

  def apply_mapping(mappi: Mapping, spvars: List[Xov], avars: List[Xov]): Extralemmabase = {
    if (extralemmabaselistp)
      Extralemmabaselist(extralemmabaselist.map(_.apply_mapping(mappi, spvars, avars)))
    else if (specheuinfop) {
      // Each slot entry is mapped through get_op_of_mapres, so an entry whose mapping is not a
      // single op with a skip program fails inside mapremove; the remaining entries are
      // deduplicated.
      val prdmappi = mapremove((op: Op) =>
        get_op_of_mapres(op.toInstOp.apply_mapping(mappi, spvars, avars)), prdslot).distinct
      val sfcmappi = mapremove((op: Op) =>
        get_op_of_mapres(op.toInstOp.apply_mapping(mappi, spvars, avars)), sizeslot).distinct
      val cfcmappi = mapremove((op: NumOp) =>
        get_op_of_mapres(op.toInstOp.apply_mapping(mappi, spvars, avars)), constrslot).distinct
      val intdummy = 0
      Specheuinfo(prdmappi, sfcmappi, cfcmappi, intdummy)
    }
    else this
  }

}

trait MorphismFctLemmabase {
  this: Lemmabase =>

  /**
   * Applies the morphism 'morph' to the lemmabase. This is done by
   * applying the morphism to all lemmas and to the extralemmabase
   * @param morph The morphism to apply
   * @return The lemmabase resulting from the morphism
   */
  def apply_morphism(morph: Morphism): Lemmabase = {
    val new_lems = thelemmas.map(_.apply_morphism(morph))
    val new_extralb = this.extralemmabase.apply_morphism(morph)
    copy(thelemmas = new_lems, extralemmabase = new_extralb)
  }

  def apply_mapping_lemmabase(mappi: Mapping, gspec: Spec, avars:List[Xov]): Lemmabase = {
    // A lemma whose mapping fails contributes Nil via orl and so disappears, while one lemma may
    // map to several through FlatMap.
    val new_lems = FlatMap ((linfo: Lemmainfo0) => orl(linfo.apply_mapping_lemmainfo(mappi, gspec, avars), Nil))(thelemmas)
    val new_extralb = this.extralemmabase.apply_mapping(mappi, gspec.specvars, avars)
    copy(thelemmas = new_lems, extralemmabase = new_extralb)
  }

}

trait MorphismFctType {
  this:Type =>
  /**
   * A type is mapped to itself by a sortmapping s, Sort->Term, if every sort in the type is mapped
   * to itself (exactly itself not something simplifying)
   */
  def is_idmapped_type(mappi: Mapping): Boolean  =
    // A plain sort is checked directly; any other type is checked through its typ component and
    // every entry of its typelist, recursively.
    if (sortp) mappi.is_idmapped_sort(this)
    else (typ::typelist).forall(_.is_idmapped_type(mappi))
}

trait MorphismFctSeq {
  this: Seq =>
  // Extracts the declaration from an axiom of the form |- <call> phi <-> <body> phi
  def get_oprocdecl_from_procdeclax: Procdecl = {
    // Only a sequent with an empty antecedent and a single succedent formula qualifies; any other
    // shape fails.
    if (ant.isEmpty && suc.length == 1) {
      val phi = suc.head
      // First shape: a diamond over a call whose actual parameters are all variables, equivalent
      // to a diamond over the body.
      if (phi.equivp && phi.fma1.diap && phi.fma1.prog.callp &&
        phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
        phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
        phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
        phi.fma2.diap) {
        val phi1 = phi.fma1.fma
        val phi2 = phi.fma2.fma
        val vs1 = phi.fma1.prog.asgvars
        val vs2 = phi.fma2.prog.asgvars

        // Both diamonds must share the same postcondition and the same set of assigned variables,
        // and that postcondition must be a conjunction of equations with exactly one side an
        // assigned variable, e.g. x = x0 with x assigned and x0 not.
        if(phi1 != phi2 || !set_equal_eq[Xov](vs1, vs2) ||
          !phi1.is_con_eq || !phi1.split_conjunction.forall( equ => detintersection(List(equ.term1, equ.term2), vs1).length == 1))
          fail

        // The actual parameters become the formal parameters, and the right-hand program, passed
        // through an empty morphism, becomes the body.
        mkprocdecl(phi.fma1.prog.proc,
          mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
          phi.fma2.prog.ap_morphism(Morphism(List())))
      }
      // variable program expressions over the same variable list
      else if (phi.equivp && phi.fma1.varprogexprp && phi.fma1.prog.callp &&
        phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
        phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
        phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
        phi.fma2.varprogexprp &&
        phi.fma1.vl == phi.fma1.prog.apl.avalueparams.filterNot(_.statxovp) ::: phi.fma1.prog.apl.avarparams ::: phi.fma1.prog.apl.aoutparams &&
        phi.fma1.vl == phi.fma2.vl)
        // Second shape: the left expression's variable list must equal the non-static value
        // parameters followed by the var and out parameters, and must match the right expression's
        // list.
        mkprocdecl(phi.fma1.prog.proc,
          mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
          phi.fma2.prog.ap_morphism(Morphism(List())))
      else fail
    }
    else fail
  }

  // Like get_oprocdecl_from_procdeclax, but allows a precondition pre -> ... (true if absent)
  def get_procdecl_from_procdeclax: (Expr, Procdecl) = {
    if (ant.isEmpty && suc.length == 1) {
      val phi0 = suc.head
      // Without an implication the precondition defaults to true; with one, the premise is
      // returned alongside the declaration.
      val (pre, phi) = if (phi0.impp) (phi0.fma1, phi0.fma2) else (GlobalSig.true_op, phi0)
      // The checks below match get_oprocdecl_from_procdeclax, except that the body is used as is
      // rather than passed through an empty morphism.
      if (phi.equivp && phi.fma1.diap && phi.fma1.prog.callp &&
        phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
        phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
        phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
        phi.fma2.diap) {
        val phi1 = phi.fma1.fma
        val phi2 = phi.fma2.fma
        val vs1 = phi.fma1.prog.asgvars
        val vs2 = phi.fma2.prog.asgvars

        if(phi1 != phi2 || !set_equal_eq[Xov](vs1, vs2) ||
          !phi1.is_con_eq || !phi1.split_conjunction.forall( equ => detintersection(List(equ.term1, equ.term2), vs1).length == 1))
          fail

        (pre, mkprocdecl(phi.fma1.prog.proc,
          mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
          phi.fma2.prog))
      }
      else if (phi.equivp && phi.fma1.varprogexprp && phi.fma1.prog.callp &&
        phi.fma1.prog.apl.avalueparams.forall(_.xovp) &&
        phi.fma1.prog.apl.avarparams.forall(_.xovp) &&
        phi.fma1.prog.apl.aoutparams.forall(_.xovp) &&
        phi.fma2.varprogexprp &&
        phi.fma1.vl == phi.fma1.prog.apl.avalueparams.filterNot(_.statxovp) ::: phi.fma1.prog.apl.avarparams ::: phi.fma1.prog.apl.aoutparams &&
        phi.fma1.vl == phi.fma2.vl)
        (pre, mkprocdecl(phi.fma1.prog.proc,
          mkfpl(phi.fma1.prog.apl.avalueparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.avarparams.asInstanceOf[List[Xov]],
            phi.fma1.prog.apl.aoutparams.asInstanceOf[List[Xov]]),
          phi.fma2.prog))
      else fail
    }
    else fail
  }
}

trait MorphismFctProcdecl {
  this:Procdecl =>
  def apply_varren(vs: List[Xov], renvs: List[Xov]): Procdecl = {
    // Pairs vs and renvs by position into variable renamings with an empty comment, e.g. vs = [x,
    // y] and renvs = [a, b] rename x to a and y to b, then applies them as one morphism.
    val varrens = Map2((x:Xov, y:Xov) => MorphismConstrs.mkvarren()(x, y, ""), vs, renvs)
    val mor = Morphism(varrens)
    ap_morphism(mor)
  }

  def apply_mapping_procdecl(pre: Expr, mappi: Mapping, gspec: Spec, avars: List[Xov]): Lemmagoal = {
    // The declaration axiom with precondition pre is generated under the specification's signature
    // and then mapped, and only the first mapped sequent is used.
    val dax = GlobalSig.withCurrentSig(gspec.specsignature.toCurrentsig, GenerateConditions.generate_decl_axiom(pre, this, Nil))
    val mdax = dax.apply_mapping_axiom(mappi, gspec.specvars, avars).head
    // An unchanged axiom keeps the original declaration; otherwise the declaration is read back
    // from the mapped axiom, and if that fails the mapped axiom itself becomes the goal.
    if(dax == mdax) Declarationgoal(pre, this)
    else orl({val (mpre1, mdecl1) = mdax.get_procdecl_from_procdeclax
    Declarationgoal(mpre1, mdecl1)}, Seqgoal(mdax))
  }
}

trait MorphismFctOp {
  this: Op =>
  def apply_mapping_prd(mappi: Mapping, gspec: Spec, avars:List[Xov]): Lemmagoal = {
    orl(
      {val so = argtypes.head;
      // First attempt: the predicate's first argument type must be a polymorphic sort.
      if(!so.polysortp)
        fail;
      val rso = mappi.map_sort_to_sortlist(so).head;
      // The predicate must map with a skip program to exactly one instantiated op that is a
      // predicate, which becomes the new Noethgoal.
      val (mnoethprog, mnoethprds) = toInstOp.apply_mapping(mappi, gspec.specvars, avars)
      if(!mnoethprog.skipp || mnoethprds.length != 1 || !mnoethprds.head.instopp
        || !mnoethprds.head.rawop.prdp)
        fail;
      Noethgoal(mnoethprds.head.rawop.asInstanceOf[Op])}, {
        // Fallback: the axiom from noethind_axiom for this predicate is generated under the
        // specification's signature and mapped, and its first sequent becomes the goal.
        val spvars = gspec.specvars
        val noethax = GlobalSig.withCurrentSig(gspec.specsignature, GenerateConditions.noethind_axiom(this, spvars))
        Seqgoal(noethax.apply_mapping_axiom(mappi, spvars, avars).head)
      }

    )

  }
}
