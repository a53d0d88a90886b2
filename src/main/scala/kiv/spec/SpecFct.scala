/*
 * Supplies derived queries over specifications, lemma bases, sequents and lemma infos, mixed into
 * Spec, InstlemmabaseList, Lemmabase, SpeclemmabaseList, Seq, Lemmainfo0 and Extralemmabase
 * through self-typed traits. Spec queries dispatch on the concrete spec class or on its kind
 * predicates, and recurse into component specs wherever a kind is built from other specs.
 * Lemma-base queries flatten the nesting of spec entry, instance bases and lemmas, then filter by
 * goal kind and simplifier feature strings; simp and forward selections can be narrowed by
 * configuration lines and by hidden-rule lines resolved in SpecFct.get_hiddens_for_specbase. The
 * Seq trait recognises one-formula sequents with algebraic shapes such as commutativity or
 * associativity and wraps them as Csimpseq rules.
 */
package kiv.spec

import kiv.expr.{Ap, Expr, InstOp, NumOp, Op, TyCo, Type, Xov}
import kiv.expr.FormulaPattern.{Eq, ImpOrEquiv, Neg}
import kiv.instantiation.Instlist
import kiv.kivstate.ConfigFct
import kiv.lemmabase.{Extralemmabase, Instlemmabase, InstlemmabaseList, Lemmabase, Lemmainfo0, LemmainfoList, Seqgoal, Specheuinfo, Speclemmabase, SpeclemmabaseList}
import kiv.module.{Exprorproc, Isexpr, Isproc}
import kiv.printer.Prettyprint
import kiv.prog.{Anydeclaration, Proc}
import kiv.proof.Seq
import kiv.signature.{Csignature, Currentsig, GlobalSig, SigConstrs, Signature}
import kiv.simplifier.{Csimprule, Csimpseq, SeqWithFeatures}
import kiv.util.{Basicfuns, Destrfuns, ListFct, MoreStringFct, Primitive, Typeerror}

/**
 * Spec queries that depend on the kind of spec, either through the kind predicates (basicdataspecp
 * and similar) or by matching on the concrete spec class.
 */
trait SpecFctSpec {
  self: Spec =>

  /**
   * Only basic data, generated data and complex specs carry size functions; any other kind throws
   * Typeerror instead of returning Nil, so callers must check the kind first, as top_fcts and
   * top_signature do by calling this only from their data cases.
   */
  def sizefctlist =
  if ((basicdataspecp || gendataspecp
    ||complexspecp))Primitive.fsts(sizefctcommentlist)
  else
  throw Typeerror(List("sizefctlist undefined on non-dataspecs"))

  /**
   * Same guard as sizefctlist: the order predicates are read from lessprdcommentlist only for
   * data-like kinds, and every other kind throws Typeerror.
   */
  def lessprdlist=
  if ((basicdataspecp || gendataspecp
    ||complexspecp))Primitive.fsts(lessprdcommentlist)
  else
  throw Typeerror(List("lessprdlist undefined on non-dataspecs"))

  /**
   * Same guard as sizefctlist, reading the variables out of varcommentlist; top_signature relies
   * on this for the data kinds only.
   */
  def specvarlist =
  if ((basicdataspecp || gendataspecp
    ||complexspecp))Primitive.fsts(varcommentlist)
  else
  throw Typeerror(List("specvarlist undefined on non-dataspecs"))

  /**
   * Builds one Gen per group of generated sorts: non-data kinds take theirs from cgenlist, while
   * data kinds get a single Gen spanning every data sort at once.
   */
  def genlist =  {
    // constructors without selectors are the constants of the generated sort
    def ctorconsts ( ds : Datasortdef) : List[NumOp] =
     Primitive.FlatMap({(cdef: Constructordef) =>
       if(cdef.selectorlist.isEmpty) List(cdef.constructorop) else Nil}, ds.constructordeflist)

    // Complement of ctorconsts: a constructor with selectors counts as a generating function and
    // is cast to Op, so a sort with nil and cons(hd, tl) gives nil as constant and cons as
    // function.
    def ctorfcts ( ds : Datasortdef) : List[Op] =
     Primitive.FlatMap({(cdef: Constructordef) =>
       if(cdef.selectorlist.isEmpty) Nil else List(cdef.constructorop.asInstanceOf[Op])}, ds.constructordeflist)

    // Plain, enriched and generic specs only list their declared generators.
    if ((basicspecp || enrichedspecp || genspecp))
    cgenlist.map(_.gen)
    else if ((basicdataspecp || gendataspecp) && datasortdeflist.nonEmpty)
    // All data sorts share one Gen, so mutually generated sorts are covered together rather than
    // one generator per sort.
    List(Gen(datasortdeflist.map(_.polysort),
      Primitive.FlatMap(ctorconsts _,datasortdeflist),
      Primitive.FlatMap(ctorfcts _,datasortdeflist), true))
    else if (complexspecp&&datasortdeflist.nonEmpty)
    // Complex specs put the data-sort Gen in front of their explicitly declared generators;
    // top_cgens depends on that order when it takes genlist.head as the data generator.
    List(Gen(datasortdeflist.map(_.polysort),
      Primitive.FlatMap(ctorconsts _,datasortdeflist),
      Primitive.FlatMap(ctorfcts _,datasortdeflist), true)) ++ cgenlist.map(_.gen)
    else  Nil 
  }
  
  /**
   * Most spec kinds convert their commented signature; rule specs assemble one from the rule
   * operations and variables only, and every remaining kind throws Typeerror.
   */
  def signature = {
if ((basicspecp || enrichedspecp ||
    genspecp || asmspecp ||
    dataasmspecp || complexspecp ||
    automatonrefinementp))
       csignature.csigtosig else
    // The rule operations fill the second slot and the variables the fourth; sorts, the third slot
    // and partial operations stay empty.
    if (rulespecp)new Signature(Nil,
      Primitive.fsts(ruleopcommentlist),
      Nil,
      Primitive.fsts(varcommentlist),Nil) else
    // Renamings, actualizations, instantiations and the refinement or reduction kinds reach this
    // branch, so signature must not be called on them.
    throw Typeerror(List("selector signature undefined on this spec"))
  }

  // A basic spec is never generic and a gen spec always is; any other kind counts as generic
  // exactly when specparamsorts is non-empty.
  def generic =
    if (basicspecp) false
    else if (genspecp) true
    else specparamsorts != Nil

/**
 * Collects selector operations across the spec hierarchy: data sorts contribute
 * freeselectors_alldatasortdef, composite kinds union the results of their parts, and renamed or
 * actualized kinds push inherited selectors through their morphism.
 */
def freeselectors: List[Op] = {
  // An instantiation may map an operation to an expression or to a procedure; only an expression
  // that is itself an operation whose raw type equals the expression's type yields a selector, so
  // procedure targets and compound targets contribute nothing.
  def exprorprocSels (pp: Exprorproc): List[Op] = pp match{
     case _: Isproc => Nil
     case ie: Isexpr =>
       val e = ie.expr
       // Comparing rawop.typ with e.typ keeps only operations used at their declared type.
       if (e.opp && (e.rawop.typ ==  e.typ))
       List(e.rawop.asInstanceOf[Op]) else Nil}
this match{
  case _:BasicSpec3 => Nil
  case  s: GenSpec4 =>
    Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.usedspeclist)

  case  s: EnrichedSpec4 =>
   Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.speclist)

  // Selectors of the parameterized spec are renamed by the morphism before they are merged with
  // the selectors of the actual specs.
  case  s: ActualizedSpec5 =>
   Destrfuns.destrunion_eq(Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.actualspeclist),
      s.parameterizedspec.freeselectors.map(_.ap_morphism_op(s.morphism)))

  // A renamed spec has no selectors of its own; all of them come from the underlying spec,
  // renamed.
  case  s: RenamedSpec5 => s.renspec.freeselectors.map(_.ap_morphism_op(s.morphism))

  // Generated data specs merge three sources: the parameter spec, the used specs and their own
  // data sorts.
  case  s: GendataSpec5 => Destrfuns.destrunion_eq(Destrfuns.destrunion_eq(s.parameterspec.freeselectors,
    Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.usedspeclist)),
    Primitive.detunionmap_eq((x:Datasortdef)=>x.freeselectors_alldatasortdef, s.datasortdeflist))

  case  s: BasicdataSpec4 => Destrfuns.destrunion_eq(Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.usedspeclist),
    Primitive.detunionmap_eq((x:Datasortdef)=>x.freeselectors_alldatasortdef, s.datasortdeflist))

  // With no parameter specs the instantiation adds no target selectors, so only the actual specs'
  // selectors remain.
  case  s: InstantiatedSpec5 => {
    val targetsels = (if(s.parameterspeclist.isEmpty) Nil
    else
    {
      // Selectors that belong to a parameter spec are removed first, since the parameter is
      // replaced by the actual specs rather than renamed.
      val nonparamsels = Primitive.detdifference_eq(s.parameterizedspec.freeselectors,
        Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.parameterspeclist))
      // An operation without an entry in opmap maps to itself wrapped in Isexpr, so an unmapped
      // selector passes exprorprocSels unchanged; a mapped one survives only if its target is a
      // plain operation.
      nonparamsels.flatMap((fct : Op) => s.mapping.opmap.getOrElse(fct,List(new Isexpr(fct.toInstOp))).flatMap(exprorprocSels))
    })
    Destrfuns.destrunion_eq(Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.actualspeclist), targetsels) }

  case  s: ASMSpec4 => Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.speclist)

  case  s: DataASMSpec7 => Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.speclist)

  case  s: AutomatonSpec9 => s.automatonstepspec.freeselectors

  case  s: AutomatonProofs => s.basespec.freeselectors

  // This branch and the DataASMRefinementSpec6 branch read speclist on this spec, which is the
  // same object as s.
  case  s: AutomatonRefinement2 => Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, speclist)

  case  s: DataASMRefinementSpec6 => Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, speclist)

  case  s: DataASMReductionSpec6 => s.basespec.freeselectors

  case  s: ReducedDataASMSpec => s.reduceddataasm.freeselectors

  case  s: DataASMRenamingSpec => s.renamedASM.freeselectors

  case  s: RuleSpec5 => Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.speclist)

  // Complex specs merge the selectors of their parameter specs, their external and internal used
  // specs (the spec half of extintusedspeclist) and their own data sorts.
  case  s: ComplexSpec4 =>
    Destrfuns.destrunion_eq(Destrfuns.destrunion_eq(Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, s.parameterspeclist),
      Primitive.detunionmap_eq((x:Spec)=>x.freeselectors, Primitive.fsts(s.extintusedspeclist))),
      Primitive.detunionmap_eq((x:Datasortdef)=>x.freeselectors_alldatasortdef, s.datasortdeflist))
}
}

 // Gathers the predicates recorded as well-founded orderings along the spec hierarchy, seeding
 // data kinds with their own lessprdlist and merging in each component through detunion_eq.
 def specnoethpreds: List[Op] = {
    // Fold step: the sub spec's predicates are merged into the accumulator, so folding over [A, B]
    // gives detunion_eq(detunion_eq(seed, A's), B's).
    def f(res:List[Op], s:Spec)  = Primitive.detunion_eq(res, s.specnoethpreds)

    this match {
      case _: BasicSpec3 => Nil

      // The parameter spec's predicates form the seed and every used spec is folded in after them.
      case s: GenSpec4 => s.usedspeclist.foldLeft(s.parameterspec.specnoethpreds)(f)

      case s: EnrichedSpec4 => s.speclist.foldLeft[List[Op]](Nil)(f)

      case s: ActualizedSpec5 =>
        val mo = s.morphism
        val initpreds = s.parameterizedspec.specnoethpreds.map(_.ap_morphism_op(mo))
        s.actualspeclist.foldLeft(initpreds)(f)

      case s: RenamedSpec5 =>
        val mo = s.morphism
        (s.renspec.specnoethpreds).map(_.ap_morphism_op(mo))

      // Generated data specs start from their own order predicates merged with the parameter
      // spec's, then fold in the used specs.
      case s: GendataSpec5 =>
        s.usedspeclist.foldLeft(Primitive.detunion_eq(lessprdlist, s.parameterspec.specnoethpreds))(f)

      // Complex specs fold their parameter specs and then their internal used specs over their own
      // order predicates.
      case s: ComplexSpec4 => (s.parameterspeclist:::intusedspeclist).foldLeft(lessprdlist)(f)

      case s: BasicdataSpec4 => s.usedspeclist.foldLeft(lessprdlist)(f)

      // Instantiation renames by a morphism built from the mapping's symbol renamings rather than
      // by a stored morphism.
      case s: InstantiatedSpec5 =>
        val mo = new Morphism(s.mapping.symrenlist)
        // Predicates coming from this spec's parameter specs are subtracted before renaming, so
        // only predicates defined in the parameterized body are carried over to the result.
        val initpreds =  Primitive.detdifference_eq(s.parameterizedspec.specnoethpreds,
          Primitive.FlatMap({(x:Spec) => x.specnoethpreds}, parameterspeclist)).map(_.ap_morphism_op(mo))
        // The actual specs' predicates are merged in after the renamed ones.
        s.actualspeclist.foldLeft(initpreds)(f)

      case s: ASMSpec4 => s.speclist.foldLeft[List[Op]](Nil)(f)

      case s: DataASMSpec7 => s.speclist.foldLeft[List[Op]](Nil)(f)

      case s: AutomatonSpec9 => s.automatonstepspec.specnoethpreds

      case s: AutomatonProofs => s.basespec.specnoethpreds

      case s: AutomatonRefinement2 => speclist.foldLeft[List[Op]](Nil)(f)

      case s: DataASMRefinementSpec6 => speclist.foldLeft[List[Op]](Nil)(f)

      case s: DataASMReductionSpec6 => s.basespec.specnoethpreds

      case s: ReducedDataASMSpec => s.reduceddataasm.specnoethpreds

      case s: DataASMRenamingSpec => s.renamedASM.specnoethpreds

      case s: RuleSpec5 => s.speclist.foldLeft[List[Op]](Nil)(f)

    }
  }
}

/**
 * Aggregators over the instance bases of one spec: each concatenates the per-instance results in
 * list order, so results from the same lemma in two instances appear twice.
 */
trait SpecFctInstlemmabaseList {
  self: InstlemmabaseList =>

  def lemmas_from_baselist = Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.thelemmas},instlemmabaselist)

  def recdefs_from_baselist = Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbrecdefs},instlemmabaselist)

  def lemmagoals_from_baselist = Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.thelemmagoals},instlemmabaselist)

  /**
   * Each lemma goal is tagged with a triple of the given spec name, the instance name and the
   * lemma name, so goals from different instances stay distinguishable.
   */
  def eps_lemmagoals_from_baselist(spec_name:String) =
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.eps_lemmagoals_from_base(spec_name, instlb.instlbname)},instlemmabaselist)

  def seqlinfos_from_baselist = Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.theseqlemmas},instlemmabaselist)

  def decllinfos_from_baselist =  Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.thedecllemmas},instlemmabaselist)

  def noethlinfos_from_baselist = Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.thenoethlemmas},instlemmabaselist)

  def lprds_from_baselist = Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.get_lprds_from_base},instlemmabaselist)

  //returns specinstname * linfo list
  def genlinfos_from_baselist =
    // Each generator lemma is paired with the name of the instance base it was found in.
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.thegenlemmas.map((instlb.instlbname, _))},instlemmabaselist)

  def gens_from_baselist = Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.thegenlemmas.map(_.thegenlemma)},instlemmabaselist)

  def rewrite_equiv_rules_from_baselist =
    // Reads only theseqlemmas and keeps those that are weak rewrite or equivalence sequents.
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.theseqlemmas},instlemmabaselist).filter(x=>x.thelemma.is_weak_rewrite_seq || x.thelemma.is_equiv_seq)

  /**
   * Searches the instance bases in order: the head base is tried first and, when find_lemma fails
   * there, orl moves on to the tail; an empty list fails, so the whole call fails when no base
   * holds the sequent, and the first match wins.
   */
  def find_speclemma_instance(seq : Seq) : (String, String) =
    if(instlemmabaselist.isEmpty) Basicfuns.fail else
    Basicfuns.orl(
      {
        val lems = instlemmabaselist.head.instlbbase.theseqlemmas
        val linfo = LemmainfoList.toLemmainfoList(lems).find_lemma(seq)
        (instlemmabaselist.head.instlbname,linfo.lemmaname)
      }
      ,InstlemmabaseList.toInstlemmabaseList(instlemmabaselist.tail).find_speclemma_instance(seq) )

  /**
   * Same first-match search as find_speclemma_instance, but the result also carries the full lemma
   * info and the instantiation under which the lemma matches the sequent.
   */
  def find_speclemma_instance_inst(seq : Seq) : (String, Lemmainfo0, Instlist) =
    if(instlemmabaselist.isEmpty) Basicfuns.fail else
    Basicfuns.orl(
      {
        val lems = instlemmabaselist.head.instlbbase.theseqlemmas
        val (linfo,inst) = LemmainfoList.toLemmainfoList(lems).find_lemma_inst(seq)
        (instlemmabaselist.head.instlbname,linfo, inst)
      }
      ,InstlemmabaseList.toInstlemmabaseList(instlemmabaselist.tail).find_speclemma_instance_inst(seq) )

  /**
   * Each instance base gets its own hide flag and lemma-name list from get_hiddens_for_specbase,
   * so hidden-rule lines can target a single instance of a spec.
   */
  def simprules_from_baselist(specname:String, hiddensimprules: List[List[String]]) =
    Primitive.FlatMap({instlb:Instlemmabase =>
      //(specname instbasename +- lemmaname*)
      val (hide,hidden) = SpecFct.get_hiddens_for_specbase(specname,instlb.instlbname, hiddensimprules)
      instlb.instlbbase.simprules_from_base(hide, hidden)},instlemmabaselist)

  def forwardrules_from_baselist =
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.forwardrules_from_base},instlemmabaselist)

  def cutrules_from_baselist =
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.cutrules_from_base},instlemmabaselist)

  def featurelinfos_from_baselist(features : List[String], sub_or_intp:Boolean) =
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.featurelinfos_from_base(features, sub_or_intp)},instlemmabaselist)

  def prds_from_baselist =
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.get_prds},instlemmabaselist)

  def sizefcts_from_baselist =
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.get_sizefcts},instlemmabaselist)

  /**
   * Accumulating recursion: the head base's heuristic info is unioned with the accumulator and the
   * tail continues from that union; on an empty list the accumulator itself is the result.
   */
  def specheuinfo_from_baselist_h(spechinfo : Extralemmabase) : Extralemmabase =
    if(instlemmabaselist.isEmpty) spechinfo else {
      val base = instlemmabaselist.head.instlbbase
      val nspechinfo = base.get_specheuinfo
      val aspechinfo = nspechinfo.union_specheuinfo(spechinfo)
      InstlemmabaseList.toInstlemmabaseList(instlemmabaselist.tail).specheuinfo_from_baselist_h(aspechinfo)
    }
  /**
   * The fold starts from the empty heuristic info, so a list without instance bases yields empty
   * slots.
   */
  def specheuinfo_from_baselist =  specheuinfo_from_baselist_h(Extralemmabase.empty_specheuinfo)

}

trait SpecFctLemmabase {
  self: Lemmabase =>

  /**
   * Works over all lemmas, not only sequent lemmas, pairing each goal with the triple of spec
   * name, instance name and lemma name.
   */
  def eps_lemmagoals_from_base(spec_name:String, inst_name:String) =
    thelemmas.map(linfo => (linfo.lemmagoal, (spec_name,inst_name,linfo.lemmaname)))

  /**
   * Only lemmas whose goal is a Noetherian goal contribute their predicate; the fail branch marks
   * the others, which mapremove leaves out.
   */
  def get_lprds_from_base = Primitive.mapremove({(linfo : Lemmainfo0) =>
    if(linfo.lemmagoal.noethgoalp) linfo.lemmagoal.goalnoeth else Basicfuns.fail}, thelemmas)

  def get_all_gens_from_base  = thegenlemmas.map(_.thegenlemma)

  /**
   * Keeps simp lemmas that pass hide != hidden.contains(name): with hide true the listed names are
   * dropped, with hide false only the listed names are kept, and the default (true, Nil) keeps
   * every simp lemma.
   */
  def simprules_from_base(hide:Boolean, hidden:List[String] ) = thelemmas.filter({linfo=>
		    linfo.lemmagoal.seqgoalp && linfo.is_simprule && (hide != hidden.contains(linfo.lemmaname)) })

  def forwardrules_from_base = thelemmas.filter({linfo=>
		    linfo.lemmagoal.seqgoalp && linfo.is_forwardrule })

  def rewrite_equiv_rules_from_base =
    thelemmas.filter({linfo=> linfo.lemmagoal.seqgoalp && (
      linfo.thelemma.is_weak_rewrite_seq ||
        linfo.thelemma.is_equiv_seq) })

  /**
   * Mode true keeps a lemma only when all given features are among its simp features; mode false
   * keeps it when the two lists share at least one, so features ["simp","x"] match a lemma with
   * ["simp"] only in mode false.
   */
  def featurelinfos_from_base (features:List[String], sub_or_intp : Boolean) =
    thelemmas.filter({
      case linfo if linfo.lemmagoal.seqgoalp => {
        val lem_feats = linfo.simpfeatures;
        if(sub_or_intp)
          Primitive.subsetp(features,lem_feats)
        else
          !Primitive.disjoint(features, lem_feats)
      }
      case _ => false})

  ///this is called from speclemmabase and gets additional help about "hides" and configuration
  def get_simprules_base_config(allconfigs : List[(String, List[List[String]])], hide:Boolean, hidden:List[String]) =
    simprules_from_base(hide, hidden)


  /**
   * The local variants, like cutrules_from_base below, filter sequent lemmas by their matching is_
   * feature test from SpecsFctLemmainfo.
   */
  def localsimprules_from_base = thelemmas.filter({linfo=>
    linfo.lemmagoal.seqgoalp && linfo.is_localsimprule})

  def localforwardrules_from_base = thelemmas.filter({linfo=>
    linfo.lemmagoal.seqgoalp && linfo.is_localforwardrule})

  def cutrules_from_base = thelemmas.filter({linfo=>
    linfo.lemmagoal.seqgoalp && linfo.is_cutrule})

  def localcutrules_from_base = thelemmas.filter({linfo=>
    linfo.lemmagoal.seqgoalp && linfo.is_localcutrule})

  /**
   * The next four accessors read the slots of get_specheuinfo_base; get_prds gives its predicate
   * slot.
   */
  def  get_prds = get_specheuinfo_base.prdslot

  def get_sizefcts = get_specheuinfo_base.sizeslot

  def get_constrfcts = get_specheuinfo_base.constrslot

  def get_specheuinfo = get_specheuinfo_base
}

/**
 * Queries over all spec entries: each spec entry holds its instance bases, and most methods map an
 * InstlemmabaseList aggregator over every entry and concatenate the results.
 */
trait SpecFctSpeclemmabaseList {
  self: SpeclemmabaseList =>

  /**********************************************************************************************
  *                                                                                             *
  *    SPECLBASE CONSTRUCTION AND RETRIEVAL FUNCTIONS                                           *
  *                                                                                             *
  **********************************************************************************************/

  def get_lemmas_from_specbases(spec_name:String) : List[Lemmainfo0] = {
    // Primitive.find locates the entry by spec name and lemmas are then collected from every
    // instance base of that spec.
    val specbaselist = Primitive.find({(x:Speclemmabase) => x.speclbname==spec_name},Speclemmabaselist)
    val baselist = specbaselist.speclbbases
    Primitive.FlatMap({(instlb:Instlemmabase) => instlb.instlbbase.thelemmas},baselist)
  }

  def get_all_lemmas_from_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).lemmas_from_baselist}, Speclemmabaselist)

  def get_all_lemmagoals_from_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).lemmagoals_from_baselist}, Speclemmabaselist)

  def get_eps_lemmagoals_from_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).eps_lemmagoals_from_baselist(spsplb.speclbname)}, Speclemmabaselist)

  def get_all_seqlinfos_from_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).seqlinfos_from_baselist}, Speclemmabaselist)

  def get_all_recdefs_from_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).recdefs_from_baselist}, Speclemmabaselist)

  def get_all_decllinfos_from_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).decllinfos_from_baselist}, Speclemmabaselist)

  def get_all_noethlinfos_from_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).noethlinfos_from_baselist}, Speclemmabaselist)

  /**
   * The flattened predicate list is deduplicated with distinct, since the same predicate can come
   * from several bases.
   */
  def lprds_of_specbases =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).lprds_from_baselist}, Speclemmabaselist).distinct

  /**
   * Produces triples of spec name, instance name and generator lemma info, extending the pairs
   * from genlinfos_from_baselist with the spec name.
   */
  def get_all_genlinfos_from_specbases : List[(String,String,Lemmainfo0)] =
    Primitive.FlatMap({(spsplb:Speclemmabase) =>
      InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).genlinfos_from_baselist.map({case (ispn,linfo)=>
        (spsplb.speclbname,ispn,linfo)})},Speclemmabaselist)

  def get_all_gens_from_specbases = Primitive.FlatMap({(spsplb:Speclemmabase) =>
    // Duplicated generators across specs or instances are removed with distinct.
    InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).gens_from_baselist}, Speclemmabaselist).distinct

  /**
   * Two-step lookup: first the spec entry by name, then its instance base by name.
   */
  def get_speclemmabase(spec_name:String, inst_name:String) : Lemmabase = {
  val inst_bases = //speclbases of all instances of spec_name
    Primitive.find({y:Speclemmabase => y.speclbname == spec_name}, Speclemmabaselist).speclbbases
  Primitive.find({instlb:Instlemmabase => instlb.instlbname == inst_name}, inst_bases).instlbbase
}

  // a spec with a single instance base is found regardless of inst_name
  def get_speclemmabase_nullinstok(spec_name:String, inst_name:String) : (Lemmabase, String) = {
  val inst_bases = //speclbases of all instances of spec_name
    Primitive.find({y:Speclemmabase => y.speclbname == spec_name}, Speclemmabaselist).speclbbases
  // The returned name is the base's own instance name, so callers learn the real instance even
  // when inst_name did not match; with zero or several bases the lookup is by inst_name and the
  // given name is echoed back.
  if(1==inst_bases.length)
    (inst_bases.head.instlbbase, inst_bases.head.instlbname)
  else
    (Primitive.find({instlb:Instlemmabase => instlb.instlbname == inst_name}, inst_bases).instlbbase, inst_name)
}

  def get_specbases_for_spec(spec_name:String) : Speclemmabase =
    Primitive.find({y:Speclemmabase => y.speclbname == spec_name}, Speclemmabaselist)

  /**
   * Looks the lemma up among the sequent lemmas of that one instance base only and returns its
   * sequent.
   */
  def get_speclemma_plus(spec_name:String, inst_name:String, lem_name:String) : Seq = {
  val the_base = get_speclemmabase(spec_name, inst_name)
  LemmainfoList.toLemmainfoList(the_base.theseqlemmas).get_lemma(lem_name).thelemma
}

  def get_speclemma_plus_nullinstok(spec_name:String, inst_name:String, lem_name:String) : (Seq, String) = {
  val (base, instna) = get_speclemmabase_nullinstok(spec_name, inst_name)
  (LemmainfoList.toLemmainfoList(base.theseqlemmas).get_lemma(lem_name).thelemma, instna)
}

  /**
   * Searches all lemmas of every instance of the spec, so several sequents come back when the same
   * lemma name exists in more than one instance, and Nil when none has it.
   */
  def get_speclemmas(spec_name:String, lem_name:String) : List[Seq] = {
  val linfos = get_lemmas_from_specbases(spec_name)
  linfos.filter({_.lemmaname == lem_name}).map({_.thelemma})
}

  /**
   * Two nested first-match searches, the outer over spec entries and the inner over their instance
   * bases; the first hit is returned as (spec name, instance name, lemma name), and the call fails
   * when no entry holds the sequent.
   */
  def find_speclemma_plus(seq : Seq) : (String, String, String) =
    if(Speclemmabaselist.isEmpty) Basicfuns.fail else
    Basicfuns.orl(
      {
        val (a,b) = InstlemmabaseList.toInstlemmabaseList(Speclemmabaselist.head.speclbbases).find_speclemma_instance(seq)
        (Speclemmabaselist.head.speclbname,a,b)
      }
      , SpeclemmabaseList.toSpeclemmabaseList(Speclemmabaselist.tail).find_speclemma_plus(seq) )
  /**
   * Same nested search as find_speclemma_plus, returning the lemma info and the matching
   * instantiation instead of the lemma name.
   */
  def find_speclemma_inst(seq : Seq) : (String, String, Lemmainfo0, Instlist) =
    if(Speclemmabaselist.isEmpty) Basicfuns.fail else
    Basicfuns.orl(
      {
        val (a,b,c) = InstlemmabaseList.toInstlemmabaseList(Speclemmabaselist.head.speclbbases).find_speclemma_instance_inst(seq)
        (Speclemmabaselist.head.speclbname,a,b,c)
      }
      , SpeclemmabaseList.toSpeclemmabaseList(Speclemmabaselist.tail).find_speclemma_inst(seq) )

  def remove_if_empty_lemmas =
    // Keeps only the spec entries with at least one lemma; the other remove_if_empty_ filters
    // below follow the same pattern for their rule kind.
    Speclemmabaselist.filterNot(x => InstlemmabaseList.toInstlemmabaseList(x.speclbbases).lemmas_from_baselist==Nil)

  def remove_if_empty_recdefs =
    Speclemmabaselist.filterNot(x => InstlemmabaseList.toInstlemmabaseList(x.speclbbases).recdefs_from_baselist==Nil)

  def remove_if_empty_rewrite_equiv_rules =
    Speclemmabaselist.filterNot(x => InstlemmabaseList.toInstlemmabaseList(x.speclbbases).rewrite_equiv_rules_from_baselist==Nil)


  /*****************************************************
   ** functions for the simp and forwardrules *********
   ** from configs or simp and forwardlemmas **********
   ** in lemmabases **********************************
   ***************************************************/

  def get_all_simprules(hiddensimprules: List[List[String]]) =
    // Each spec entry passes its own name so that hidden-rule lines can be resolved per spec and
    // per instance.
    Primitive.FlatMap({
      (spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).simprules_from_baselist(spsplb.speclbname,hiddensimprules)}, Speclemmabaselist)

  def get_all_forwardrules =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).forwardrules_from_baselist}, Speclemmabaselist)

  def get_all_cutrules =
    Primitive.FlatMap({(spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).cutrules_from_baselist}, Speclemmabaselist)

  // lemmas having all (sub_or_intp) or at least one of the given features
  def get_all_linfos_features(features : List[String], sub_or_intp:Boolean) =
    Primitive.FlatMap({(spsplb:Speclemmabase) =>
      InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).featurelinfos_from_baselist(features, sub_or_intp)}, Speclemmabaselist)

  /**
   * Configuration lines of the form ["simp", "add", f1, ...] or ["simp", "delete", f1, ...] adjust
   * which simp lemmas are used; both must carry at least one feature, hence the length > 2 test.
   */
  def get_all_simprules_config(allconfigs : List[(String, List[List[String]])], hiddensimprules: List[List[String]]) :List[Lemmainfo0]= {
    // orl falls back to Nil when no simp configuration can be obtained, which leaves the plain
    // simp-rule selection in force.
    val configs =  Basicfuns.orl(ConfigFct.get_config_simp(allconfigs), Nil)
    // drop(2) strips the keyword pair and leaves the feature names; a missing add line also falls
    // back to Nil through orl.
    val add_simp = Basicfuns.orl(Primitive.find({(x:List[String]) => x.length > 2 && x.head == "simp" && x(1) == "add"},configs).drop(2),Nil)
    val del_simp = Basicfuns.orl(Primitive.find({(x:List[String]) => x.length > 2 && x.head == "simp" && x(1) == "delete"},configs).drop(2),Nil)
    // With add features the selection switches to feature lookup in any-match mode, so
    // ["simp","add","a"] picks lemmas having "simp" or "a"; in that branch hiddensimprules is not
    // consulted.
    val simp_linfos  = if(add_simp.isEmpty) get_all_simprules(hiddensimprules) else get_all_linfos_features("simp"::add_simp, false)
    // Delete features drop every selected lemma whose simp features share one of them.
    if (del_simp.isEmpty) simp_linfos else simp_linfos.filter(linfo=>Primitive.disjoint(linfo.simpfeatures,del_simp))
  }

  /**
   * Same scheme as get_all_simprules_config, with lines keyed by "forward" and
   * get_all_forwardrules as the default selection.
   */
  def get_all_forwardrules_config(allconfigs : List[(String, List[List[String]])]) :List[Lemmainfo0]= {
    val configs = Basicfuns.orl(ConfigFct.get_config_simp(allconfigs), Nil)
    val add_simp = Basicfuns.orl(Primitive.find({(x:List[String]) => x.length > 2 && x.head == "forward" && x(1) == "add"},configs).drop(2),Nil)
    val del_simp = Basicfuns.orl(Primitive.find({(x:List[String]) => x.length > 2 && x.head == "forward" && x(1) == "delete"},configs).drop(2),Nil)
    val simp_linfos  = if(add_simp.isEmpty) get_all_forwardrules else get_all_linfos_features("forward"::add_simp, false)
    if (del_simp.isEmpty) simp_linfos else simp_linfos.filter(linfo=>Primitive.disjoint(linfo.simpfeatures,del_simp))
  }

  def remove_if_empty_simps(hiddensimprules: List[List[String]]) =
    Speclemmabaselist.filterNot(x => InstlemmabaseList.toInstlemmabaseList(x.speclbbases).simprules_from_baselist(x.speclbname,hiddensimprules)==Nil)

  /**
   * Keeps spec entries whose simp rules, after applying per-instance hidden lists through
   * get_simprules_base_config, are non-empty.
   */
  def remove_if_empty_simps_config(configs : List[(String, List[List[String]])], hiddensimprules: List[List[String]]) =
    Speclemmabaselist.filterNot({case Speclemmabase(specname,baselist) =>
      Primitive.FlatMap({(instlb:Instlemmabase) =>
        val (hide,hidden) = SpecFct.get_hiddens_for_specbase(specname, instlb.instlbname, hiddensimprules)
        instlb.instlbbase.get_simprules_base_config(configs,hide,hidden)},baselist)==Nil})

  def remove_if_empty_cutrules =
    Speclemmabaselist.filterNot(x => InstlemmabaseList.toInstlemmabaseList(x.speclbbases).cutrules_from_baselist==Nil)

  def remove_if_empty_forwardrules =
    Speclemmabaselist.filterNot(x => InstlemmabaseList.toInstlemmabaseList(x.speclbbases).forwardrules_from_baselist==Nil)


  /**
   * Predicates from the heuristic info of every instance base, deduplicated with distinct;
   * sizefcts_of_specs does the same for size functions.
   */
  def prds_of_specs =
    Primitive.FlatMap({ (spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).prds_from_baselist},Speclemmabaselist).distinct

  def sizefcts_of_specs =
    Primitive.FlatMap({ (spsplb:Speclemmabase) => InstlemmabaseList.toInstlemmabaseList(spsplb.speclbbases).sizefcts_from_baselist},Speclemmabaselist).distinct

}

object SpecFct {
  /**
   * Gives each generator the name "gen-" followed by the ASCII form of its first sort's type
   * constructor name, keeping its comment; the name depends only on that first sort.
   */
  def mk_unique_cgens (cgens : List[Cgen]) :List[Cgen] =
      cgens.map({cgen =>
      	val gname = "gen-" + MoreStringFct.opname_to_ascii(cgen.gen.gensortlist.head.tyco.tycosym.name); Cgen(gname, cgen.gen, cgen.gencomment)})

  /**
   * Looks for a line [specname, instance, flag, lemma names...] in hiddensimprules; an empty
   * instance name is matched as "$". No line gives (true, Nil), which hides nothing in
   * simprules_from_base.
   */
  def get_hiddens_for_specbase(specname: String, instname: String, hiddensimprules: List[List[String]]) : (Boolean, List[String]) = {
    val instname0 = if(instname=="") "$" else instname
    val line = hiddensimprules.find({(x:List[String]) => x.length > 2 && x.head == specname && x(1) == instname0})
    if( line == None ) (true,Nil)
    else
	(line.get(2) == "+", line.get.drop(3))
  }

  /**
   * Collects test predicates only from constructors that have one; the fail branch marks the rest,
   * which mapremove skips.
   */
  def testprds_of_constrdefs(c_defs : List[Constructordef]) =
    Primitive.mapremove({(c_def: Constructordef) =>
      if(c_def.hasprd) c_def.constructorprd else Basicfuns.fail},c_defs)

  /**
   * Same selection as testprds_of_constrdefs, keeping each predicate with its comment.
   */
  def testprdcomments_of_constrdefs(c_defs : List[Constructordef]) =
    Primitive.mapremove({(c_def: Constructordef) =>
      if(c_def.hasprd) (c_def.constructorprd,c_def.constructorprdcomment) else Basicfuns.fail},c_defs)

  /*returns list of pairs (orig-var, whether-gensort-of-this-var-is-free) for all
  variables in vars whose sort is applied and is a tuple sort or is generated
  by a generator in srtsfree.
  */
  def good_gen_vars_h (vars : List[Xov],srtsfree : List[(TyCo,Boolean)]) : List[(Xov,Boolean)]=
    // Tuple sorts are always marked true; for any other applied sort the first srtsfree entry with
    // the same type constructor supplies the flag. With [(list,true),(nat,false)], a list variable
    // gives true, a nat variable false, and a variable of an unlisted sort is dropped.
    vars.filter(_.typ.tyapp).flatMap(x => {
      val tyco = x.typ.tyco; if(tyco.tuptycop) Some((x,true)) else {
        val srtfree = srtsfree.find(_._1 == tyco); if(srtfree == None) None else Some((x,srtfree.get._2))
      }
    })

  def good_gen_vars (vars : List[Xov], gens : List[Gen]) : List[(Xov,Boolean)]= {
    // Every sort of a generator is paired with that generator's freep flag, so sorts of a shared
    // generator all get the same flag.
    val gensrts_free = gens.flatMap(x => x.gensortlist.map(t => (t.tyco,x.freep)))
    good_gen_vars_h(vars,gensrts_free)
  }

  // true if trm is an application containing a_var which starts with a
  // constructor, or has such a subterm
  def constructor_var_term(a_var : Xov, trm : Expr, constrs : List[NumOp]) : Boolean =
    // trm.app gates both alternatives: the variable must occur anywhere inside a term headed by a
    // constructor, as in cons(a, x), or the search continues into the arguments, so f(cons(a, x))
    // also counts.
    trm.app && (trm.fct.opp && (constrs.contains(trm.fct.rawop)) && trm.vars.contains(a_var) ||
      constructor_var (a_var, trm.termlist, constrs))

  def constructor_var (a_var : Xov, trms : List[Expr], constrs : List[NumOp]) : Boolean =
    // True as soon as one term of the list contains the variable under a constructor.
    trms.exists(constructor_var_term (a_var, _, constrs))

}


/**
 * Spec queries about top-level content, meaning the symbols, axioms and generators introduced by a
 * spec itself rather than inherited from its sub specs.
 */
trait SpecsFctSpec {
  self: Spec =>

  def testprds_of_dataspec =
    Primitive.FlatMap({(ds: Datasortdef)=>SpecFct.testprds_of_constrdefs(ds.constructordeflist)},datasortdeflist)

  def testprdcomments_of_dataspec =
    Primitive.FlatMap({(ds: Datasortdef)=>SpecFct.testprdcomments_of_constrdefs(ds.constructordeflist)},datasortdeflist)

  /**
   * For every data sort: constructors with selectors plus their total selectors, and the sort's
   * set functions when it has a set definition; partial selectors go to pops_of_dataspec instead.
   */
  def fcts_of_dataspec = datasortdeflist.foldLeft[List[Op]](Nil)({ case (fcs,ds) =>
      val fcts = ds.constructordeflist.foldLeft[List[Op]](Nil)({case  (fcts,c_def) =>
      		Primitive.detunion_eq(fcts, if(c_def.selectorlist.nonEmpty)
                       c_def.constructorop.asInstanceOf[Op]::c_def.selectorlist.map(_.selectorfct).filter(_.totalopp)
                     else Nil)})
      Primitive.detunion_eq(fcs, Primitive.detunion_eq(fcts, if(ds.datasortsetdefp) Primitive.mk_union_eq(ds.all_setfcts_datasortsetdef) else Nil))
    })

  /**
   * Collects the partial selectors plus the partial set operations of sorts with a set definition.
   */
  def pops_of_dataspec = datasortdeflist.foldLeft[List[Op]](Nil)({ case (fcs,ds) =>
    val fcts = ds.constructordeflist.foldLeft[List[Op]](Nil)({case  (fcts,c_def) =>
    Primitive.detunion_eq(fcts, if(c_def.selectorlist.nonEmpty) c_def.selectorlist.map(_.selectorfct).filter(_.partialopp)
    else Nil)})
    Primitive.detunion_eq(fcs, Primitive.detunion_eq(fcts, if(ds.datasortsetdefp) Primitive.mk_union_eq(ds.all_setpops_datasortsetdef) else Nil))
    })

  /**
   * Pairs constructors with selectors and all their selectors with comments, without splitting by
   * totality; top_csignature does that split later with totalopp and partialopp.
   */
  def fctcomments_of_dataspec =  datasortdeflist.foldLeft[List[(Op,String)]](Nil)({
    case (fcts,data_sortdef) =>
      Primitive.detunion(fcts,data_sortdef.constructordeflist.foldLeft[List[(Op,String)]](Nil)({case  (fcts2,c_def) =>
        Primitive.detunion(fcts2,if(c_def.selectorlist.nonEmpty)
          (c_def.constructorop.asInstanceOf[Op],c_def.constructorcomment)::c_def.selectorlist.map(x=>(x.selectorfct,x.selectorcomment)) else Nil)}))
  })

  /**
   * Constants are all operations of selectorless constructors, taken from constructoroplist and
   * merged across sorts.
   */
  def consts_of_dataspec =
    datasortdeflist.foldLeft[List[Op]](Nil)({case (fcts,data_sortdef)=>
      Primitive.detunion_eq(fcts,
        data_sortdef.constructordeflist.flatMap(c_def => if(c_def.selectorlist.isEmpty) c_def.constructoroplist else Nil))})

  /**
   * Commented constants come from selectorless constructors, but numerals are skipped here, so
   * this list can be shorter than consts_of_dataspec.
   */
  def constcomments_of_dataspec =  datasortdeflist.foldLeft[List[(Op,String)]](Nil)({
    case (fcts,data_sortdef) =>
      Primitive.detunion(fcts,
        Primitive.mapremove({(c_def: Constructordef)=>
          if(c_def.selectorlist.isEmpty) {
            val c = c_def.constructorop
            if(c.numeralp) Basicfuns.fail else (c.asInstanceOf[Op],c_def.constructorcomment)
          } else Basicfuns.fail}, data_sortdef.constructordeflist))})


 /**
  * Returns the keyword string for each spec kind; the match covers every spec class listed in this
  * file.
  */
 def spectype: String = {
    this match {
      case _: BasicSpec3 => "basic"
      case _: GenSpec4 => "gen"
      case _: EnrichedSpec4 => "enrich"
      case _: ActualizedSpec5 => "actualize"

      case _: RenamedSpec5 => "rename"

      case _: GendataSpec5 => "gendata"
      case _: BasicdataSpec4 => "basicdata"
      case _: InstantiatedSpec5 => "instantiate"

      case _: ASMSpec4 => "asm"
      case _: DataASMSpec7 => "dataasm"
      case _: AutomatonSpec9 => "automaton generator"
      case _: AutomatonProofs => "automaton proofs"
      case _: AutomatonRefinement2 => "automaton refinement"

      case _: DataASMRefinementSpec6 => "refinement"
      case _: DataASMReductionSpec6 => "reduction"
      case _: ReducedDataASMSpec => "reduced dataasm"
      case _: DataASMRenamingSpec => "renamed dataasm"

      case _: RuleSpec5 => "rule"

      case _: ComplexSpec4 => "complex"
    }
  }

  // Returns only the direct components; get_all_specs walks these recursively.
  def sub_specs : List[Spec] = this match {
    case _: BasicSpec3 => Nil

    case _: EnrichedSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: RuleSpec5 | _: AutomatonSpec9 | _: AutomatonRefinement2 => speclist

    case s: DataASMReductionSpec6 => List(s.basespec)
    case s: ReducedDataASMSpec => List(s.reductionspec)
    case s: DataASMRenamingSpec => List(s.basespec)
    case s: AutomatonProofs => List(s.basespec)

    case _: DataASMRefinementSpec6 =>  speclist

    case _: RenamedSpec5 => List(renspec)
    case _: ActualizedSpec5 => parameterizedspec::actualspeclist
    case _: GenSpec4 | _: GendataSpec5 => parameterspec::usedspeclist
    case _: BasicdataSpec4 => usedspeclist
    case _: InstantiatedSpec5 => parameterspeclist ::: (parameterizedspec::actualspeclist)
    case _: ComplexSpec4 => parameterspeclist:::extusedspeclist
  }

  // Returns this spec followed by everything reachable through sub_specs, with the descendants of
  // all subs merged by detunion.
  def get_all_specs : List[Spec] = {
    val sus = sub_specs;
    val all_sus = sus.foldLeft[List[Spec]]( Nil)({case (x,y) => Primitive.detunion(x, y.get_all_specs)})
    this::all_sus
  }

  /*these retrieve only the toplevel data irrespectively of imported/enriched specs*/
  def top_namedaxiomsgenaxioms : (List[Theorem], List[Theorem]) = {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 => (axiomlist, freeaxiomlist)

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: ASMSpec4 => (Nil,Nil)
      case _: DataASMRefinementSpec6 | _: DataASMReductionSpec6 => (Nil,Nil)

      case _: BasicdataSpec4 | _: GendataSpec5 | _: RuleSpec5 => (Nil, genaxiomlist)

      case _: ComplexSpec4 | _: DataASMSpec7 | _: ReducedDataASMSpec | _: DataASMRenamingSpec | _: AutomatonRefinement2 =>
        (axiomlist, freeaxiomlist ::: genaxiomlist)

      // Automaton generators have no axioms of their own; both parts are merged from their
      // internal sub specs.
      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        (Primitive.detunionmap((x:Spec) => x.top_namedaxiomsgenaxioms._1,top_subspecs),
          Primitive.detunionmap((x:Spec) => x.top_namedaxiomsgenaxioms._2,top_subspecs))
      case _: AutomatonProofs => (Nil,Nil)
    }
  }

  // Only the named axioms of this level; data, rule and pure combination kinds give Nil, and
  // automaton generators collect the first parts of their internal sub specs.
  def topNamedPLAxioms: List[Theorem] = {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 => axiomlist

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: ASMSpec4 => Nil
      case _: DataASMRefinementSpec6 | _: DataASMReductionSpec6 => Nil

      case _: BasicdataSpec4 | _: GendataSpec5 | _: RuleSpec5 => Nil

      case _: ReducedDataASMSpec | _: DataASMSpec7 | _: DataASMRenamingSpec => axiomlist
      case _: ComplexSpec4 | _: AutomatonRefinement2 => axiomlist

      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        Primitive.detunionmap((x:Spec) => x.top_namedaxiomsgenaxioms._1, top_subspecs)

      case _: AutomatonProofs => Nil
    }
  }

  // Concatenates both parts of top_namedaxiomsgenaxioms, named axioms first.
  def top_namedaxioms = {val (axthms,genaxs) = top_namedaxiomsgenaxioms; axthms ::: genaxs}

  // Same list as top_namedaxioms, reduced to the axiom sequents; check_less_pred_axioms passes it
  // on.
  def top_axioms = {val (useraxioms, genaxioms) = top_namedaxiomsgenaxioms; (useraxioms ::: genaxioms).map(_.theoremseq); }

  // Axioms and theorems stated at this level; refinements contribute only theorems, and kinds that
  // merely combine or transform other specs give an empty list.
  def top_axiomsandtheorems : List[Theorem] = {
    this match {
      case _: InstantiatedSpec5 => List()
      case _: DataASMSpec7 => axiomlist:::theoremlist
      case _: DataASMReductionSpec6 => List()
      case _: DataASMRefinementSpec6 => theoremlist

      case _: ReducedDataASMSpec | _: DataASMRenamingSpec => List()

      case _: BasicSpec3 | _: EnrichedSpec4 | _: ComplexSpec4 | _: GenSpec4 =>  axiomlist ::: theoremlist

      case _: AutomatonSpec9 | _: AutomatonRefinement2 =>  axiomlist ::: theoremlist
      case _: AutomatonProofs => List()

      case _: ActualizedSpec5 | _: RenamedSpec5 | _: ASMSpec4 | _: RuleSpec5 | _: BasicdataSpec4 | _: GendataSpec5 => List()
    }
  }

  // Data kinds list order predicates and test predicates; complex specs add their declared
  // predicates, and automaton generators merge those of their internal sub specs.
  def top_prds: List[Op] = {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: AutomatonRefinement2 =>
        signature.prdlist

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: DataASMRefinementSpec6 |
           _: DataASMReductionSpec6 | _: ReducedDataASMSpec | _: DataASMRenamingSpec => Nil

      // lessprdlist is safe here because these kinds pass its data-spec guard.
      case _: BasicdataSpec4 | _: GendataSpec5 => lessprdlist ::: testprds_of_dataspec
      case _: RuleSpec5 => Primitive.fsts(ruleopcommentlist)

      case _: ComplexSpec4 =>  lessprdlist ::: testprds_of_dataspec ::: signature.prdlist

      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        Primitive.detunionmap_eq((x:Spec) => x.top_prds,top_subspecs)

      case _: AutomatonProofs => Nil
    }
  }

  // Data kinds contribute size functions plus constructors and total selectors; complex specs
  // append their declared functions.
  def top_fcts: List[Op] = {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: AutomatonRefinement2 =>
        signature.fctlist

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: RuleSpec5 | _: DataASMRefinementSpec6 |
           _: DataASMReductionSpec6 | _: ReducedDataASMSpec | _: DataASMRenamingSpec => Nil

      case _: BasicdataSpec4 | _: GendataSpec5 => sizefctlist ::: fcts_of_dataspec

      case _: ComplexSpec4 =>  sizefctlist ::: fcts_of_dataspec ::: signature.fctlist

      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        Primitive.detunionmap_eq((x:Spec) => x.top_fcts,top_subspecs)

      case _: AutomatonProofs => Nil
    }
  }

  // Data kinds take consts_of_dataspec, so numerals are included here, unlike in
  // constcomments_of_dataspec.
  def top_consts: List[Op] = {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: AutomatonRefinement2 =>
        signature.constlist

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: RuleSpec5 | _: InstantiatedSpec5 | _: DataASMRefinementSpec6 |
           _: DataASMReductionSpec6 | _: ReducedDataASMSpec | _: DataASMRenamingSpec => Nil

      case _: BasicdataSpec4 | _: GendataSpec5 => consts_of_dataspec

      case _: ComplexSpec4 =>  consts_of_dataspec ::: signature.constlist

      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        Primitive.detunionmap_eq((x:Spec) => x.top_consts,top_subspecs)

      case _: AutomatonProofs => Nil
    }
  }

  // Partial operations: data kinds give partial selectors and set operations, complex specs add
  // their declared partial operations.
  def top_pops: List[Op] = {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: AutomatonRefinement2 =>
        signature.poplist

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: RuleSpec5 | _: DataASMRefinementSpec6 |
           _: DataASMReductionSpec6 | _: ReducedDataASMSpec | _: DataASMRenamingSpec => Nil

      case _: BasicdataSpec4 | _: GendataSpec5 => pops_of_dataspec

      case _: ComplexSpec4 =>  pops_of_dataspec ::: signature.poplist

      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        Primitive.detunionmap_eq((x:Spec) => x.top_pops,top_subspecs)

      case _: AutomatonProofs => Nil
    }
  }

  // Data kinds contribute the type constructor of each data sort.
  def top_sorts: List[TyCo] =
  {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: AutomatonRefinement2 =>
        signature.sortlist

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: RuleSpec5 | _: DataASMRefinementSpec6 |
           _: DataASMReductionSpec6 | _: ReducedDataASMSpec | _: DataASMRenamingSpec => Nil

      case _: BasicdataSpec4 | _: GendataSpec5 => datasortdeflist.map(_.polysort.tyco)

      case _: ComplexSpec4 =>  datasortdeflist.map(_.polysort.tyco) ::: signature.sortlist

      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        Primitive.detunionmap_eq((x:Spec) => x.top_sorts,top_subspecs)

      case _: AutomatonProofs => Nil
    }
  }

  // Builds the signature that holds only what this level declares, with one construction per group
  // of spec kinds.
  def top_signature: Signature = {
    this match {
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: AutomatonRefinement2 =>
        signature

      case _: DataASMRefinementSpec6 | _: DataASMReductionSpec6 | _: ReducedDataASMSpec =>
        // Refinement, reduction and reduced specs declare only variables, taken from the first
        // part of varcommentlist.
        new Signature(Nil, Nil, Nil, varcommentlist.map(_._1), Nil)

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: DataASMRenamingSpec =>
        Signature.empty_signature

      case _: RuleSpec5 => SigConstrs.mksignature(Nil,Primitive.fsts(ruleopcommentlist),Nil,Primitive.fsts(varcommentlist),Nil)

      case _: BasicdataSpec4 | _: GendataSpec5 | _: ComplexSpec4 =>
        val fct_ops = sizefctlist ::: fcts_of_dataspec
        val prd_ops = lessprdlist ::: testprds_of_dataspec
        // Operations flagged by prdp are moved from the function list to the predicate list, so
        // the data signature files every data operation under its actual kind.
        val real_fcts = fct_ops.filterNot(_.prdp)
        val real_prds = prd_ops ::: fct_ops.filter(_.prdp)
        val real_pops = pops_of_dataspec
        // Variables are the spec's declared variables merged with the free variables of every
        // generated axiom, so variables that occur only in those axioms are still declared.
        val datasig = SigConstrs.mksignature(datasortdeflist.map(_.polysort.tyco), consts_of_dataspec ::: real_fcts ::: real_prds , Nil,
          Primitive.detunion_eq(specvarlist,
            genaxiomlist.map(_.theoremseq).foldLeft(List[Xov]())((x, y) => Primitive.detunion_eq(x, y.free))),real_pops)
        // Complex specs add their explicitly declared signature on top of the data part.
        if (complexspecp) datasig.signature_union(signature) else datasig

        //automata: the signature is recalculated from the internal sub specs
      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        // Starts from the empty signature and unions in each internal sub spec's top signature in
        // order.
        top_subspecs.foldLeft(Signature.empty_signature)((sig, sp) => sig.signature_union(sp.top_signature))

      case _: AutomatonProofs => Signature.empty_signature

    }
  }

  // Commented counterpart of top_signature, with the same grouping of kinds.
  def top_csignature: Csignature = {
    this match {
      case _: BasicSpec3 => csignature

      case _: DataASMRefinementSpec6 | _: DataASMReductionSpec6 | _: ReducedDataASMSpec =>
        new Csignature(Nil, Nil, Nil, varcommentlist, Nil)

      case _: RenamedSpec5 | _: ActualizedSpec5 | _: InstantiatedSpec5 | _: DataASMRenamingSpec =>
        Csignature.empty_csignature

      case _: EnrichedSpec4 | _: GenSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: AutomatonRefinement2 => csignature

      case _: RuleSpec5 => new Csignature(Nil,ruleopcommentlist,Nil,varcommentlist,Nil)

      case _: BasicdataSpec4 | _: GendataSpec5 | _: ComplexSpec4 =>
        val op_pops = fctcomments_of_dataspec
        // Total operations become functions and partial ones partial functions; the prdp split
        // used by top_signature is not applied here.
        val fct_ops0 = op_pops.filter(x=> x._1.totalopp)
        val fct_pops0 = op_pops.filter(x=> x._1.partialopp)
        val fct_ops = sizefctcommentlist ::: fct_ops0
        val prd_ops = lessprdcommentlist ::: testprdcomments_of_dataspec
        val vcs = varcommentlist
        val pvs = Primitive.fsts(vcs)
        val allvars = genaxiomlist.map(_.theoremseq).foldLeft(List[Xov]())((x, y) => Primitive.detunion_eq(x, y.free))
        val restvars = Primitive.detdifference_eq(allvars,pvs)
        // Free variables of generated axioms without a declared comment get "", so varcommentlist
        // [(x,"c")] with axiom variables x and y gives [(x,"c"), (y,"")].
        val com_vars = vcs ::: restvars.map((_,""))
        val datasig = SigConstrs.mkcsignature(datasortdeflist.map(ds=>(ds.polysort.tyco,ds.datasortcomment)),
          constcomments_of_dataspec ::: fct_ops ::: prd_ops, Nil, com_vars,fct_pops0)
        if (complexspecp) datasig.csignature_union(csignature) else datasig

      case s: AutomatonSpec9 =>
        val top_subspecs = Primitive.fsts(s.intern_sub_specs)
        top_subspecs.foldLeft(Csignature.empty_csignature)((sig, sp) => sig.csignature_union(sp.top_csignature))

      case _: AutomatonProofs => Csignature.empty_csignature

    }
  }

  // Functions, then predicates, then constants of this level, concatenated without merging.
  def top_ops: List[Op] = top_fcts:::top_prds:::top_consts

  def top_currentsig: Currentsig =  top_signature.toCurrentsig

  // Registers the alias "a-spec" for each sub spec, formats this spec with ~A, counts the lines,
  // then calls alias(); the reset must come after the formatting so the count is taken while the
  // aliases are set.
  def top_spec_lines: Int = {
    val subs = sub_specs
    val als = ListFct.mk_list(subs.length,"a-spec")
    Prettyprint.alias_loop(subs, als)
    val str = Prettyprint.lformat("~A",this)
    val len = MoreStringFct.number_of_lines(str)
    Prettyprint.alias()
    len
  }

  def top_cgens: List[Cgen] = {
    this match{
  // These kinds already carry named generators.
  case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: AutomatonRefinement2 => cgenlist

  case _: BasicdataSpec4 | _: GendataSpec5 =>
      val gens = genlist
      // A single data generator is named "gen"; with several, each gets "gen-" plus its first
      // sort's ASCII name.
      if(gens.length==1) List(Cgen("gen",gens.head,""))
    else gens.map(a_gen => {
      val gname = "gen-" + MoreStringFct.opname_to_ascii(a_gen.gensortlist.head.tyco.tycosym.name)
      Cgen(gname, a_gen, "")})

  case _: ComplexSpec4 =>
      val cgens = cgenlist
      if(datasortdeflist.nonEmpty){
    // genlist.head is the data-sort generator because genlist puts it in front of cgenlist for
    // complex specs.
    val dsgen = genlist.head
    if(cgens.isEmpty) List(Cgen("gen",dsgen,""))
    else Cgen("gen-"+MoreStringFct.opname_to_ascii(dsgen.gensortlist.head.tyco.tycosym.name), dsgen,"")::cgens }
      else cgens

  case _: RuleSpec5 | _: ActualizedSpec5 | _: RenamedSpec5 | _: ASMSpec4 | _: InstantiatedSpec5 => Nil

  case _: DataASMRefinementSpec6 | _: DataASMReductionSpec6 | _: DataASMSpec7 | _: ReducedDataASMSpec | _: DataASMRenamingSpec => Nil

  case s: AutomatonSpec9 =>
    val top_subspecs = Primitive.fsts(s.intern_sub_specs)
    // Generators of the internal sub specs are merged and then renamed by their first sort,
    // replacing the names they had in the sub specs.
    SpecFct.mk_unique_cgens(Primitive.detunionmap((x:Spec) => x.top_cgens,top_subspecs))

  case _: AutomatonProofs => Nil
    }}

  // None means no explicitly declared generators; Some is returned only for a non-empty cgenlist,
  // and data kinds always give None.
  def top_nondataspecgens : Option[List[Gen]] = {
    this match{
      case _: BasicSpec3 | _: EnrichedSpec4 | _: GenSpec4 | _: AutomatonRefinement2 =>
        if(cgenlist.isEmpty) None else Some(cgenlist.map(_.gen))

      case _: BasicdataSpec4 | _: GendataSpec5 | _: AutomatonProofs => None

      case _: ComplexSpec4 | _: AutomatonSpec9 =>
        if(cgenlist.isEmpty) None else Some(cgenlist.map(_.gen))

      case _: RuleSpec5 | _: ActualizedSpec5 | _: RenamedSpec5 | _: ASMSpec4 | _: InstantiatedSpec5 => None

      case _: DataASMRefinementSpec6 | _: DataASMReductionSpec6 | _: DataASMSpec7 | _: ReducedDataASMSpec | _: DataASMRenamingSpec => None
    }
  }

  // Reduced and renamed data ASMs report the declarations of the spec they wrap; the other wrapper
  // and combination kinds report none.
  def top_decls: List[Anydeclaration] = {
    val alldecls: List[Anydeclaration] = this match{
  case _: BasicSpec3 | _: GenSpec4 | _: EnrichedSpec4 | _: ASMSpec4 | _: DataASMSpec7 | _: ComplexSpec4 | _: AutomatonSpec9 => decllist

  case s: ReducedDataASMSpec => s.reduceddataasm.decllist

  case _: ActualizedSpec5 | _: InstantiatedSpec5 | _: DataASMReductionSpec6 | _: AutomatonProofs => Nil

  case _: RenamedSpec5 | _: RuleSpec5 | _: BasicdataSpec4 | _: GendataSpec5 => Nil

  case s: DataASMRenamingSpec => s.renamedASM.decllist

  case _: DataASMRefinementSpec6 => decllist

  case _: AutomatonRefinement2 => Nil
}
    alldecls
}

  // Order predicates of data-like kinds with an empty name in the first slot; other kinds give
  // Nil.
  def top_namedlprds: List[(String, Op, String)] =
    if (basicdataspecp || gendataspecp ||complexspecp) {
      lessprdcommentlist.map(x=> ("",x._1,x._2))
    } else
    Nil

  // Chooses induction variables among the sequent's free variables whose sort is generated, ranked
  // for the caller. Fails when none qualifies and returns a lone candidate directly.
  def structural_induction_vars_from_bases (seq : Seq, base : Lemmabase, spbases : List[Speclemmabase]) : List[Xov] =
    {
      val all_vars = seq.free
      // Generators come from all spec bases plus the given base, so sorts generated in any known
      // spec qualify.
      val gens = SpeclemmabaseList.toSpeclemmabaseList(spbases).get_all_gens_from_specbases ::: base.get_all_gens_from_base
      val goo_vars = Primitive.fsts(SpecFct.good_gen_vars(all_vars,gens))
      // The sorts declared at this level, used below to rank variables of this spec's own sorts
      // first.
      val pref_sos = top_sorts.map(_.toPolysort)

      if(goo_vars==Nil) Basicfuns.fail else
    if(goo_vars.tail==Nil) goo_vars
    else {
      // Terms are collected only from formulas passing plfmap and merged with detunion.
      val all_terms = (seq.ant:::seq.suc).foldLeft[List[Expr]](Nil)((set,phi) =>
        if(phi.plfmap) Primitive.detunion(set,phi.terms_of_expr(false,false)) else set)

      // Only terms that mention at least one candidate variable can put a candidate under a
      // constructor.
      val pos_terms = all_terms.filterNot(x => Primitive.disjoint_eq(x.vars, goo_vars))

      // The constructor set is every constant and function of every generator involved.
      val constrs= gens.foldLeft[List[NumOp]](Nil)((x,y)=>Primitive.detunion_eq(x, y.genconstlist:::y.genfctlist))
      val (rest_vars,pos_vars) =
        // Variables already occurring under a constructor go last: for app(cons(a, x), y) with x
        // and y both lists, x goes to rest_vars and y to pos_vars, giving the order y, x.
        goo_vars.partition(a_var => SpecFct.constructor_var(a_var,pos_terms,constrs) )

      // variables of the spec's own sorts come first
      val (def_vars1,def_vars2) = pos_vars.partition(pref_sos contains _.typ)
      val res_vars = def_vars1 ::: def_vars2 ::: rest_vars
      if(res_vars == Nil) Basicfuns.fail else res_vars
    }
  }

  // Returns sorts, constants, functions, predicates, variables, procedures, partial functions and
  // partial predicates of this spec, each minus what its direct sub specs already provide;
  // variables are never subtracted.
  def top_spec_symbols: (List[TyCo], List[Op], List[Op], List[Op], List[Xov], List[Proc], List[Op], List[Op]) = {
    val su_specs = sub_specs
    val all_sorts = specsorts
    // Operations are split first by constp and the remainder by fctp, so an operation that is
    // neither lands among the predicates.
    val (all_consts, allrest) = specops.partition(_.constp)
    val (all_fcts, all_prds) = allrest.partition(_.fctp)
    val all_vars = specvars
    val all_procs = specprocs
    val (all_pfcts, all_pprds) = specpops.partition(_.pfctp)
    val su_sorts = Primitive.detunionmap_eq((x:Spec) => x.specsorts, su_specs)
    val su_ops = Primitive.detunionmap_eq((x:Spec) => x.specops, su_specs)
    val (su_consts, surest) = su_ops.partition(_.constp)
    val (su_fcts, su_prds) = surest.partition(_.fctp)
    val su_procs = Primitive.detunionmap_eq((x:Spec) => x.specprocs, su_specs)
    val su_pops = Primitive.detunionmap_eq((x:Spec) => x.specpops, su_specs)
    val (su_pfcts, su_pprds) = su_pops.partition(_.pfctp)
    (Primitive.detdifference_eq(all_sorts, su_sorts),
      Primitive.detdifference_eq(all_consts, su_consts),
      Primitive.detdifference_eq(all_fcts, su_fcts),
      Primitive.detdifference_eq(all_prds, su_prds),
      all_vars,
      Primitive.detdifference_eq(all_procs, su_procs),
      Primitive.detdifference_eq(all_pfcts, su_pfcts),
      Primitive.detdifference_eq(all_pprds, su_pprds))
  }

  // Concatenates the generating functions of every generator of the spec.
  def specgenfcts: List[Op] = Primitive.FlatMap((x:Gen) => x.genfctlist, specgens)

  // Delegates to is_wellfounded_prd with this spec and its top-level axiom sequents.
  def check_less_pred_axioms[A](the_prd: Op, base: A, wfprds: List[Op]): Boolean =
    the_prd.is_wellfounded_prd(wfprds, this, top_axioms)

}

/**
 * Recognisers for algebraic lemma shapes; each requires an empty antecedent and exactly one
 * succedent formula and returns the operation with this sequent wrapped as Csimpseq. Variable
 * matches use eq, so the same Xov object must appear on both sides.
 */
trait SpecsFctSeq {
  self: Seq =>

  /**
   * Matches op(x1, x2) = op(x2, x1) with two distinct variables, so x + y = y + x yields (+, rule)
   * and x + x = x + x yields None.
   */
  def optget_commseq : Option[(Op,Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    case Eq(Ap(InstOp(op1: Op, op1ty), List(x1:Xov, x2:Xov)),Ap(InstOp(op2, _), List(t3, t4))) =>
      if((op1.typ eq op1ty) && (op1 eq op2) && (x1 eq t4) && (x2 eq t3) && (x1 ne x2)) Some((op1,Csimpseq(this))) else None
    case _ => None
  } }

  /**
   * Accepts associativity in either orientation, with three pairwise distinct variables in the
   * same order on both sides.
   */
  def optget_assocseq : Option[(Op,Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    // (x1 op x2) op x3 = x1 op (x2 op x3)
    case Eq(Ap(InstOp(op1: Op, op1ty), List(Ap(InstOp(op2, _), List(x1:Xov, x2:Xov)), x3:Xov)),
          Ap(InstOp(op3, _), List(t4, Ap(InstOp(op4, _), List(t5, t6))))) =>
      if((op1.typ eq op1ty) && op1==op2 && op1==op3 && (op1 eq op4) && (x1 eq t4) && (x2 eq t5) && (x3 eq t6) && pwDistinct3(x1,x2,x3))
        Some((op1,Csimpseq(this))) else None
    // x1 op (x2 op x3) = (x1 op x2) op x3
    case Eq(Ap(InstOp(op1: Op, op1ty), List(x1:Xov, Ap(InstOp(op4, _), List(x2:Xov, x3:Xov)))),
          Ap(InstOp(op3, _), List(Ap(InstOp(op2, _), List(t1, t2)), t3))) =>
      if((op1.typ eq op1ty) && (op1 eq op2) && (op1 eq op3) && (op1 eq op4) && (x1 eq t1) && (x2 eq t2) && (x3 eq t3) && pwDistinct3(x1,x2,x3))
        Some((op1,Csimpseq(this))) else None
    case _ => None
  } }

  /**
   * Matches x op e = x and e op x = x; the Boolean is true when the identity e stands on the
   * right, as in x + 0 = x.
   */
  def optget_idseq : Option[(Op, NumOp, Boolean, Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    case Eq(Ap(InstOp(op: Op, opty), List(x:Xov, InstOp(idop, idty))), y:Xov)
      if (x eq y) && (opty eq op.typ) && (idop.typ eq idty) =>
      Some((op, idop, true, Csimpseq(this)))
    case Eq(Ap(InstOp(op: Op, opty), List(InstOp(idop, idty), x:Xov)), y:Xov)
      if (x eq y) && (opty eq op.typ) && (idop.typ eq idty) =>
      Some((op, idop, false, Csimpseq(this)))
    case _ => None
  } }

  /**
   * Reference inequality of three variables, as required by the associativity and cancellation
   * shapes.
   */
  private def pwDistinct3(x: Xov, y: Xov, z: Xov): Boolean = (x ne y) && (x ne z) && (y ne z)

  /**
   * Matches op(x, y) = op(x, z) implying or equivalent to y = z; the Boolean is false when the
   * shared argument x is on the left and true for op(y, x) = op(z, x).
   */
  def optget_cancellativeseq : Option[(Op, Boolean, Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    case ImpOrEquiv(Eq(Ap(InstOp(op: Op, opty1), List(x1:Xov, y1:Xov)), Ap(InstOp(op2: Op, opty2), List(x2:Xov, z2:Xov))),
                    Eq(y3:Xov, z3:Xov))
      if (((opty1 eq op.typ) && (op eq op2) && (opty2 eq op2.typ) && (x1 eq x2)) & (y1 eq y3)) &&
        (z2 eq z3) && pwDistinct3(x1, y1, z2) =>
      Some((op, false, Csimpseq(this)))
    case ImpOrEquiv(Eq(Ap(InstOp(op: Op, opty1), List(y1:Xov, x1:Xov)), Ap(InstOp(op2: Op, opty2), List(z2:Xov, x2:Xov))),
                    Eq(y3:Xov, z3:Xov))
      if ((opty1 == op.typ && op == op2 && opty2 == op2.typ && x1 == x2) & (y1 == y3)) &&
        z2 == z3 && pwDistinct3(x1, y1, z2) =>
      Some((op, true, Csimpseq(this)))
    case _ => None
  } }

  /**
   * Matches x op a = a (Boolean true) and a op x = a (Boolean false); both occurrences of a must
   * be the same operation, each at its declared type.
   */
  def optget_absorberseq : Option[(Op, NumOp, Boolean, Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    case Eq(Ap(InstOp(op: Op, opty), List(_:Xov, InstOp(absop1, absty1))), InstOp(absop2, absty2))
      if opty == op.typ && absop1.typ == absty1 && absop2.typ == absty2 && absop1 == absop2 =>
      Some((op, absop1, true, Csimpseq(this)))
    case Eq(Ap(InstOp(op: Op, opty), List(InstOp(absop1, absty1), _:Xov)), InstOp(absop2, absty2))
      if opty == op.typ && absop1.typ == absty1 && absop2.typ == absty2 && absop1 == absop2 =>
      Some((op, absop1, false, Csimpseq(this)))
    case _ => None
  } }

  /**
   * Requires a binary operation whose last type argument is bool_type; p(x, x) yields true and
   * ¬p(x, x) yields false.
   */
  def optget_reflexiveseq : Option[(Op, Boolean, Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    case Ap(InstOp(op: Op, opty1), List(x1:Xov, x2:Xov))
      if (opty1 eq op.typ) && (opty1.typeargs.last eq GlobalSig.bool_type) && (x1 eq x2) =>
      Some((op, true, Csimpseq(this)))
    case Neg(Ap(InstOp(op: Op, opty1), List(x1:Xov, x2:Xov)))
      if (opty1 eq op.typ) && (opty1.typeargs.last eq GlobalSig.bool_type) && (x1 eq x2) =>
      Some((op, false, Csimpseq(this)))
    case _ => None
  } }

  /**
   * Matches op(x1..xn) = op(y1..yn) implying or equivalent to pairwise equalities, with all 2n
   * variables distinct.
   */
  def optget_injectiveseq : Option[(Op, Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    case ImpOrEquiv(Eq(Ap(InstOp(op1: Op, op1ty), vars1), Ap(InstOp(op2: Op, op2ty), vars2)), rhs)
      if op1ty == op1.typ && op2ty == op2.typ && op1 == op2 &&
        vars1.forall(_.xovp) && vars2.forall(_.xovp) && vars1.length == vars2.length &&
        !Primitive.has_duplicates(vars1 ::: vars2) =>
      // With one argument the right side must be exactly x1 = y1.
      if (vars1.length == 1) {
        rhs match {
          case Eq(var1, var2) if var1 == vars1.head && var2 == vars2.head => Some((op1, Csimpseq(this)))
          case _ => None
        }
      } else {
        // With several arguments the right side is flattened over conjunction and the i-th
        // conjunct must equate the i-th pair, so f(a, b) = f(c, d) <-> a = c ∧ b = d matches while
        // b = d ∧ a = c does not.
        val eqs = rhs.flatten_fct(GlobalSig.and_op, Nil)
        if (eqs.length != vars1.length) None
        else {
          val all_vars_match = eqs.iterator.zipWithIndex.forall(it => it._1 match {
            case Eq(var1, var2) => var1 == vars1(it._2) && var2 == vars2(it._2)
            case _ => false
          })
          if (all_vars_match) Some((op1, Csimpseq(this))) else None
        }
      }
    case _ => None
  } }

  /**
   * Matches op(op(x)) = x for a unary operation applied twice to the same variable.
   */
  def optget_symmetricseq : Option[(Op, Csimprule)] =
  if(!ant.isEmpty || suc.length != 1) None else {
  suc.head match {
    case Eq(Ap(InstOp(op: Op, opty1), List(Ap(InstOp(op2: Op, opty2), List(x1:Xov)))), x2:Xov)
      if opty1 == op.typ && opty2 == op2.typ && op == op2 && (x1 eq x2) =>
      Some((op, Csimpseq(this)))
    case _ => None
  } }

}

trait SpecsFctLemmainfo {
  self: Lemmainfo0 =>

  // recognizes axioms of the form  x = y <-> rhs  with free variables of rhs among x, y
  def optExtaxiomtype: Option[(String, Type)] =
    // Requires an empty antecedent and a single formula x = y <-> rhs with x and y of the same
    // polysort; the result is the lemma name with that sort.
    lemmagoal match {
      case Seqgoal(seq) =>
        (seq.ant, seq.suc) match {
          case (Nil, List(Ap(fct, List(Ap(InstOp(rop, _), List(x: Xov, y: Xov)), rhs))))
            if GlobalSig.equiv_op == fct && GlobalSig.eq_rop == rop && x.typ.polysortp && x.typ == y.typ &&
              Primitive.subsetp_eq(rhs.free, List(x, y)) =>
            Some((lemmaname, x.typ))
          case _ => None
        }
      case _ => None
    }

  /**
   * A lemma is a global simp rule when any of its features is in globalsimpfeatures; the local
   * test uses localsimpfeatures, and the other tests below check for one fixed feature string
   * each.
   */
  def is_simprule: Boolean = simpfeatures.exists(SeqWithFeatures.globalsimpfeatures.contains(_))

  def is_localsimprule: Boolean = simpfeatures.exists(SeqWithFeatures.localsimpfeatures.contains(_))

  def is_elimrule: Boolean = simpfeatures.contains("elim")

  def is_varelimrule: Boolean = simpfeatures.contains("varelim")

  def is_cutrule: Boolean = simpfeatures.contains("cut")

  def is_localcutrule: Boolean = simpfeatures.contains("localcut")

  def is_forwardrule: Boolean = simpfeatures.contains("forward")

  def is_localforwardrule: Boolean = simpfeatures.contains("localforward")

  /**
   * True for lemmas used as simp, forward, elim or varelim rules.
   */
  def is_sfe_rule: Boolean = is_simprule || is_forwardrule || is_elimrule || is_varelimrule
}

trait SpecsFctExtralemmabase {
  self: Extralemmabase =>

  /**
   * Merges the predicate, size-function and constructor slots of both infos with detunion_eq, this
   * info's entries first.
   */
  def union_specheuinfo(spechinf2: Extralemmabase): Extralemmabase =
    Specheuinfo(Primitive.detunion_eq(prdslot, spechinf2.prdslot),
      Primitive.detunion_eq(sizeslot, spechinf2.sizeslot),
      Primitive.detunion_eq(constrslot, spechinf2.constrslot), 0)
}

trait SpecsFctCsignature {
  self: Csignature =>
}
