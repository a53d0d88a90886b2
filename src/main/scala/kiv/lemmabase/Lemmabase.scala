/*
 * An immutable lemma base: a directory, bookkeeping name lists, the list of lemma infos and an
 * extra part, with its behaviour mixed in from many traits. The selectors filter or project the
 * lemma list by the kind of each lemma's goal. The map, flatMap and filter helpers rebuild the
 * base through copy, replacing only thelemmas and keeping every other field. The companion
 * supplies an empty base.
 */
package kiv.lemmabase

import kiv.command.CheckProofsLemmabase
import kiv.command.CutRulesLemmabase
import kiv.command.ElimLemmabase
import kiv.command.ForwardLemmabase
import kiv.command.HtmlLemmabase
import kiv.command.SimplifierCmdLemmabase
import kiv.expr.Expr
import kiv.expr.Op
import kiv.fileio.Directory
import kiv.gui.EditLemmabase
import kiv.heuristic.CutFctLemmabase
import kiv.latex.LatexHistoryLemmabase
import kiv.project.DevprovedLemmabase
import kiv.project.ModreloadLemmabase
import kiv.project.ReloadLemmabase
import kiv.project.ReloadUnitLemmabase
import kiv.proof.Seq
import kiv.signature.CurrentsigLemmabase
import kiv.simplifier.Csimpseq
import kiv.spec.MorphismFctLemmabase
import kiv.spec.SpecFctLemmabase
import kiv.util.StatisticLemmabase
import kiv.proof.TreeFctLemmabase
import kiv.rule.ElimFctLemmabase
import kiv.util.KivType

/**
 * Because the helpers below change only thelemmas, dropping or adding lemmas through them leaves
 * modifiedlemmas, addedlemmas and the lock lists as they were.
 */
case class Lemmabase(private val lemmaversion : Int,
                     lemmadir : Directory,
                     savelemmasp : Boolean,
                     basedate : Long,
                     modifiedlemmas : List[String],
                     addedlemmas : List[String],
                     private val ownlockedlemmas : List[String],
                     private val otherlockedlemmas : List[String],
                     thelemmas : List[Lemmainfo0],
                     extralemmabase : Extralemmabase
                   ) 
    extends KivType with CurrentsigLemmabase with LemmabaseFctLemmabase with TreeFctLemmabase with SpecFctLemmabase
    with DetectCycleLemmabase with BasicfunsLemmabase with TocosiLemmabase with CutFctLemmabase with ElimFctLemmabase
    with EditLemmabase with SaveLemmasLemmabase with MorphismFctLemmabase with SpeclemmabaseFctLemmabase
    with DeleteLemmaLemmabase with RenameLemmasLemmabase
    with ChangeLemmabase with AddLemmaLemmabase with CheckLemmabaseLemmabase with StatisticLemmabase
    with BeginProofLemmabase with ShowLemmasLemmabase
    with ModreloadLemmabase with DevprovedLemmabase
    with SimplifierCmdLemmabase with CheckProofsLemmabase with CutRulesLemmabase with ElimLemmabase
    with ForwardLemmabase with HtmlLemmabase with LatexHistoryLemmabase with CopyLemmaLemmabase
    with ReloadLemmabase with ReloadUnitLemmabase {

   override def toString =
     "Lemmabase in directory " + lemmadir.truename

   /* {n Selectors n} */

   def theseqlemmas = 
    // Each selector keeps the original order of thelemmas and tests only the lemma's goal.
    thelemmas.filter(_.lemmagoal.seqgoalp)

   def thegenlemmas = 
    thelemmas.filter(_.lemmagoal.gengoalp)

   def thedecllemmas =
    thelemmas.filter(_.lemmagoal.declgoalp)

   def thenoethlemmas =
    thelemmas.filter(_.lemmagoal.noethgoalp)

   def thelemmagoals = 
    thelemmas.map(_.lemmagoal)

   /* constructor rewrites of all lemmas of the form  |- phi  */
   def  constr_rewrites(constrs : List[Op]) : List[((Expr, Expr), Csimpseq)] =
     // Only lemmas whose sequent has an empty antecedent and exactly one succedent formula
     // qualify; every other lemma yields None, which flatMap drops. A qualifying rewrite pair is
     // paired with a Csimpseq built from the whole lemma.
     theseqlemmas flatMap {case x => x.thelemma match {
       case Seq(Nil, List(phi)) =>
         phi.constr_rewrite(constrs).map(x1 => (x1, Csimpseq(x.thelemma)))
       case _ => None}}

   def filterLinfos(pred : Lemmainfo0 => Boolean) : Lemmabase =
     // Keeping a lemma means returning it as a one-element list and dropping it means returning
     // Nil, so the order of the kept lemmas is preserved.
     flatMapLinfos(x => if (pred(x)) x :: Nil else Nil)

   def filterBase(removelems : Boolean) : Lemmabase =
     // With true, all lemmas are removed but the directory and name lists remain; with false, the
     // same instance is returned.
     if (removelems) copy(thelemmas = Nil) else this

   def flatMapLinfos(f : Lemmainfo0 => List[Lemmainfo0]) : Lemmabase =
     copy(thelemmas = thelemmas.flatMap(f))

   def mapLinfos(f : Lemmainfo0 => Lemmainfo0) : Lemmabase =
     copy(thelemmas = thelemmas.map(f))

   /**
    * Curried: no lemma is processed until the returned function gets specname and instname, and
    * each call recomputes from this base's lemmas.
    */
   def flatMapBase(f : (Lemmainfo0, String, String) => List[Lemmainfo0]) : (String, String) => Lemmabase =
     (specname, instname) => {
       val newlemmas = thelemmas.flatMap(x => f(x, specname, instname))
       copy(thelemmas = newlemmas)
     }

   def mapBase(f : (Lemmainfo0, String, String) => Lemmainfo0, specname : String, instname : String) : Lemmabase = {
     val newlemmas = thelemmas.map(x => f(x, specname, instname))
     copy(thelemmas = newlemmas)
   }

   def mapBase(f : Lemmainfo0 => Lemmainfo0) : Lemmabase = {
     val newlemmas = thelemmas.map(x => f(x))
     copy(thelemmas = newlemmas)
   }

   def flatMapBase(f : Lemmainfo0 => List[Lemmainfo0]) : Lemmabase = {
     val newlemmas = thelemmas.flatMap(x => f(x))
     copy(thelemmas = newlemmas)
   }

   /**
    * Builds no new base; yields one result per lemma, in list order.
    */
   def extract[A](f : (Lemmainfo0, String, String) => A, specname : String, instname : String) : List[A] =
     thelemmas.map(x => f(x, specname, instname))
}

object Lemmabase { /* default_lemmabase - empty lemmabase. */
  /**
   * Version 1, null directory, no saving, basedate 0, every list empty and Noextralemmabase.
   */
  def default_lemmabase = 
    Lemmabase(1,Directory.null_directory,
       false,0,Nil,Nil,Nil,Nil,Nil,Noextralemmabase)
}
