/*
 * Builds specification objects for data type definitions, either standalone or on top of a
 * parameter specification. Both builders follow the same path. They run the matching checker and
 * throw a Typeerror if it reports anything, then merge the signatures of the specifications they
 * build on. Next they add the sorts, operations and variables declared by the data sort
 * definitions, and generate axioms while that combined signature is current. The result bundles
 * these axioms, a generator for the new sorts and everything inherited from the used
 * specifications.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.PreSignature
import kiv.prog.SpecAssertions
import kiv.signature.{GlobalSig, Signature}
import kiv.util.Primitive
import kiv.util.Primitive.{detunion, fsts, sdetunion, sdetunionmap}
import kiv.util.Typeerror

object DataspecConstrs {

  import CheckEnrGenDataspec._
  import GenerateAxioms._

  /**
   * Builds a data specification with no parameter specification, so the inherited parameter
   * signature starts from the empty signature.
   */
  def mkbasicdataspec(specname: String,usedspeclist: List[Spec],datasortdeflist: List[Datasortdef],
                       varclist: List[(Xov,String)],sizefctclist: List[(Op,String)],lessprdclist: List[(Op,String)],
                       com: String,
                       presignature:Option[PreSignature] = None) : Spec =
  {

    // Besides error messages, the checker returns selector variables; these join the declared
    // variables both in axiom generation and in the final signature and variable list.
    val (msgs, selvars) = check_basicdataspec (usedspeclist,datasortdeflist,varclist,sizefctclist,lessprdclist, presignature)
    if (!msgs.isEmpty) throw new Typeerror (msgs)

    // The parameter signature of the result is the union of the parameter signatures of all used
    // specifications.
    val newpsig0 = usedspeclist.foldLeft(Signature.empty_signature)((sig,sp) => sig.rawsignature_union(sp.specparamsignature))

    val specparamsorts_basicdataspec = newpsig0.sortlist

    val newsig0a = usedspeclist.foldLeft(Signature.empty_signature)((sig,sp) => sig.rawsignature_union(sp.specsignature))
    // Variables are dropped from the inherited signature here; the result's variable list is set
    // later with replvars from the declared and selector variables only.
    val newsig0 = newsig0a.novars_signature

    val pops  = sdetunionmap((_: Datasortdef).all_pops_alldatasortdef,datasortdeflist)
    // Constants come first, then the data functions merged with the size functions named in
    // sizefctclist, then the data predicates merged with the less predicates named in
    // lessprdclist.
    val ops  = sdetunionmap((_: Datasortdef).all_consts_alldatasortdef, datasortdeflist) ::: sdetunion(sdetunionmap((_: Datasortdef).all_fcts_alldatasortdef, datasortdeflist), fsts(sizefctclist)) ::: sdetunion(sdetunionmap((_: Datasortdef).all_prds_alldatasortdef, datasortdeflist), fsts(lessprdclist))

    val pfxvars = fsts(varclist).map(_.prefixvar)
    // The new part of the signature has the type constructors of the defined sorts as its sorts,
    // plus prefix variables of the declared variables and GlobalSig.nat_n_var as its variables.
    val topsignovars = new Signature (datasortdeflist.map(_.polysort.tyco), ops, List(), pfxvars:::List(GlobalSig.nat_n_var), pops)

    val newsig1 = newsig0.rawsignature_union(topsignovars)
    // Axioms are generated with newsig1 installed as the current signature, so both inherited and
    // new symbols resolve; the result is a nested list that is flattened next.
    val axioms_basicdataspec = GlobalSig.withCurrentSig(newsig1,generate_basicdataspec_axioms(usedspeclist, datasortdeflist, fsts(varclist):::selvars, sizefctclist, lessprdclist))

    val flataxioms_basicdataspec = axioms_basicdataspec.flatten

    val axvars = sdetunionmap((_: Theorem).free_theorem, flataxioms_basicdataspec)
    val paxvars = axvars.filter(v => v.typ.sorts_of_type.forall(specparamsorts_basicdataspec.contains(_)))

    // The parameter signature stored in the result carries no variables.
    val newpsig = newpsig0.replvars(List())
    val spvars = (fsts(varclist).map(_.prefixvar)):::selvars
    // distinct removes a selector variable that also occurs among the declared prefix variables.
    val newsig=newsig1.replvars(spvars.distinct)
    // constructors without selectors are generating constants, the others generating functions
    val gen = new Gen(datasortdeflist.map(_.polysort),
      Primitive.FlatMap((d: Datasortdef) => Primitive.FlatMap((c: Constructordef) => if (c.selectorlist==List()) List(c.constructorop) else List(), d.constructordeflist), datasortdeflist),
      Primitive.FlatMap((d: Datasortdef) => Primitive.FlatMap((c: Constructordef) => if (c.selectorlist!=List()) List(c.constructorop.asInstanceOf[Op]) else List(), d.constructordeflist), datasortdeflist),
      true)

    // Annotations and labels come only from the used specifications; the first component returned
    // is ignored.
    val (_,annotations,speclabels) = SpecAssertions.extractAnnotations(specname, List(), List(),
      SpecAssertions.annotations_speclist(usedspeclist),
      SpecAssertions.labvars_speclist(usedspeclist)
    )

    // Selector variables not already declared are appended to varclist with an empty string, and
    // the new generator is placed before the generators inherited from the used specifications.
    BasicdataSpec4(specname, usedspeclist, datasortdeflist,
      varclist:::Primitive.detdifference_eq(selvars,fsts(varclist)).map((_,"")), sizefctclist, lessprdclist, com,flataxioms_basicdataspec, newpsig,
      sdetunionmap((_: Spec).specparamaxioms, usedspeclist),sdetunionmap((_: Spec).specparamdecls, usedspeclist) ,
      newsig, usedspeclist.foldLeft(List(gen))((res,spec) => detunion(res,spec.specgens)), sdetunion(sdetunionmap((_: Spec).specaxioms, usedspeclist),flataxioms_basicdataspec.map(_.theoremseq)),
      sdetunionmap((_: Spec).specdecls, usedspeclist),speclabels,annotations)
  }

  /**
   * Same construction as mkbasicdataspec, but the parameter specification's full signature seeds
   * both signature folds, so its symbols become part of the result.
   */
  def mkgendataspec (specname: String,parameterspec: Spec, usedspeclist: List[Spec],datasortdeflist: List[Datasortdef],
                     varclist: List[(Xov,String)],sizefctclist: List[(Op,String)],
                     lessprdclist: List[(Op,String)], com: String) : Spec =
  {

    // Uses the checker for parameterized data specifications, which also receives the parameter
    // specification.
    val (msgs,selvars) = check_gendataspec (parameterspec,usedspeclist,datasortdeflist,varclist,sizefctclist,lessprdclist)
    if (!msgs.isEmpty) throw new Typeerror (msgs)

    val newpsig0 = usedspeclist.foldLeft(parameterspec.specsignature)((sig,sp) => sig.rawsignature_union(sp.specparamsignature))
    val newpvars = newpsig0.varlist

    val newsig0a = usedspeclist.foldLeft(parameterspec.specsignature)((sig,sp) => sig.rawsignature_union(sp.specsignature))
    val newsig0 = newsig0a.novars_signature

    val pops  = sdetunionmap((_: Datasortdef).all_pops_alldatasortdef, datasortdeflist)
    val ops  = sdetunionmap((_: Datasortdef).all_consts_alldatasortdef, datasortdeflist) ::: sdetunion(sdetunionmap((_: Datasortdef).all_fcts_alldatasortdef, datasortdeflist), fsts(sizefctclist)) ::: sdetunion(sdetunionmap((_: Datasortdef).all_prds_alldatasortdef, datasortdeflist), fsts(lessprdclist))

    val pfxvars = fsts(varclist).map(_.prefixvar)
    val topsignovars = new Signature (datasortdeflist.map(_.polysort.tyco), ops, List(), pfxvars:::List(GlobalSig.nat_n_var), pops)

    val newsig1 = newsig0.rawsignature_union(topsignovars)
    // The parameter specification is also handed to axiom generation, alongside the used
    // specifications.
    val axioms_gendataspec = GlobalSig.withCurrentSig(newsig1,generate_gendataspec_axioms(parameterspec, usedspeclist, datasortdeflist, fsts(varclist):::selvars, sizefctclist, lessprdclist))

    val flataxioms_gendataspec = axioms_gendataspec.flatten

    val axvars = sdetunionmap((_: Theorem).free_theorem, flataxioms_gendataspec)
    val paxvars = axvars.filter(v => v.typ.sorts_of_type.forall(newpsig0.sortlist.contains(_)))

    // As in the basic case, the stored parameter signature is stripped of variables.
    val newpsig = newpsig0.replvars(List())

    val newvars = pfxvars:::selvars
    val newsig=newsig1.replvars(newvars.distinct)

    // constructors without selectors are generating constants, the others generating functions
    val gen = new Gen(datasortdeflist.map(_.polysort),
      Primitive.FlatMap((d: Datasortdef) => Primitive.FlatMap(
        (c: Constructordef) => if (c.selectorlist==List()) List(c.constructorop) else List(), d.constructordeflist), datasortdeflist),
      Primitive.FlatMap((d: Datasortdef) => Primitive.FlatMap((c: Constructordef) => if (c.selectorlist!=List())
        List(c.constructorop.asInstanceOf[Op]) else List(), d.constructordeflist), datasortdeflist),true)

    // The parameter specification is prepended, so its annotations and labels are collected along
    // with those of the used specifications.
    val (_,annotations,speclabels) = SpecAssertions.extractAnnotations(specname, List(), List(),
      SpecAssertions.annotations_speclist(parameterspec::usedspeclist),
      SpecAssertions.labvars_speclist(parameterspec::usedspeclist)
    )

    // The parameter specification's axioms and declarations appear both among the parameter axioms
    // and declarations and in the full axiom and declaration lists; gen is adjoined to its
    // generators before the used specifications' generators are merged in.
    GendataSpec5(specname, parameterspec, usedspeclist, parameterspec.availablesubmachines, datasortdeflist, varclist:::Primitive.detdifference_eq(selvars,fsts(varclist)).map((_,"")), sizefctclist,
      lessprdclist, com,flataxioms_gendataspec, newpsig, sdetunion(parameterspec.specaxioms,sdetunionmap((_: Spec).specparamaxioms, usedspeclist)), sdetunion(parameterspec.specdecls,sdetunionmap((_: Spec).specparamdecls, usedspeclist)),
      newsig, usedspeclist.foldLeft(Primitive.adjoin(gen,parameterspec.specgens))((res,spec) => detunion(res,spec.specgens)),
      sdetunion(parameterspec.specaxioms,sdetunion(flataxioms_gendataspec.map(_.theoremseq),sdetunionmap((_: Spec).specaxioms, usedspeclist))),
      sdetunion(parameterspec.specdecls, sdetunionmap((_: Spec).specdecls, usedspeclist)),speclabels,annotations)
  }

}
