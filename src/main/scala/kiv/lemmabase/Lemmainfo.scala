/*
 * Stores one lemma's data in the Lemmainfo0 record: its name, its goal (a sequent, gen,
 * declaration or noetherian predicate), its type, validity, SMT data, proof state and history. It
 * also lets a plain list of these records act as a LemmainfoList through an implicit conversion.
 * Lemmainfo0 never changes in place: each setter or transformer returns a case-class copy. The
 * goal accessors check the goal's kind and, on a mismatch, show a warning dialog and throw fail.
 * The companion object holds helpers for making unique lemma names, mapping simplifier tags to
 * short forms, editing history and building an empty record. The naming helpers pass a mutable set
 * of taken lowercase names and a map of next numbers per prefix down their mutual recursion.
 */
package kiv.lemmabase

import scala.language.postfixOps

import kiv.command.{CheckProofsLemmainfo, CheckProofsLemmainfoList, HtmlLemmainfo}
import kiv.expr.{Expr, Op}
import kiv.expr.FormulaPattern.Imp
import kiv.fileio.GlobalFileDirNames
import kiv.gui.DialogFct
import kiv.heuristic.{CutLemmainfo, CutLemmainfoList}
import kiv.latex.{LatexHistoryLemmainfoList, LatexPrintLemmainfo}
import kiv.printer.Prettyprint
import kiv.prog.Procdecl
import kiv.project.DevprovedLemmainfo
import kiv.proof.{Proofinfo, Seq, Tree, TreeConstrs}
import kiv.rule.ElimFctLemmainfo
import kiv.signature.CurrentsigLemmainfo
import kiv.simplifier.SeqWithFeatures
import kiv.smt.{KIVLemmaName, SMTInfo}
import kiv.spec.{Gen, MorphismFctLemmainfo, SpecsFctLemmainfo}
import kiv.util.Basicfuns.fail
import kiv.util.KivType
import kiv.util.Primitive.{Map2, detdifference_eq}
import kiv.util.{StatisticLemmainfo, StatisticLemmainfoList, StringFct}

import scala.annotation.tailrec
import scala.collection.mutable

object LemmainfoList {

  /**
   * Lets any List[Lemmainfo0] use flatMapSeq, lemmanames and the mixed-in list operations
   * directly.
   */
  implicit def toLemmainfoList(lemmainfolist: List[Lemmainfo0]) = new LemmainfoList(lemmainfolist)

}


/**
 * Lemmainfo0-lists.
 * @param lemmainfolist   list of lemmainfos
 */
class LemmainfoList(val lemmainfolist: List[Lemmainfo0]) extends
LemmainfoFctLemmainfoList with
SaveLemmasLemmainfoList with
ChangeLemmainfoList with
AddLemmaLemmainfoList with
StatisticLemmainfoList with
CheckProofsLemmainfoList with
CutLemmainfoList with
LatexHistoryLemmainfoList {

  // Each sequent lemma yields one copy per sequent that f returns, so f returning Nil drops that
  // lemma. Non-sequent lemmas pass through unchanged via applySeq.
  def flatMapSeq(f: Seq => List[Seq]): List[Lemmainfo0] =
    lemmainfolist flatMap (_ applySeq f)

  // Computed once, in list order.
  lazy val lemmanames: List[String] = lemmainfolist.map(_.lemmaname)

}


object Lemmainfo {


  /**
   * Tries pref with numbers no, no+1, … until a name whose lowercase form is not yet taken. It
   * records that name in ex_downnames and stores no+1 as the next start for pref in ex_pas, then
   * goes on with new_udnames_h for the remaining names. Only the search step is a self tail call.
   */
  @tailrec
  def new_udnames_hh(no: Int, pref: String, ex_downnames: mutable.HashSet[String], prefix:String,for_names: List[String],
                         ex_pas: mutable.HashMap[String, Int]): List[String] =
    {
      val name1 = StringFct.concat_prefix_zeronum(pref, no)
      // ex_downnames holds lowercase forms, so collisions are detected case-insensitively.
      if (!ex_downnames.contains(name1.toLowerCase))
        name1 :: new_udnames_h(prefix, for_names, ex_downnames += name1.toLowerCase, ex_pas += (pref -> (no + 1)))
      else
        new_udnames_hh(no + 1, pref, ex_downnames,prefix, for_names, ex_pas)
    }

  /**
   * Produces one output name per input name, in order. An empty name gets a fresh number under
   * prefix. A name already taken gets a fresh number under name plus "-". Any other name is kept
   * and marked as taken. For example, ["a","a"] with nothing taken keeps "a", then numbers the
   * second under "a-" starting from 1.
   */
  def new_udnames_h(prefix:String, for_names: List[String],ex_downnames: mutable.HashSet[String], ex_pas: mutable.HashMap[String, Int]): List[String] =
    if (for_names.isEmpty) Nil
    else {
      val name = for_names.head;
      val len = name.length;
      if (len == 0)
        new_udnames_hh(ex_pas.getOrElse(prefix,1), prefix, ex_downnames, prefix, for_names.tail, ex_pas)
      else if (ex_downnames.contains(name.toLowerCase)) {
        // A name already ending in "-" is used as the prefix as is, so no double dash appears.
        val pref = if (name.last == '-') name else name + "-";
        new_udnames_hh(ex_pas.getOrElse(pref,1), pref, ex_downnames, prefix, for_names.tail, ex_pas)
      } else
        name :: new_udnames_h(prefix, for_names.tail, ex_downnames += name.toLowerCase, ex_pas)
    }

  /**
   * With at least two names, no existing names and all names equal, the names are numbered 1..n
   * under the shared name, or under prefix if that name is empty. For example, ["lem","lem","lem"]
   * gets numbers 1, 2, 3 under "lem". Every other case goes through new_udnames_h.
   */
  def new_udnames(prefix: String, for_names: List[String], ex_names: List[String]): List[String] =
    if (for_names.length < 2 || ex_names.nonEmpty)
      {val lowerCaseExNames = new mutable.HashSet[String]() ++ ex_names.map(_.toLowerCase)
       new_udnames_h(prefix, for_names, lowerCaseExNames,  mutable.HashMap.empty)}
    else
    {
      // if all names are equal they are numbered consecutively, otherwise as in the general case
      if (for_names.isEmpty || !for_names.forall(_ == for_names.head)) {
        val lowerCaseExNames = new mutable.HashSet[String]() ++ ex_names.map(_.toLowerCase)
        new_udnames_h(prefix, for_names, lowerCaseExNames, mutable.HashMap.empty)
      }
      else
        {val pfx = if (for_names.head == "") prefix else for_names.head;
          val len = for_names.length;
          (1 to len).toList.map(StringFct.concat_prefix_minus_zeronum(pfx, _))
        }
    }

  /**
   * Renames the first component of each tuple and keeps the other three. Map2 pairs the new names
   * with the tuples by position, which relies on new_udnames returning exactly one name per input.
   */
  def new_names_for_quad[A,B,C](prefix:String, quads: List[(String,A,B,C)],
                        ex_names: List[String]): List[(String,A,B,C)] = {
    val news = new_udnames(prefix,quads.map(_._1),ex_names);
    Map2((x: String, q: (String,A,B,C)) => (x, q._2, q._3, q._4), news, quads)
  }

  /* special incarnation for simp */
  def convSimptoSimp(s: String): List[String] =
    // "simp" becomes "s" and "localsimp" becomes "ls"; any other string passes through, always
    // wrapped in a one-element list.
    s match {
      case "simp" => List("s")
      case "localsimp" => List("ls")
      case _ => List(s)
    }

  /* special incarnations for rewrite, suc, ant and weak simp */
  def convSimptoRw(s: String): List[String] =
    s match {
      case "simp" => List("s")
      case "localsimp" => List("ls")
      case _ => List(s)
    }

  /**
   * Same scheme as the other converters, with the short forms "ss" and "lss".
   */
  def convSimptoSuc(s: String): List[String] =
    s match {
      case "simp" => List("ss")
      case "localsimp" => List("lss")
      case _ => List(s)
    }

  def convSimptoAnt(s: String): List[String] =
    s match {
      case "simp" => List("as")
      case "localsimp" => List("las")
      case _ => List(s)
    }

  def convSimptoWeakSimp(s: String): List[String] =
    s match {
      case "simp" => List("ws")
      case "localsimp" => List("lws")
      case _ => List(s)
    }

  // appends a history entry unless the last entry already has the same text
  def update_lemma_history(hi: List[(String, String)], str: String): List[(String, String)] =
    // Only the text of the last entry is compared. A new entry pairs str with the stamp from
    // LemmainfoFct.lemma_history_string.
    if (hi.nonEmpty && str == hi.last._1) hi
    else hi :+ ((str, LemmainfoFct.lemma_history_string))

  /**
   * Needs a non-empty succedent, since head fails on an empty one. If the first succedent formula
   * is an implication, its premise is kept and its conclusion becomes phi; otherwise phi replaces
   * the whole formula. For example, A -> B with phi C gives A -> C.
   */
  def ReplFirstSuc(sequ: Seq, phi: Expr): Seq = {
    val suc0 = sequ.suc.head
    val suc = if (suc0 impp) Imp(suc0.fma1, phi) else phi
    TreeConstrs.mkseq(sequ.ant, suc :: sequ.suc.tail)
  }

  /**
   * Builds a user lemma with an empty name, the null sequent, zero counts, false flags and None
   * options. copy_linfo takes its default proof state from here.
   */
  def null_lemmainfo(): Lemmainfo0 =
    new Lemmainfo0(GlobalFileDirNames.empty_name, new Seqgoal(Seq.null_seq), Userlemma, "", Nil, Nil, None,
      Nil, 0, 0, false, false, None, false, None, false, Nil, Nil)

}

/**
 * Lemma information object.
 * @param lemmaname   name of the lemma.
 * @param lemmagoal   goal of the lemma: a sequent, a gen, a declaration or a noetherian predicate
 * @param lemmatype   type of the lemma.
 * @param lemmacomment   comment about this lemma.
 * @param validity   validity information of this lemma.
 * @param usedlemmas   names of the used lemmas.
 * @param smtinfos option for the smt prover
 * @param maingoals   main goals of the current proof.
 * @param useractions   number of user actions of the current proof.
 * @param proofsteps   number of proofsteps of the current proof.
 * @param provedp   wheather this lemma was proved completely.
 * @param proofexistsp   wheather there is a proof for this lemma.
 * @param lemmaproofbag   the proofbag of the current proof.
 * @param savetreep   indicates if the proof should be saved.
 * @param  lemmaproofinfobag the proofinfobag of the current proof
 * @param saveinfosp if the proofinfo should be saved
 * @param  simpfeatures features used for simplifying
 * @param histinfo history of the manipulations of this lemma
 */
case class Lemmainfo0(lemmaname: String, lemmagoal: Lemmagoal,
                     lemmatype: Lemmatype, lemmacomment: String,
                     validity: List[Validstate], usedlemmas: List[String],
                     smtinfos: Option[SMTInfo],
                     maingoals: List[Int],
                     useractions: Int,
                     proofsteps: Int,
                     provedp: Boolean,
                     proofexistsp: Boolean,
                     lemmaproofbag: Option[Tree],
                     savetreep: Boolean, lemmaproofinfobag: Option[Proofinfo], saveinfosp: Boolean,
                      simpfeatures: List[String],
                      histinfo : List[(String,String)])
  extends KivType with
  CurrentsigLemmainfo with
  LemmainfoFctLemmainfo with
  ElimFctLemmainfo with
  SpecsFctLemmainfo with
  MorphismFctLemmainfo with
  ChangeLemmainfo with
  AddLemmaLemmainfo with
  CheckLemmabaseLemmainfo with
  LatexPrintLemmainfo with
  StatisticLemmainfo with
  CheckProofsLemmainfo with
  CutLemmainfo with
  DevprovedLemmainfo with
  HtmlLemmainfo with
  VariantsLemmainfo with
  RenameLemmasLemmainfo {

  /**
   * Both file names are derived from lemmaname once per instance; a copy with a new name gets its
   * own values.
   */
  lazy val prooffilename = lemmaname + GlobalFileDirNames.proof_string
  lazy val infofilename: String = lemmaname + GlobalFileDirNames.proof_info_string

  /**
   * This and the next two getters read from the SMT info when present and return Nil otherwise.
   */
  def pattern : List[Expr] = if(smtinfos.isEmpty) Nil else smtinfos.head.pattern

  def nopattern : List[Expr] = if(smtinfos.isEmpty) Nil else smtinfos.head.nopattern

  def otherDependencies : List[KIVLemmaName] = if(smtinfos.isEmpty) Nil else smtinfos.head.otherDependencies

  def setSimpfeatures(x:List[String]) = {
    this.copy(simpfeatures = x)
    }

  /**
   * Pairs the goal sequent with only those simpfeatures in the local set; the next value does the
   * same with the global set.
   */
  lazy val thelemmawithlocalsimpfeatures =
    new SeqWithFeatures(lemmagoal.goalseq,simpfeatures.filter(x => SeqWithFeatures.localsimpfeatures.contains(x)))

  lazy val thelemmawithglobalsimpfeatures =
    new SeqWithFeatures(lemmagoal.goalseq,simpfeatures.filter(x => SeqWithFeatures.globalsimpfeatures.contains(x)))

  /**
   * Returns the goal only when it is a sequent. Otherwise it prints the whole record in a warning
   * dialog and throws fail. The three accessors below follow the same pattern for gen, declaration
   * and noetherian goals.
   */
  def thelemma : Seq = {
    if(lemmagoal.seqgoalp) lemmagoal.goalseq
    else {
      DialogFct.warn(Prettyprint.xformat("thelemma called with a goal that is not a sequent, but ~%~A~2%",this))
      throw fail
    }
  }

  def thegenlemma : Gen = {
    if(lemmagoal.gengoalp) lemmagoal.goalgen
    else {
      DialogFct.warn(Prettyprint.xformat("thegenlemma called with a goal that is not a gen-goal, but ~%~A~2%",this))
      throw fail
    }
  }

  def thedecllemma : Procdecl = {
    if(lemmagoal.declgoalp) lemmagoal.goaldecl
    else {
      DialogFct.warn(Prettyprint.xformat("thedecllemma called with a goal that is not a decl, but ~%~A~2%",this))
      throw fail
    }
  }

  def thenoethlemma : Op = {
    if(lemmagoal.noethgoalp) lemmagoal.goalnoeth
    else {
      DialogFct.warn(Prettyprint.xformat("thenoethlemma called with a goal that is not a noeth-prd, but ~%~A~2%",this))
      throw fail
    }
  }

  /**
   * Maps f over every formula of the sequent goal and over the SMT info, so patterns stay
   * consistent with the rewritten lemma. Non-sequent lemmas are returned unchanged.
   */
  def applySeqandSMTInfo(f: Expr => Expr) =
  if(lemmagoal.seqgoalp) this.copy(lemmagoal = new Seqgoal(thelemma mapFmas f)
                                   ,smtinfos = smtinfos map (_ apply f))
  else this

  /**
   * Gives one lemma copy per sequent produced by f, each keeping all other fields.
   */
  def applySeq(f: Seq => List[Seq]): List[Lemmainfo0] =
    if(lemmagoal.seqgoalp) f(thelemma) map set_thelemma
    else this :: Nil

  def set_thelemma(seq : Seq) = this.copy(lemmagoal = new Seqgoal(seq) )

  def set_thegenlemma(cgen : Gen) = this.copy(lemmagoal = new Gengoal(cgen) )

  def set_thedecllemma(pre : Expr,decl : Procdecl) = this.copy(lemmagoal = new Declarationgoal(pre,decl) )

  def set_thenoethlemma(noeth : Op) = this.copy(lemmagoal = new Noethgoal(noeth))

  /**
   * Strongly valid means there are no validity entries at all. Weakly valid means every entry is
   * forced-invalid, so a strongly valid lemma is also weakly valid.
   */
  def strongvalidp: Boolean = validity.isEmpty

  lazy val weakvalidp: Boolean = validity.forall(_.forcedinvalidp)

  // Boolean property functions of lemmainfos:

  def mustbeprovedp: Boolean = lemmatype.obligationlemmap

  def is_axiom = lemmatype.axiomlemmap

  def is_userlemma = lemmatype.userlemmap

  def is_copied_lemma = simpfeatures.contains("copied")

  /**
   * Keeps name, goal, type, comment, simpfeatures and histinfo. It resets validity, used lemmas,
   * SMT info and all proof data to the defaults of null_lemmainfo.
   */
  def copy_linfo: Lemmainfo0 = {
    val newlinfo = Lemmainfo.null_lemmainfo
    Lemmainfo0(lemmaname, lemmagoal, lemmatype, lemmacomment,
      newlinfo.validity, newlinfo.usedlemmas, newlinfo.smtinfos, newlinfo.maingoals, newlinfo.useractions, newlinfo.proofsteps,
      newlinfo.provedp, newlinfo.proofexistsp, newlinfo.lemmaproofbag, newlinfo.savetreep, newlinfo.lemmaproofinfobag,
      newlinfo.saveinfosp,
      simpfeatures,
      histinfo
      )
  }

  def isUnlabeledDecllemma : Boolean = lemmagoal.declgoalp

  // returns a warning text for an equivalence axiom, fails if there is nothing to warn about
  def check_linfo_for_possible_typos: String = {
    if (lemmagoal.seqgoalp) {
      val seq = lemmagoal.goalseq
      val seqvars = seq.allvars
      val m1 =
        // Flexible variables are flagged only in dl sequents.
        if (seqvars.exists(_.flexiblep) && seq.dlseqp) {
          val flexvars = seqvars.filter(_.flexiblep)
          List(Prettyprint.xformat("Flexible variables [~{~A~^, ~}] should better be static", flexvars))
        } else Nil
      // Only a goal with an empty antecedent and a single succedent equivalence gets a report. The
      // flexible-variable message m1 is therefore dropped for any other shape.
      if (seq.ant.isEmpty && 1 == seq.suc.length) {
        val phi = seq.suc.head
        if (phi.equivp) {
          val l = phi.fma1
          val r = phi.fma2
          val lvs = l.free
          val rvs = r.free
          // xr holds the variables free on the right but not on the left; it is reversed before
          // printing.
          val xr = detdifference_eq(rvs, lvs)
          val m2 =
            if (xr.isEmpty) Nil
            else List(Prettyprint.xformat("The right hand side has free variables [~{~A~^, ~}], that are not free in the left hand side.", xr.reverse))
          // For a quantified right side, bound variables that do not occur free in the body are
          // superfluous. For example, all x, y. p(x) gives [y].
          val qs = if (!r.allp && !r.exp) Nil else detdifference_eq(r.vl, r.fma.free)
          val m3 =
            if (qs.isEmpty) Nil
            else List(Prettyprint.xformat("The quantifier contains the following superfluous variables: [~{~A~^, ~}]", qs))
          val ms = m1 ::: m2 ::: m3
          // Throwing fail here, as in the other branches, means there is nothing to warn about.
          if (ms.isEmpty) throw fail
          Prettyprint.xformat("Axiom ~A: ~A:~%~{~A~%~}", lemmaname, seq, ms)
        } else throw fail
      } else throw fail
    } else throw fail
  }

}
