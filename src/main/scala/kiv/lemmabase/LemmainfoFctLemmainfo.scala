/*
 * Per-lemma helpers mixed into Lemmainfo0. They cover predicates on a lemma's proof state (open,
 * partially proved, signature-invalid, inductively proven), a gate that calls fail when the lemma
 * may not be used in the current proof, and updaters. The updaters return new values built with
 * copy or setSimpfeatures, changing the lemma type, features, validity or the proof and proof info
 * held in memory. lemmaproof and lemmaproofinfo expect proofstoredp or infosstoredp to have been
 * checked first.
 */
package kiv.lemmabase

import kiv.fileio.file
import kiv.proof._
import kiv.proof.GoalinfoFct.add_to_invalid_usedchanged_h
import kiv.kivstate.Systeminfo
import kiv.printer.Prettyprint.lformat
import kiv.spec.Theorem
import kiv.util.Basicfuns.fail
import kiv.util.Basicfuns.orl
import kiv.util.Primitive.{adjoin, remove, find}

trait LemmainfoFctLemmainfo {
  self : Lemmainfo0 => 
/**
 * Calls fail in three cases: the signature is invalid, using the lemma would make the current
 * proof's lemma dependencies cyclic, or only proved lemmas are allowed and this one is
 * transitively unproved.
 */
def fail_if_lemma_not_good_for_current_proof(sysinfo : Systeminfo,base : Lemmabase): Unit = {
    if(is_siginvalid ||
            base.lemmas_cyclic_for_current_proofp(List(lemmaname), sysinfo.proofname) ||
            (sysinfo.sysoptions.allowonlyprovedlemmasp &&
            sysinfo.all_trans_unproved(base).contains(lemmaname))) fail else ();
    }

/**
 * Needs empty validity, provedp and an existing proof, and then proof infos whose concrete
 * simplifier rules include a csimpgenp or csimplesspredp rule.
 */
def isInductivelyProven(lemmadir: kiv.fileio.Directory, specname: String,Instname : String): Boolean = {
    if (!validity.nonEmpty && provedp && proofexistsp){

      val proofinfo = lemmaproofinfobag match {
        case Some(proofinfobag) => proofinfobag
        // Infos not held in memory are loaded from infofilename under lemmadir's truename. Any
        // load error is reported on stderr and yields false instead of propagating.
        case None =>
          val file_name = lformat("~A~A", lemmadir.truename, infofilename)
          try {
            file.load_obj(None, file_name).asInstanceOf[Proofinfo]
          }
          catch {
            case _ : Throwable =>
              System.err.println("Could not load proofinfo for " + lemmaname)
              return false
          }
      }

     proofinfo.proofextras.exists{pe=> {
        if(pe.concretesimprulesp &&
          pe.theconcretesimprules.exists{case x => x.csimpgenp || x.csimplesspredp} ) true
        else false
      }

     }
    }
    else false
  }//end of isInductivelyProven

 // A tree marked for saving counts as an existing proof afterwards. The in-memory proof and infos
 // are dropped, and both save flags are cleared.
 def reset_linfo = { 
                copy(proofexistsp = proofexistsp || savetreep,
                     lemmaproofbag = None,
                     savetreep = false,
                     lemmaproofinfobag = None,
                     saveinfosp = false)
}

/**
 * The feature list becomes just "copied", so no simplifier marks of the source lemma survive.
 */
def make_copied_linfo =
                 copy(lemmatype = Userlemma,
                      simpfeatures = List("copied"))

 def openp = strongvalidp &&
       (!is_axiom && !provedp && !proofexistsp && !proofstoredp)

def partiallyprovedp =  strongvalidp &&
       ((proofexistsp || proofstoredp) && !is_axiom && !provedp)

def deletable_linfop = !lemmatype.axiomlemmap && !mustbeprovedp

/**
 * Without an existing proof the validity is kept. Otherwise Simpchanged is prepended unless find
 * locates a state with simpchangedp: Nil becomes List(Simpchanged), and a list already holding
 * such a state comes back unchanged.
 */
def mk_invalid = {
      val vali = validity
      val new_vali = if(!proofexistsp) vali
         else orl({find({x : Validstate => x.simpchangedp},vali); vali},Simpchanged::vali)
      copy(validity = new_vali)
}

def is_siginvalid = validity.contains(Siginvalid)

def linfo_has_feature(feature : String) = simpfeatures.contains(feature)

def add_feature_linfo(feature : String) = setSimpfeatures(adjoin(feature,simpfeatures))

def delete_feature_linfo(feature : String) = setSimpfeatures(remove(feature,simpfeatures))

def convert_linfo_from_axiom_to_theorem =
      copy(lemmatype = Userlemma,
           simpfeatures = remove("generated", simpfeatures))

def linfo_To_theorem = Theorem(lemmaname,thelemma,simpfeatures,lemmacomment)

def add_to_invalid_usedchanged(na : String) =  copy(validity = add_to_invalid_usedchanged_h(List(na),validity))

def add_to_invalid_some_usedchanged(names : List[String]) =
      copy(validity = add_to_invalid_usedchanged_h(names,validity))

def proofstoredp = lemmaproofbag.isDefined

def infosstoredp = lemmaproofinfobag.isDefined

/**
 * Option.get throws NoSuchElementException when no proof is held. lemmaproofinfo behaves the same
 * way with respect to infosstoredp.
 */
def lemmaproof = lemmaproofbag.get

def lemmaproofinfo = lemmaproofinfobag.get

def set_proof_in_lemmainfo(tree : Tree) = copy(lemmaproofbag = Some(tree))
def set_proofinfo_in_lemmainfo(pinfo : Proofinfo) = copy(lemmaproofinfobag = Some(pinfo))
def delete_proof_in_lemmainfo = copy(lemmaproofbag = None)
def delete_proofinfo_in_lemmainfo = copy(lemmaproofinfobag = None)
}
