/*
 * Shows the user, without changing the list, which theorems to be added repeat the sequent of an
 * existing lemma that has a different name.
 */
package kiv.lemmabase

import scala.language.postfixOps

import kiv.printer.Prettyprint._
import kiv.spec.Theorem
import kiv.util.Primitive._
import kiv.util.Basicfuns._
import kiv.util.StringFct._

trait AddLemmaLemmainfoList { this: LemmainfoList =>

  def warn_about_existing_lemmas(thms:List[Theorem]): Unit = {
    // Copied lemmas are left out of the comparison.
    val ex_nclinfos = lemmainfolist filterNot (_ is_copied_lemma)
    val notnews=mapremove((the: Theorem)=>{
      val linfo=find((x: Lemmainfo0) => the.theoremseq == x.thelemma, ex_nclinfos)
      val lem_name=trim_lemmaname(linfo.lemmaname)
      val thm_name=trim_lemmaname(the.theoremname)
      // Equal names after trimming raise fail, so such theorems are not reported.
      if (lem_name==thm_name) fail else (the,linfo)},thms)
    if(notnews.nonEmpty)
      {
        val strs=notnews map (x=>{val ns=xformat("~A as ~A: ",x._1.theoremname,x._2.lemmaname)
          val s=kiv.gui.IOFunctions.format_seq_trunc(ns.length,x._1.theoremseq)
          concat(List(ns,s))})
        val str=xformat("Some theorems already exist:~2%~{~A~%~}~%All new names are ignored.",strs)
        show_info(str)
      }

  }

}
