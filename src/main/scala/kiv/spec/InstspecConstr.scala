/*
 * Builds an instantiated specification from a parameterized spec, its parameter specs, the actual
 * specs and a mapping. The instantiation is first checked, then the parameter specs are merged
 * into one spec pspec and the actual specs into one spec aspec. Each part of the parameterized
 * spec that pspec lacks is carried through the mapping and joined with the matching part of aspec.
 * Proof obligations are generated under aspec's signature and added to the axioms, and the result
 * is returned as an InstantiatedSpec5.
 */
package kiv.spec

import kiv.parser.PreMapping
import kiv.util.{Primitive, Typeerror}
import kiv.prog.Anydeclaration
import kiv.prog.SpecAssertions
import kiv.proof.Seq
import kiv.expr.{OpXovConstrs, Xov}
import kiv.module.GenerateConditions
import kiv.signature.{Csignature, GlobalSig}
import kiv.spec.EnrGenspecConstrs._

object InstspecConstr {
  def mkinstantiatedspec
      ( specname : String,
        parameterspeclist : List[Spec], 
        parameterizedspec : Spec, 
        actualspeclist : List[Spec], 
        mapping : Mapping, 
        speccomment : String,
        premapping: Option[PreMapping] = None ) : InstantiatedSpec5 = {

    // Rejected before checking because aspec is later built from the head of this list.
    if(actualspeclist.isEmpty)
      throw Typeerror(List("empty list of actual specs", "dynamic type error in mkinstantiatedspec"))
    val msgs = CheckInstspec.check_instantiatedspec(parameterspeclist, parameterizedspec, actualspeclist, mapping, premapping)
    // Any message from the checker aborts the construction with all messages at once.
    if(!msgs.isEmpty) throw new Typeerror(msgs)

    // construct pspec as union of parameter specs
    // if only one is present union is not created,
    // if none is present, pspec = gspec
    val pspec = parameterspeclist match{
      case Nil => parameterizedspec
      case l =>
        // Parameter specs that are subspecs of the parameterized spec go to tsubspecs, and the
        // others go to psubspecs.
        val (tsubspecs,psubspecs) = l.partition(_.subspecp(parameterizedspec).get)
        psubspecs match {
          // A single subspec is reused as it is, with no union wrapped around it.
          case Nil if tsubspecs.tail.isEmpty => tsubspecs.head
          case Nil => mk_unionspec("", tsubspecs, "")
          // Parameters that are not subspecs become the parameter of a generic spec whose targets
          // are the subspecs; two or more such parameters are first joined into one union.
          case l => mk_genspec("",
            if(l.tail.isEmpty) l.head
            else mk_unionspec("", l, ""),
            tsubspecs,
            Csignature.empty_csignature,
            Nil, Nil, Nil,Nil,"", Nil)
        }
    }

    // construct aspec as union of actual specs
    val aspec =
      // Two or more actual specs are joined with keepvars=true, so their variables stay in the
      // union spec.
      if(1==actualspeclist.length)
        actualspeclist.head
      else mk_unionspec("", actualspeclist, "", keepvars=true )

    // Only the parameter symbols that pspec lacks are renamed by the mapping; aspec's own
    // parameter signature is then added unchanged.
    val genspecpsig = parameterizedspec.specparamsignature.rawsignature_difference(pspec.specparamsignature).apply_mapping_raw(mapping)
    val newpsig0 = genspecpsig.rawsignature_union(aspec.specparamsignature)
    val gspecparamvars=Primitive.FlatMap((x:Xov) => x.apply_extmorphism_xov(new Morphism(mapping.symrenlist)), parameterizedspec.specparamvars)
    val newpsig = newpsig0.replvars(Nil)

    // conditions for export axioms
    val targetops = pspec.specops
    // detunion_eq adds the predefined variables to aspec's variables without duplicates; this set
    // is passed to every condition generator.
    val actvars = Primitive.detunion_eq(aspec.specvars,OpXovConstrs.predef_vars)

    // Evaluated with aspec's signature as the current signature, so the generated formulas are
    // read over the actual symbols.
    GlobalSig.withCurrentSig(aspec.specsignature) {
      val (uniform_conds1, predvs1) =
        GenerateConditions.generate_uniform_conditions(
          mapping, parameterizedspec.specsignature, actvars,
          pspec.specgens, aspec.specgens)
      val (noethpred_conds1, predvs2) = // for well-founded predicates
        GenerateConditions.generate_noethpred_conditions(
          mapping, parameterizedspec.specsignature, actvars,
          pspec.specnoethpreds, aspec.specnoethpreds)

      // check whether this instantiation is simple: trivial sort restrictions and equalities, ops mapped to expressions
      val simple = mapping.symmaplist.forall{case Sortmap(_, _, e1, e2, _) =>
        e1==GlobalSig.true_op&&e2==GlobalSig.true_op
      case Opmap(_, l, _) => l.forall(_.isexprp)
      case _ => true
      }

      val genspecsig = parameterizedspec.specsignature
      val genvars = genspecsig.varlist
      val initialhmap = mapping.toSigMap(Nil,genvars,actvars)
      // Simple instantiations skip termination, existence and congruence obligations, so those
      // three lists stay empty.
      val termination_conds = if(simple) Nil else GenerateConditions.generate_term_conditions(initialhmap,targetops)
      val existence_conds = if(simple) Nil else GenerateConditions.generate_existence_conditions(initialhmap,targetops)
      val congruence_conds = if(simple) Nil else GenerateConditions.generate_congruence_conditions(initialhmap,targetops)
      // export conditions that are not already axioms of aspec
      val all_export_conds = pspec.specaxioms.flatMap(_.apply_mapping_proofobl(mapping, parameterizedspec.specvars, actvars))
      // A mapped pspec axiom that already matches an aspec axiom up to renaming needs no proof and
      // is dropped.
      val export_conds = all_export_conds.filterNot( ec => aspec.specaxioms.exists( ax => ax.equal_mod_renaming( ec ) ) )
      val decl_conds = GenerateConditions.generate_decl_conditions(mapping, genvars,
        pspec.specdecls,actvars)

      val termination_seqs = termination_conds.map(_.theoremseq)
      val existence_seqs = existence_conds.map(_.theoremseq)
      val congruence_seqs = congruence_conds.map(_.theoremseq)
      val uniform_seqs = uniform_conds1.map(_.theoremseq)
      val noethpred_seqs = noethpred_conds1.map(_.theoremseq)
      val decl_seqs =decl_conds.map(_.theoremseq)
      val specconditionseqs =
          // All obligations are joined in a fixed order: termination, existence, congruence,
          // uniform, noetherian predicate, then declaration sequents.
          termination_seqs ::: existence_seqs ::: congruence_seqs ::: uniform_seqs ::: noethpred_seqs ::: decl_seqs

      // Signature
      val genspecmappedsig = genspecsig.rawsignature_difference(pspec.specsignature).apply_mapping_raw(mapping)

      // Variables are removed from the mapped signature, so the result keeps only aspec's
      // variables.
      val newsig = genspecmappedsig.novars_signature.rawsignature_union(aspec.specsignature)

      // Declarations that pspec lacks are mapped one by one and adjoined, then unioned with
      // aspec's declarations; specdecls below works the same way.
      val specparamdecls =
        Primitive.sdetunion(aspec.specparamdecls,
          (Primitive.detdifference(parameterizedspec.specparamdecls,pspec.specparamdecls)).
            foldLeft(List[Anydeclaration]())({case(decls,x) => Primitive.adjoin(x.apply_mapping(mapping,genvars,actvars),decls)}))
      val specdecls =
        Primitive.sdetunion(aspec.specdecls,
          (Primitive.detdifference(parameterizedspec.specdecls,pspec.specdecls)).
            foldLeft(List[Anydeclaration]())({case(decls,decl) => Primitive.adjoin(decl.apply_mapping(mapping,genvars,actvars),decls)}))

      val specgens =
        parameterspeclist match{
          // With no parameter specs, the generators are just those of the actual specs.
          case Nil => Primitive.detunionmap((x:Spec) => x.specgens,actualspeclist)
          case _ =>
            val gens_gspec = parameterizedspec.specgens
            val gens_pspec = Primitive.detunionmap((x:Spec) => x.specgens,parameterspeclist)
            val gens_gpspec = Primitive.detdifference(gens_gspec,gens_pspec)
            val mo = new Morphism(mapping.symrenlist)
            val agens_gpspec=gens_gpspec.map(_.apply_extmorphism_gen(mo))
            val gens_aspec=Primitive.detunionmap((x:Spec) => x.specgens,actualspeclist)
            // A mapped generator is dropped when is_weaker_gen holds for it against some actual
            // generator; all actual generators are then appended.
            agens_gpspec.filterNot(agen => gens_aspec.exists(agen.is_weaker_gen(_))):::gens_aspec
        }

      val instlabvars =
        // Labels with an empty spec name take the new spec name, and their procedure and variables
        // are translated through initialhmap before the actual specs' labels are appended.
        parameterizedspec.speclabels.map(lv => LabelVars1(if(lv.specname.isEmpty) specname else lv.specname, if(lv.optproc.isEmpty) None else Some(lv.optproc.get.ap_hmap(initialhmap)),lv.label,lv.xovlist.flatMap(_.ap_hmap_xov(initialhmap)))) :::
        SpecAssertions.labvars_speclist(actualspeclist)
      val instannotations =
        actualspeclist.flatMap(_.annotations) ::: parameterizedspec.annotations.map(la => LabelAssertions2(la.specname, la.proc.ap_hmap(initialhmap), la.label, la.assertions.map(_.ap_hmap(initialhmap))))

      // axioms

      val specparamaxioms =
        Primitive.sdetunion(aspec.specparamaxioms,
          (Primitive.detdifference(parameterizedspec.specparamaxioms,pspec.specparamaxioms)).
            foldLeft(List[Seq]())({case(axs,x) => Primitive.sdetunion(axs,x.apply_mapping_axiom(mapping, parameterizedspec.specvars, actvars))}))

      // Axioms are aspec's axioms, the surviving export conditions, all generated obligation
      // sequents, and the mapped axioms that pspec lacks.
      val specaxioms =
        Primitive.sdetunion(
          Primitive.sdetunion(aspec.specaxioms, export_conds),
          Primitive.sdetunion(specconditionseqs,
            (Primitive.detdifference(parameterizedspec.specaxioms,pspec.specaxioms)).
              foldLeft(List[Seq]())({case(axs,ax) => Primitive.sdetunion(axs,ax.apply_mapping_axiom(mapping, parameterizedspec.specvars, actvars))}))
        )

        val availablesubmachines = parameterizedspec.availablesubmachines.map(_.apply_mapping(mapping, parameterizedspec.specvars, actvars, initialhmap))

        // Each obligation is stored both as its own condition list and, as a theorem sequent,
        // inside specaxioms.
        InstantiatedSpec5(specname,parameterspeclist,parameterizedspec,actualspeclist, availablesubmachines, mapping,speccomment,
        // Signatur
        newpsig, specparamaxioms, specparamdecls,
        termination_conds, existence_conds, congruence_conds, uniform_conds1, export_conds, decl_conds, noethpred_conds1,
        newsig, specgens, specaxioms, specdecls,
        instlabvars,instannotations)

    }
  }

}
