/*
 * Builds specification values from specs that already exist. Enriched specs add a new signature,
 * generators, axioms and declarations to a speclist. Union specs only merge a speclist. Generic
 * specs combine a parameter spec with used specs. The entry points mkenrichedspec, mkunionspec and
 * mkgenspec first run the matching CheckEnrGenDataspec check and throw Typeerror on any message.
 * Only after that do they merge signatures with rawsignature_union, generate free axioms while
 * GlobalSig holds the merged signature, and extract annotations with SpecAssertions. They then
 * pass the merged parts to EnrichedSpec4 or GenSpec4.
 */
package kiv.spec

import kiv.parser.{PreLabAssertion, PreSignature}
import kiv.prog.{Anydeclaration, SpecAssertions, TheoremsFromDecls}
import kiv.util.Typeerror
import kiv.expr.Xov
import kiv.signature._
import kiv.util.Primitive

object EnrGenspecConstrs {

  /** Builds a new generated enriched specification out of a speclist; the signature is already generated */
  def mkenrichedspec(specname : String, speclist : List[Spec], csignature : Csignature, cgenlist : List[Cgen],
                     axiomlist : List[Theorem], atheoremlist : List[Theorem], rawdecllist : List[Anydeclaration], speccomment : String,
                     labassertions: List[LabelRangedAssertions0], presignature:Option[PreSignature]=None) : Spec =
  {
    //handle statically theorems added in the declaration part
    val sig = csignature.csigtosig
    // Theorems from the declaration part are merged in here, so both the check below and the
    // stored theoremlist include them.
    val theoremlist = TheoremsFromDecls.add_theorems_from_decls(atheoremlist, rawdecllist)
    val gens = cgenlist.map(_.gen)
    // An empty message list means the parts are accepted; otherwise the Typeerror below stops
    // construction before any signature is merged.
    val msglocs = CheckEnrGenDataspec.check_enrichedspec(speclist, sig, gens, axiomlist, theoremlist, rawdecllist,
                     presignature)
    if(!msglocs.isEmpty)
      throw Typeerror(msglocs)

    // Folds from the head, so an empty speclist must be special-cased to the empty signature
    // rather than calling head on Nil.
    val newpsig0 = if(speclist.isEmpty) Signature.empty_signature else
      speclist.tail.foldLeft(speclist.head.specparamsignature)((sig, sp) =>  (sig.rawsignature_union(sp.specparamsignature)))
    // The new signature goes last, so the fold starts from the first component; sigs is never
    // empty, so head is fine even when speclist is empty.
    val sigs = speclist.map(_.specsignature) :+ sig
    val newsig0a = sigs.tail.foldLeft(sigs.head)((x,y)=>x rawsignature_union y)
    // The replvars result with the new signature's variables is the signature that is current
    // while free axioms are generated below.
    val newsig0: Signature = newsig0a.replvars(sig.varlist)
    // The generator sees newsig0 as the current signature only for the duration of this block.
    val freeaxioms_enrichedspec = GlobalSig.withCurrentSig(newsig0,
            {GenerateAxioms.generate_freeaxioms_enrichedspec(speclist, sig, gens, axiomlist, rawdecllist)})
    // Calls replvars with an empty variable list on the parameter signature.
    val newpsig = newpsig0.replvars(List[Xov]())
    // The variable list comes from the prefixvar of each new variable; distinct keeps only the
    // first of each, so two variables with the same prefixvar contribute one entry.
    val spvars = csignature.csigtosig.varlist.map((xv)=>xv.prefixvar).distinct
    val newsig  = newsig0.replvars(spvars)

    // Gets the annotations and label variables of all component specs, so that new annotations and
    // labels can be resolved against them; returns adapted declarations, annotations and labels.
    val (adaptedDecllist, annotations, speclabels) =
      SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions, SpecAssertions.annotations_speclist(speclist), SpecAssertions.labvars_speclist(speclist))
    // The adapted own declarations come first, followed by each component's specdecls.
    val adaptedCompleteSpecdecls = Primitive.detunion(adaptedDecllist, Primitive.detunionmap((sp: Spec) => sp.specdecls)(speclist))
    val availablesubmachines = kiv.dataasm.Submachines.getSubmachines(speclist)

    // In the combined axioms, this spec's axioms (as sequents) come first, then the generated free
    // axioms, then the component axioms; in the generators, own generators come before inherited
    // ones.
    EnrichedSpec4(specname, speclist, availablesubmachines, csignature, cgenlist, axiomlist, theoremlist, rawdecllist, adaptedDecllist, annotations, labassertions, speccomment,
		       freeaxioms_enrichedspec, newpsig, Primitive.detunionmap((x:Spec)=>x.specparamaxioms)(speclist),
           Primitive.detunionmap((_:Spec).specparamdecls)(speclist), newsig,
		       Primitive.detunion(cgenlist.map(_.gen),Primitive.detunionmap((x:Spec)=>x.specgens)(speclist)),
		       Primitive.detunion(axiomlist.map((_:Theorem).theoremseq),Primitive.detunion(freeaxioms_enrichedspec.map((_:Theorem).theoremseq),
           Primitive.detunionmap((_:Spec).specaxioms)(speclist))),
           adaptedCompleteSpecdecls, speclabels)
  }

   /** Builds a new generated specification out of a speclist; the signature is already generated */
   def mkunionspec(specname : String, speclist : List[Spec], speccomment : String, remvars:Boolean) : Spec =
   {
     // Any check message aborts construction, with one extra message appended at the end.
     val msgs   =  CheckEnrGenDataspec.check_unionspec(speclist, remvars)
     if(!msgs.isEmpty)  throw Typeerror(msgs :+ "dynamic type error in mkunionspec")
     // keepvars is the negation of remvars, so asking to remove variables builds a signature whose
     // variables are replaced with an empty list.
     mk_unionspec(specname, speclist, speccomment, !remvars)
   }

  /** Builds a new generated specification out of a speclist; the signature is already generated */
  def mk_unionspec(specname : String, speclist : List[Spec], speccomment : String, keepvars: Boolean = false) : Spec =
  {
    // Same head-fold as in mkenrichedspec; an empty speclist yields the empty signature.
    val newpsig0 = if(speclist.isEmpty) Signature.empty_signature else
      speclist.tail.foldLeft(speclist.head.specparamsignature)((sig, sp) =>  (sig.rawsignature_union(sp.specparamsignature)))
    val newpsig = newpsig0.replvars(List[Xov]())
    val newsig0 = if(speclist.isEmpty) Signature.empty_signature else
      speclist.tail.foldLeft(speclist.head.specsignature)((sig, sp) =>  (sig rawsignature_union sp.specsignature))
    // With the default keepvars = false, replvars is called on the merged signature with an empty
    // variable list.
    val newsig = if(keepvars) newsig0 else newsig0.replvars(List[Xov]())
    val annotations = SpecAssertions.annotations_speclist(speclist)
    val speclabels = SpecAssertions.labvars_speclist(speclist)
    // flatMap concatenates the submachines of the specs in order without removing repeats, unlike
    // the detunion used in mk_genspec.
    val availablesubmachines = speclist.flatMap((spec) => spec.availablesubmachines)

    // A union spec has no parts of its own: its signature, generators, axioms, theorems and
    // declarations are all empty. Every stored axiom, generator and declaration comes from the
    // components.
    EnrichedSpec4(specname, speclist, availablesubmachines, Csignature.empty_csignature, List[Cgen](), List[Theorem](), List[Theorem](), List[Anydeclaration](), List[Anydeclaration](), annotations, List[LabelRangedAssertions0](), speccomment,
		       List[Theorem](), newpsig, Primitive.detunionmap((x:Spec)=>x.specparamaxioms)(speclist),
           Primitive.detunionmap((_:Spec).specparamdecls)(speclist), newsig,
		       Primitive.detunionmap((x:Spec)=>x.specgens)(speclist),
		       Primitive.detunionmap((x:Spec)=>x.specaxioms)(speclist),
           Primitive.detunionmap((x:Spec)=>x.specdecls)(speclist),
           speclabels)
  }

  /** Converts the parsed label assertions and builds the generic specification with mkgenspec */
  def makegenspec(specname : String, paramspec : Spec, usedspecs : List[Spec], csignature : Csignature, cgenlist : List[Cgen],
                  axiomlist : List[Theorem], theoremlist : List[Theorem], decllist : List[Anydeclaration], speccomment : String,
                  prelabassertions: List[PreLabAssertion], presignature:Option[PreSignature]=None): Spec =
  {
    // Each parsed assertion is converted using this spec's name before the checked constructor
    // runs.
    val labassertions = prelabassertions.map((x:PreLabAssertion)=>x.toLabelRangedAssertions(specname))
    mkgenspec(specname, paramspec, usedspecs, csignature, cgenlist, axiomlist, theoremlist, decllist, speccomment, labassertions, presignature)
  }

  /** Builds a new generated specification out of a parameterspecs and usedspecs; the signature is already generated */
  def mk_genspec(specname : String, parameterspec : Spec, usedspeclist : List[Spec], csignature : Csignature,
                 cgenlist : List[Cgen], axiomlist : List[Theorem], theoremlist : List[Theorem], rawdecllist : List[Anydeclaration],
                 speccomment : String, labassertions : List[LabelRangedAssertions0]) : Spec =
  {
    val sig = csignature.csigtosig
    val gens = cgenlist.map(_.gen)
    // The fold starts from the parameter spec's full signature and adds each used spec's signature
    // in list order.
    val subsig = usedspeclist.foldLeft(parameterspec.specsignature)((sig, sp) => sig.rawsignature_union(sp.specsignature))
    val newsig0a =  subsig.rawsignature_union(sig)
    val newsig0: Signature = newsig0a.replvars(sig.varlist)
    // Free axioms are generated while newsig0 is the current global signature, as in
    // mkenrichedspec.
    val freeaxioms_genspec = GlobalSig.withCurrentSig(newsig0,
          {GenerateAxioms.generate_freeaxioms_genspec(parameterspec, usedspeclist, sig, gens)})
    // Starts from the parameter spec's whole signature, then adds only the parameter signatures of
    // the used specs.
    val newpsig0 = usedspeclist.foldLeft(parameterspec.specsignature)((sig, sp) => sig.rawsignature_union(sp.specparamsignature))
    Primitive.detunion_eq(parameterspec.specvars, Primitive.detunionmap_eq[Spec,Xov](_.specparamvars)(usedspeclist))
    val newpsig = newpsig0.replvars(List[Xov]())
    // The final variables are the distinct prefixvar of the new signature's variables.
    val spvars = sig.varlist.map((xv)=>xv.prefixvar).distinct
    val newsig  = newsig0.replvars(spvars)
    // The annotations and labels of the parameter spec, listed first, and of each used spec are
    // available to the new annotations.
    val (decllist, annotations, speclabels) =
      SpecAssertions.extractAnnotations(specname, rawdecllist, labassertions,
        SpecAssertions.annotations_speclist(parameterspec::usedspeclist), SpecAssertions.labvars_speclist(parameterspec::usedspeclist))
    GenSpec4(specname, parameterspec, usedspeclist, Primitive.detunion(parameterspec.availablesubmachines, usedspeclist.flatMap((spec)=>spec.availablesubmachines)), csignature, cgenlist, axiomlist, theoremlist,
		      rawdecllist, decllist, annotations, labassertions, speccomment, freeaxioms_genspec, newpsig,
		      Primitive.sdetunion(parameterspec.specaxioms,Primitive.sdetunionmap((_:Spec).specparamaxioms)(usedspeclist)),
          Primitive.sdetunion(parameterspec.specdecls, Primitive.sdetunionmap((_:Spec).specparamdecls)(usedspeclist)),
          newsig,
		      usedspeclist.foldLeft(Primitive.detunion(cgenlist.map(_.gen), parameterspec.specgens))(
           (res,spec)=>Primitive.detunion(res,spec.specgens)),
		      Primitive.sdetunion(Primitive.sdetunionmap((_:Spec).specaxioms)(usedspeclist),Primitive.sdetunion(parameterspec.specaxioms,
		      Primitive.sdetunion(axiomlist.map((_:Theorem).theoremseq),freeaxioms_genspec.map((_:Theorem).theoremseq)))),
		      Primitive.sdetunion(parameterspec.specdecls,Primitive.sdetunion(Primitive.sdetunionmap((_:Spec).specdecls)(usedspeclist),decllist)),
           speclabels)
  }

  /** Checks the parts of a generic specification and builds it with mk_genspec */
  def mkgenspec(specname : String, parameterspec : Spec, usedspeclist : List[Spec], csignature : Csignature,
                cgenlist : List[Cgen], axiomlist : List[Theorem], theoremlist : List[Theorem], decllist : List[Anydeclaration],
                speccomment : String, labassertions : List[LabelRangedAssertions0], presignature:Option[PreSignature]=None) : Spec =
  {
    // The final argument true is passed to the genspec check; any message throws before mk_genspec
    // builds anything.
    val msgs = CheckEnrGenDataspec.check_genspec(parameterspec, usedspeclist, csignature.csigtosig, cgenlist.map(_.gen), axiomlist,
              theoremlist, decllist, presignature,  true)
    if(!msgs.isEmpty)  throw Typeerror(msgs)
    mk_genspec(specname, parameterspec, usedspeclist, csignature, cgenlist, axiomlist, theoremlist, decllist, speccomment, labassertions)
  }
}
