/*
 * Checks that compare stored proofs with the lemmas they rely on. get_bad_used_lemmas matches each
 * lemma goal of a loaded proof against the current lemma sequent. check_lemmabase_only and
 * check_lemmabase combine those messages with missing names, cycles, axioms and obligations into
 * at most one report string. check_proofinfo and check_lemmas_base return an updated base in which
 * failing lemmas are marked invalid or rechecked.
 */
package kiv.lemmabase

import kiv.printer.Prettyprint._
import kiv.util._
import kiv.proof._
import kiv.signature.Currentsig


trait CheckLemmabaseLemmabase { lemmabase: Lemmabase =>

  import kiv.util.Basicfuns._
  import kiv.lemmabase.Basicfuns.load_proofinfo_til_ok
  import ListFct.mapremove2
  import Primitive._
  import LemmainfoList._

  /**
   * Only lemmas that have a proof and are weakly valid are examined. Results are (lemma name,
   * message) pairs; a goal-info count that differs from the premise count, e.g. 3 against 2, adds
   * one message.
   */
  def get_bad_used_lemmas(linfo: Lemmainfo0): List[(String, String)] =
    if (!linfo.proofexistsp || !linfo.weakvalidp) List()
    else {
      val n = linfo.lemmaname
      val pro = lemmabase.load_lemma_proof_til_ok(None, n)
      val pinfo = pro._2
      val ginfos = pinfo.proofgoalinfos
      val seqs = pro._1.prems
      val bad1 = if (ginfos.length == seqs.length) List()
      else List((n, lformat("proof for ~A: ~A goalinfos and ~A premises!~%", n, ginfos.length, seqs.length)))
      // only goals closed by a lemma are checked, all others are removed
      val bad2 = mapremove2((ginfo: Goalinfo, seq: Seq) => {
        val gt = ginfo.goaltype
        val gti = ginfo.goaltypeinfo
        if (gt != Lemmagoaltype || gti.prooflemmagoaltypeinfop) fail
        else {
          val lem_name = gti.thelemmagtinfo
          // A failing lookup becomes an empty list, which gives the missing-lemma message.
          val lem_linfos = orl(lemmabase.thelemmas.get_lemma(lem_name) :: Nil, List())
          if (lem_linfos.isEmpty)
            (n, lformat("lemma ~A: used lemma ~A doesn't exist.~%", linfo.lemmaname, lem_name))
          else if (!lem_linfos.head.lemmagoal.seqgoalp)
            fail
          else if (seq == Seq.null_seq)
            (n, lformat("lemma ~A: used lemma ~A is the empty sequent!~%", linfo.lemmaname, lem_name))
          else if (lem_linfos.head.lemmagoal.goalseq == seq)
            fail
          else
            (n, lformat("lemma ~A: used lemma ~A differs from the lemmabase sequent!~%", linfo.lemmaname, lem_name))
        }
      },
      ginfos, seqs)

      bad1 ::: bad2
    }

  /**
   * Lemmas with neither an existing nor a stored proof pass. Otherwise any spec lemma or
   * simplifier sequent in the proof info that is not in spec_seqs invalidates the lemma with
   * Simpchanged; a general failure does the same, and a signature error gives Proofsiginvalid.
   */
  def check_proofinfo(lem_name: String, spec_seqs: List[Seq], csig: Currentsig): (List[String], Lemmabase) =
    try {
      val dir = lemmabase.lemmadir
      val linfo = lemmabase.thelemmas.get_lemma(lem_name)
      val file = lformat("~A~A", dir.truename, linfo.infofilename)
      if (!linfo.proofexistsp && !linfo.proofstoredp) (List(), lemmabase)
      else {
        val info = if (linfo.infosstoredp) linfo.lemmaproofinfo else
          load_proofinfo_til_ok(Some(csig), file)
        val used_lems = detunion(info.speclemmas_of_proofinfo, info.simpseqs_of_proofinfo)
        val bad_lems = detdifference(used_lems, spec_seqs)
        if (bad_lems.isEmpty) (List(), lemmabase)
        else {
          val str1 = xformat("~A uses the following unknown spec theorems:~{~%~A~}~%", lem_name, bad_lems)
          (List(xformat("~{~A~}", List(str1))),
            lemmabase.make_invalid(lem_name, Simpchanged))
        }
      }
    }
    catch {
      case Failure =>
        (List(lformat("Some error occurred while checking ~A.~%", lem_name)),
          lemmabase.make_invalid(lem_name, Simpchanged))
      case errmes: Signatureerror =>
        (List(lformat("The proof for ~A uses invalid symbols:~%~A~%", lem_name, errmes)),
          lemmabase.make_invalid(lem_name, Proofsiginvalid))
    }

  def check_lemmabase_only: List[String] = {
    val base = load_all_proofs
    val linfos = base.thelemmas
    val lem_names = linfos.map(_.lemmaname)
    val inv_lems: List[String] = List()
    val unproved = List()
  /**
   * A lemma counts here when any of its used lemma names is absent from the base.
   */
  val bad_used = linfos.filterNot(x => detdifference(x.usedlemmas, lem_names).isEmpty).lemmanames
    val cycle = orl(base.has_cycle_base, List())
    val bad_seqs = snds(FlatMap(base.get_bad_used_lemmas)(linfos))
    if (inv_lems.isEmpty && unproved.isEmpty && bad_used.isEmpty && cycle.isEmpty && bad_seqs.isEmpty) List()
    else {
      val str1 = if (inv_lems.isEmpty) ""
      else lformat("The following theorems are invalid: ~\n                                     ~{~A~^, ~}~%", inv_lems)
      val str2 = if (unproved.isEmpty) ""
      else lformat("The following theorems are not proved: ~\n                                     ~{~A~^, ~}~%", unproved)
      val str3 = if (bad_used.isEmpty) ""
      else lformat("The following proofs use unknown lemmas: ~\n                                     ~{~A~^, ~}~%", bad_used)
      val str4 = if (cycle.isEmpty) ""
      else lformat("The following proof dependencies form a cycle: ~\n                                    ~{~A~^, ~}~%", cycle)
      List(lformat("~{~A~}", List(str1, str2, str3, str4) ::: bad_seqs))
    }
  }

  def check_lemmabase(axioms: List[Seq], obligations: List[Seq]): List[String] = {
    val linfos = lemmabase.thelemmas
    val res1 = check_lemmabase_only
    // An axiom is missing when no lemma matches it, the match is not an axiom, or the lookup
    // fails; obligations likewise need a lemma that must be proved.
    val bad_axs = axioms.filterNot(x => orl(linfos.find_lemma(x).is_axiom, false))
    val bad_pos = obligations.filterNot(x => orl(linfos.find_lemma(x).mustbeprovedp, false))
    if (res1.isEmpty && bad_axs.isEmpty && bad_pos.isEmpty) List()
    else {
      val str1 = if (res1.isEmpty) "" else res1.head
      val str2 = if (bad_axs.isEmpty) "" else xformat("The following axioms are missing:~{~%~A~}~%", bad_axs)
      val str3 = if (bad_pos.isEmpty) "" else xformat("The following proof obligations are missing:~{~%~A~}~%", bad_pos)
      List(lformat("~{~A~}", List(str1, str2, str3)))
    }
  }

  /**
   * Rechecks the names in order, each in the base updated by the earlier ones. The first list
   * collects names whose check failed, which stay unchanged; the second collects checked names.
   * E.g. [a,b] with b failing gives ((b),(a)).
   */
  def check_lemmas_base(lem_names: List[String]): ((List[String], List[String]), Lemmabase) =
    if (lem_names.isEmpty) ((List(), List()), lemmabase)
    else orl( {
      val lem = lem_names.head
      val linfos = lemmabase.thelemmas
      val linfo = linfos.get_lemma(lem)
      val newls = linfos.subst_linfo(lem, linfo.check_linfo(lemmabase))
      val newb = lemmabase.copy(thelemmas = newls)
      val res = newb.check_lemmas_base(lem_names.tail)
      ((res._1._1, lem :: res._1._2), res._2)
    }, {
      val res = check_lemmas_base(lem_names.tail)
      ((lem_names.head :: res._1._1, res._1._2), res._2)
    })

}
