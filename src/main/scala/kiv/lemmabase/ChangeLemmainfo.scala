/*
 * Helpers on a single lemma info. They sync the "generated" simp feature with an incoming lemma
 * info, apply a renaming to lemma references, replace a goal by its goal-less kind, and check a
 * goal against a signature.
 */
package kiv.lemmabase

import kiv.signature.Currentsig
import kiv.util.{Primitive, Usererror}
import kiv.project.Unitname

import Primitive._
import kiv.util.Basicfuns._
import kiv.printer.Prettyprint._

trait ChangeLemmainfo {
  self : Lemmainfo0 =>
  /**
   * Only the "generated" feature is taken from orig_newlinfo, and every other feature stays as it
   * was. Old [simp, generated] with new [simp] gives [simp]. Old [simp] with new [generated] gives
   * [generated, simp].
   */
  def update_special_features(orig_newlinfo: Lemmainfo0) : Lemmainfo0 = {
    val new_features = orig_newlinfo.simpfeatures
    val old_features = this.simpfeatures
    var features = old_features
    features =
      if (old_features.contains("generated") && !new_features.contains("generated")) remove("generated", features)
      else features
    features =
      if (new_features.contains("generated") && !features.contains("generated")) "generated" :: features
      else features

    val ret_linfo =
      // When the features are unchanged, this same instance is returned.
      if (features != old_features) this.setSimpfeatures(features) else this

    return ret_linfo
  }

  def change_linfos_intern_apply_renaming (ren:List[(String,String)]) : Lemmainfo0 = {
      // ren maps old names to new ones, and orl keeps a name when assoc finds no entry. Names
      // inside Usedchanged validity entries and used lemmas are renamed the same way.
      val name = orl(assoc(lemmaname,ren)._2, lemmaname)
      val valst = validity.map(vs =>
	if (vs.usedchangedp) Usedchanged(vs.theusedchanged.map(y=>orl(assoc(y,ren)._2, y)))
	else vs)
      val usedl = this.usedlemmas.map(ul=>orl(assoc(ul,ren)._2,ul))
      copy(lemmaname=name,validity=valst,usedlemmas=usedl)
  }

  /**
   * Each goal kind maps to its own goal-less kind. A goal that is already goal-less is kept, and
   * any other kind throws Usererror.
   */
  def goal_To_nogoal: Lemmagoal = {
    return if (this.lemmagoal.seqgoalp) 
      Nogoalseq 
    else if (this.lemmagoal.declgoalp) 
      Nogoaldecl
    else if (this.lemmagoal.gengoalp) 
      Nogoalgen
    else if (this.lemmagoal.noethgoalp) 
      Nogoalnoeth
    else if (this.lemmagoal.nogoalp) 
      this.lemmagoal
    else throw Usererror(xformat ("goal->nogoal: Unknown lemmagoal ~A", this.lemmagoal))
  }

//give a flaw if the lemma has a signature error wrt to csig. if not, fail
  def check_siginvalid_lemmainfo_fail(unit_name:Unitname, csig:Currentsig) : (Lemmainfo0, String) = {
    val lgoal = this.lemmagoal
    val goal_csig     = lgoal.currentsig
    val goal_vars     = lgoal.vars
    // The goal's own signature and variables are checked against csig. When the check fails, its
    // reason goes into the message.
    val (ok, reason)  = goal_csig.csig_over_csig_reasonp(goal_vars, csig)
    if (ok) fail
    else {
      val str = xformat("Lemma ~A (from ~A) will be siginvalid because~%~A",
        lemmaname, unit_name.pp_unitname, reason)
      (this, str)
    }
  }

}
