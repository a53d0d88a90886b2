package kiv.kivstate

import kiv.fileio.LoadFct
import kiv.gui.DialogFct
import kiv.gui.IOFunctions.read_lemmanames_pre
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint.lformat
import kiv.simplifier.SeqWithFeatures
import kiv.util.Basicfuns.{fail, print_info, print_info_anyfail, print_titled_info}

/**
 * The commands of the windows on the features of theorems, which make them simplifier, forward,
 * cut or elimination rules (global ones for the units above, local ones for the proofs of the
 * unit): each changes the features of the theorems in the theorem base.
 */
trait RuleCommandsDevinfo {
  self : Devinfo =>

  /****** changing features *******/

  /**
   * Gives the theorems the features that change makes of their features (the others stay as they
   * are). Changed elimination features make the unit's elimination rules anew.
   */
  private def change_features(names : List[String], change : List[String] => List[String]) : Devinfo = {
    val lemmas = devinfobase.thelemmas
    val theos = names.map(lemmas.get_lemma(_)).filter(l => change(l.simpfeatures) != l.simpfeatures)
                     .map(l => l.linfo_To_theorem.copy(theoremusedfors = change(l.simpfeatures)))
    if (theos.isEmpty) this
    else {
      val devinfo = devinput_change_lemma_arg(theos)
      val elimp = theos.exists(th => List("elim", "varelim").exists(fe =>
        th.theoremusedfors.contains(fe) != lemmas.get_lemma(th.theoremname).simpfeatures.contains(fe)))
      if (!elimp) devinfo
      else {
        val sysinfo = devinfo.devinfosysinfo
        val datas = sysinfo.sysdatas
        devinfo.set_devinfosysinfo(sysinfo.setSysdatas(
          datas.copy(elimrulelist = devinfo.devinfobase.gen_elimrules(datas.speclemmabases, true))))
      }
    }
  }

  private def add_features(names : List[String], features : List[String]) : Devinfo =
    change_features(names, fes => fes ::: features.filterNot(fes.contains))

  private def delete_features(names : List[String], features : List[String]) : Devinfo =
    change_features(names, _.filterNot(features.contains))

  /** Theorems (with a sequent) of the current unit that pass the test, chosen by the user. */
  private def ask_rule_theorems(label : String, test : Lemmainfo0 => Boolean) : List[String] = {
    val linfos = devinfobase.thelemmas.filter(l => l.lemmagoal.seqgoalp && test(l)).sortBy(_.lemmaname)
    if (linfos.isEmpty) print_info_anyfail("Theorems", "There is no such theorem.")
    val names = read_lemmanames_pre(label, Nil, false, linfos.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)),
                                    devinfosysinfo.is_specpt)
    if (names.isEmpty) fail
    names
  }

  /**
   * Adds the features to the named theorems that may get them (the others are named in a message),
   * or to the theorems (that may get them) that the user chooses.
   */
  private def add_rules(names : Option[List[String]], what : String, features : List[String],
                        good : Lemmainfo0 => Boolean) : Devinfo = names match {
    case Some(names) =>
      val (oks, bads) = names.partition { name =>
        val l = devinfobase.thelemmas.get_lemma(name)
        l.lemmagoal.seqgoalp && good(l)
      }
      if (bads.nonEmpty) print_info("Theorems", lformat("These theorems cannot be ~A: ~{~A~^, ~}", what, bads))
      add_features(oks, features)
    case None =>
      add_features(ask_rule_theorems(lformat("Make which theorems ~A?", what),
                                     l => good(l) && !features.forall(l.simpfeatures.contains)), features)
  }

  /** Deletes the features from the named theorems, or from the theorems that the user chooses among those with one of them. */
  private def delete_rules(names : Option[List[String]], what : String, features : List[String]) : Devinfo =
    delete_features(names.getOrElse(ask_rule_theorems(lformat("Which theorems are no longer ~A?", what),
                                                 _.simpfeatures.exists(features.contains))), features)

  private def good_simp(l : Lemmainfo0) : Boolean = l.thelemma.good_as_simp_rule._1

  def SetTheoremFeatures(lemname : String, features : List[String]) : Devinfo =
    change_features(List(lemname), _ => features)

  /****** simplifier rules *******/

  def AddSimplifierRules(names : Option[List[String]]) : Devinfo =
    add_rules(names, "simplifier rules", List("s"), good_simp)

  def DeleteSimplifierRules(names : Option[List[String]]) : Devinfo =
    delete_rules(names, "simplifier rules", SeqWithFeatures.globalsimpfeatures)

  def AddLocalSimplifierRules(names : Option[List[String]]) : Devinfo =
    add_rules(names, "local simplifier rules", List("ls"), good_simp)

  def DeleteLocalSimplifierRules(names : Option[List[String]]) : Devinfo =
    delete_rules(names, "local simplifier rules", SeqWithFeatures.localsimpfeatures)

  def AddBothSimplifierRules(names : Option[List[String]]) : Devinfo =
    add_rules(names, "global and local simplifier rules", List("s", "ls"), good_simp)

  def DeleteBothSimplifierRules(names : Option[List[String]]) : Devinfo =
    delete_rules(names, "simplifier rules", SeqWithFeatures.globalsimpfeatures ::: SeqWithFeatures.localsimpfeatures)

  /****** forward rules *******/

  def AddForwardRules(names : Option[List[String]]) : Devinfo =
    add_rules(names, "forward rules", List("forward"), _.thelemma.good_as_forward_rule)

  def DeleteForwardRules(names : Option[List[String]]) : Devinfo =
    delete_rules(names, "forward rules", List("forward"))

  def AddLocalForwardRules(names : Option[List[String]]) : Devinfo =
    add_rules(names, "local forward rules", List("localforward"), _.thelemma.good_as_forward_rule)

  def DeleteLocalForwardRules(names : Option[List[String]]) : Devinfo =
    delete_rules(names, "local forward rules", List("localforward"))

  /****** cut rules *******/

  def AddCutRulesAsk() : Devinfo = add_rules(None, "cut rules", List("cut"), _.thelemma.good_as_cut_rule)

  def DeleteCutRules(names : List[String]) : Devinfo = delete_features(names, List("cut"))

  def DeleteCutRulesAsk() : Devinfo = delete_rules(None, "cut rules", List("cut"))

  def AddLocalCutRules(names : List[String]) : Devinfo =
    add_rules(Some(names), "local cut rules", List("localcut"), _.thelemma.good_as_cut_rule)

  def AddLocalCutRulesAsk() : Devinfo =
    add_rules(None, "local cut rules", List("localcut"), _.thelemma.good_as_cut_rule)

  def DeleteLocalCutRules(names : List[String]) : Devinfo = delete_features(names, List("localcut"))

  def DeleteLocalCutRulesAsk() : Devinfo = delete_rules(None, "local cut rules", List("localcut"))

  def viewCutRules() : Devinfo = view_feature_rules("Cut rules", _.is_cutrule)

  def viewLocalCutRules : Devinfo = view_feature_rules("Local cut rules", _.is_localcutrule)

  /****** elimination rules (varelim: variable elimination rules) *******/

  private def elimfeature(varelim : Boolean) : String = if (varelim) "varelim" else "elim"

  private def add_elim_rules(names : Option[List[String]], varelim : Boolean) : Devinfo =
    add_rules(names, if (varelim) "variable elimination rules" else "elimination rules", List(elimfeature(varelim)),
              _.thelemma.good_as_elim_rule)

  def AddEliminationRules(names : List[String], varelim : Boolean) : Devinfo = add_elim_rules(Some(names), varelim)

  def AddEliminationRulesAsk(varelim : Boolean) : Devinfo = add_elim_rules(None, varelim)

  def DeleteEliminationRules(names : List[String], varelim : Boolean) : Devinfo =
    delete_features(names, List(elimfeature(varelim)))

  def DeleteEliminationRulesAsk(varelim : Boolean) : Devinfo =
    delete_rules(None, if (varelim) "variable elimination rules" else "elimination rules", List(elimfeature(varelim)))

  /****** any feature *******/

  /** Adds a feature that the user names (or chooses among those in use) to theorems that the user chooses. */
  def AddFeature : Devinfo = {
    val feature = DialogFct.select_elem("Add feature", "Which feature?",
                                        devinfobase.all_features_base.map(fe => (fe, fe)), true)
    if (!LoadFct.known_usedfors.contains(feature))
      print_info_anyfail("Add feature", lformat("There is no feature ~A.~%The features are: ~{~A~^ ~}", feature,
                                                LoadFct.known_usedfors))
    add_features(ask_rule_theorems(lformat("Add the feature ~A to which theorems?", feature),
                              !_.simpfeatures.contains(feature)), List(feature))
  }

  /** Deletes a feature that the user chooses from theorems that the user chooses. */
  def DeleteFeature : Devinfo = {
    val features = devinfobase.all_features_base
    if (features.isEmpty) print_info_anyfail("Delete feature", "No theorem has a feature.")
    val feature = DialogFct.select_elem("Delete feature", "Which feature?", features.map(fe => (fe, fe)), true)
    delete_features(ask_rule_theorems(lformat("Delete the feature ~A from which theorems?", feature),
                                 _.simpfeatures.contains(feature)), List(feature))
  }

  /** Shows the features of the theorems of the current unit. */
  def ViewFeatures() : Devinfo = {
    val linfos = devinfobase.thelemmas.filter(_.simpfeatures.nonEmpty).sortBy(_.lemmaname)
    print_titled_info("Features", lformat("The features of the theorems of ~A:", devinfocurrentunit.pp_unitname),
      if (linfos.isEmpty) "none" else lformat("~{~A~%~}", linfos.map(l => l.lemmaname + ": " + l.simpfeatures.mkString(" "))))
    this
  }

  /** Shows the theorems of the current unit that pass the test. */
  private def view_feature_rules(title : String, test : Lemmainfo0 => Boolean) : Devinfo = {
    val linfos = devinfobase.thelemmas.filter(l => l.lemmagoal.seqgoalp && test(l)).sortBy(_.lemmaname)
    print_titled_info(title, lformat("The ~A of unit ~A:", title.toLowerCase, devinfocurrentunit.pp_unitname),
      if (linfos.isEmpty) "none" else lformat("~{~A~2%~}", linfos.map(l => lformat("~A:~%~A", l.lemmaname, l.thelemma))))
    this
  }
}
