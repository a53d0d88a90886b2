/*
 * Gathers statistics over the lemmas of a lemma base and turns them into result tuples, LaTeX text
 * or files. The trait relies on its self type, Lemmabase, for thelemmas, theseqlemmas and
 * lemmadir, so it can only be mixed into that class. The used-property methods first walk the
 * stored proof infos via load_used_seq_properties_base, then pass that list and a table built from
 * the given spec bases to Statistic for formatting. The count and summary methods fold over
 * thelemmas directly and need no loading step.
 */
package kiv.util

import kiv.printer.Prettyprint._
import kiv.lemmabase._
import kiv.lemmabase.LemmainfoList._
import kiv.prog._
import kiv.heuristic.PatternEntry

import kiv.proof._
import kiv.latex.LatexPrint
import kiv.project._

import ListFct._

trait StatisticLemmabase {
    self: Lemmabase =>

    /**
     * Each callback prepends a (lemma info, first, second) triple built from the two lists
     * returned by used_seq_properties_of_proofinfo, starting from an empty list, so later-visited
     * lemmas appear first.
     */
    def load_used_seq_properties_base : List[(Lemmainfo0, List[Seq], List[Seq])] =
        thelemmas.iterate_over_proofinfos_h[List[(Lemmainfo0, List[Seq], List[Seq])]]((proof_info, value, linfo) => {
            val res = proof_info.used_seq_properties_of_proofinfo
            (linfo, res._1, res._2) :: value
        }, List() , lemmadir)

    /**
     * Same walk as above, but keeps the flat list of used lemma goals for each proof info.
     */
    def load_used_properties_flat_base : List[(Lemmainfo0, List[Lemmagoal])] =
        thelemmas.iterate_over_proofinfos_h[List[(Lemmainfo0, List[Lemmagoal])]]((proof_info, value, linfo) => {
            val res = proof_info.used_properties_proofinfo_flat
            (linfo, res) :: value
        }, List() , lemmadir)

    /**
      * collects the properties used in the proofs of the lemmabase.
      * @return 3 values, first the used properties grouped by name, second and third the used properties
      *         as simplifier rules, computed with shortp = true and shortp = false
      */
    def compute_used_seq_properties_base(spec_bases: List[Speclemmabase]): (List[(String, List[(String, String, String, Seq)], List[(String, String, String, Seq)])],
        (List[(String, List[(Seq, List[String], List[String])])], List[(String, List[(Seq, List[String], List[String])])]),

        (List[(String, List[(Seq, List[String], List[String])])], List[(String, List[(Seq, List[String], List[String])])]))
            = {
        // The proof infos are loaded once and the result is shared by all three computations, so
        // none of them reads the lemma directory again.
        val used_ps = load_used_seq_properties_base
        val specs_ht = Speclemmabasefct.Speclemmabase_To_ht(spec_bases)
        val out1 = Statistic.compute_used_properties_base_to_name(used_ps, specs_ht)
        val out2 = Statistic.compute_used_properties_base_to_simprule(shortp = true, used_ps, specs_ht)
        val out3 = Statistic.compute_used_properties_base_to_simprule(shortp = false, used_ps, specs_ht)
        (out1, out2, out3)
    }

    /**
     * Builds the same three views as compute_used_seq_properties_base, but as LaTeX text, and
     * writes each one to its own standalone file.
     */
    def latex_used_seq_properties_base[A](file: A, spec_bases: List[Speclemmabase]) {
        val used_ps = load_used_seq_properties_base
        val specs_ht = Speclemmabasefct.Speclemmabase_To_ht(spec_bases)
        val out1 = Statistic.latex_used_properties_base_to_name(used_ps, specs_ht)
        val out2 = Statistic.latex_used_properties_base_to_simprule(shortp = true, used_ps, specs_ht)
        val out3 = Statistic.latex_used_properties_base_to_simprule(shortp = false, used_ps, specs_ht)
        // The index is appended to the given name, so a file argument of stats gives stats1.tex,
        // stats2.tex and stats3.tex.
        val file1 = lformat("~A1.tex", file)
        val file2 = lformat("~A2.tex", file)
        val file3 = lformat("~A3.tex", file)
        // The header write uses overwrite and must come first, so old content is replaced; the
        // body and trailer that follow are written after it in the same file.
        kiv.gui.file.overwrite_til_ok(LatexPrint.latex_default_header, file1)
        kiv.gui.file.write_til_ok(out1, file1)
        kiv.gui.file.write_til_ok(LatexPrint.latex_default_trailor, file1)
        kiv.gui.file.overwrite_til_ok(LatexPrint.latex_default_header, file2)
        kiv.gui.file.write_til_ok(out2, file2)
        kiv.gui.file.write_til_ok(LatexPrint.latex_default_trailor, file2)
        kiv.gui.file.overwrite_til_ok(LatexPrint.latex_default_header, file3)
        kiv.gui.file.write_til_ok(out3, file3)
        kiv.gui.file.write_til_ok(LatexPrint.latex_default_trailor, file3)
    }



    /**
      * apply count-all to all lemmas.
      * @return the accumulated count out of all lemmas and the individual counts for each lemma
      */
    def count_all_base: ((List[(String, Int)], List[(String, Int)], List[(String, Int)], List[(PatternEntry, Int)]), List[(Lemmainfo0, List[(String, Int)],  List[(String, Int)],  List[(String, Int)], List[(PatternEntry, Int)])]) = {
        // Each single holds a lemma's counts: heuristics, rules, lemmas and pattern entries in
        // fields two to five, which the folds below merge across all lemmas.
        val singles = thelemmas.map(_.count_all_linfo)
        val heus_c: List[(String, Int)] = singles.foldLeft(List[(String, Int)]())((x, y) => merge_entries(x, y._2))
        val rules_c: List[(String, Int)] = singles.foldLeft(List[(String, Int)]())((x, y) => merge_entries(x, y._3))
        val lemma_c: List[(String, Int)] = singles.foldLeft(List[(String, Int)]())((x, y) => merge_entries(x, y._4))
        val mod_c: List[(PatternEntry, Int)] = singles.foldLeft(List[(PatternEntry, Int)]())((x, y) => merge_entries(x, y._5))
        // Only the merged totals are sorted; the per-lemma singles are returned as produced.
        val s_heu = sort_intpairs(heus_c)
        val s_rules = sort_intpairs(rules_c)
        val s_lemma = sort_intpairs(lemma_c)
        val s_mod = sort_intpairs(mod_c)
        ((s_heu, s_rules, s_lemma, s_mod), singles)
    }

    /**
     * Produces a LaTeX itemize block summarising the whole lemma base.
     */
    def short_lemma_statistics: String = {
        val lems = thelemmas
        val pobs = lems.count(_.mustbeprovedp)
        val axss = lems.count(_.is_axiom)
        val ulems = lems.count(_.is_userlemma)
        val prsteps = lems.foldLeft(0)((x, y) => x + y.proofsteps)
        val ints = lems.foldLeft(0)((x, y) => x + y.useractions)
        // Yields a two-part value that is printed below as integer part, dot, fractional part,
        // followed by a percent sign.
        val auto = Statistic.not_percent(ints, prsteps)
        // Axioms are left out of both the not-proved and the invalid counts, since they need no
        // proof.
        val notprfd = lems.count(x => !x.is_axiom && !x.provedp)
        val invalid = lems.count(x => !x.is_axiom && !x.strongvalidp)
        // Items for proof obligations, axioms, unproved and invalid lemmas become empty strings
        // when their count is zero, so they vanish from the list; theorems, steps, interactions
        // and automation are always printed.
        val pobs_t = if (pobs == 0) "" else lformat("\\item Proof obligations: ~A~%", pobs)
        val axss_t = if (axss == 0) "" else lformat("\\item Axioms: ~A~%", axss)
        val ulem_t = lformat("\\item Theorems: ~A~%", ulems)
        val prst_t = lformat("\\item Proof steps: ~A~%", prsteps)
        val inte_t = lformat("\\item Interactions: ~A~%", ints)
        val auto_t = lformat("\\item Automation: ~A.~A \\%~%", auto._1, auto._2)
        val notp_t = if (notprfd == 0) "" else lformat("\\item Not proved: ~A~%", notprfd)
        val invalid_t = if (invalid == 0) "" else lformat("\\item Invalid: ~A~%", invalid)
        // The ~{~A~} directive prints each item of the list in turn, and ~2% ends the block with
        // two newlines.
        val out_t = lformat("\\begin{itemize}~%~{~A~}\\end{itemize}~2%", List(pobs_t, axss_t, ulem_t, prst_t, inte_t, auto_t, notp_t, invalid_t))
        out_t
    }

    /**
     * Holds the unit name, the number of programs and the number of printed lines.
     */
    private type Unitstatistics = (Unitname, Int, Int)

    /**
      * counts the programs in the sequent lemmas and the lines of their printed form
      */
    def count_base_progs(un: Unitname): Unitstatistics = {
        // Only the sequent lemmas are searched, and their goal sequents are the source of the
        // programs.
        val b_progs = ProgFct.get_real_progs_of_seqs(theseqlemmas.map(_.thelemma))
        // The programs are pretty-printed together at indentation 0 and the lines of that text are
        // counted.
        val progs_len = MoreStringFct.number_of_lines(xpp(b_progs, 0))
        (un, b_progs.length, progs_len)
    }

    /**
     * Holds the name, the two flags and four counts, in the order built by lemmabase_statistic.
     */
    private type Lemmabasestatistics = (String, Boolean, Boolean, Int, Int, Int, Int)

    /**
      * the Ints are the number of theorems, of existing proofs, of proof steps and of interactions
      * @return
      */
    def lemmabase_statistic(n: String,  datap: Boolean, libp: Boolean): Lemmabasestatistics = {
        val linfos = thelemmas
        // The name and the two flags are passed through unchanged; only the four counts come from
        // the lemmas.
        val psteps = linfos.foldLeft(0)(_ + _.proofsteps)
        val inters = linfos.foldLeft(0)(_ + _.useractions)
        val thms = linfos.count(_.is_userlemma)
        val proofs = linfos.count(_.proofexistsp)
        (n, datap, libp, thms, proofs, psteps, inters)
    }


}
