package jkiv.gui.menu

import javax.swing.{JMenu, JMenuItem}

import jkiv.KivAction
import kiv.communication._

/** The menus of the unit window's menu bar, shown while that window is up; each entry sends its
 *  command through a jkiv.KivAction. */
object UnitMenus {
  /** A menu of entries (name, command); null stands for a separator. */
  private def menu(name: String, entries: (String, Command)*): JMenu = {
    val m = new JKivMenu(name)
    for (e <- entries) if (e == null) m.addSeparator() else m.add(new JMenuItem(new KivAction(e._1, e._2)))
    m
  }

  def menus: List[JMenu] = List(
    menu("Specification",
      ("View Specification", ViewSpecificationCommand()),
      ("Print Specification", PrintSpecificationCommand()),
      ("Print Symbol Table", PrintSymbolTableCommand()),
      ("View Operation Hierarchy", ViewOpHierarchyCommand()),
      ("View Assertions", ViewAssertionsCommand()),
      ("View Configuration File", viewConfigFileCommand()),
      null,
      ("Check Spec Theorems", CheckSpecTheoremsCommand()),
      ("Reload Spec Theorems", ReloadSpecTheoremsCommand()),
      null,
      ("View Patterns", viewPatternsCommand()),
      ("Edit Patterns", EditPatternsCommand()),
      ("Reload Patterns", ReloadPatternsCommand()),
      ("Edit Formulas", EditFormulasCommand()),
      null,
      ("Load Parser Abbreviations", LoadParserAbbrevationsCommand()),
      ("Save Parser Abbreviations", SaveParserAbbrevationsCommand()),
      ("View Parser Abbreviations", ViewParserAbbreviationsCommand())),
    menu("Theorem Base",
      ("Show Theorem Base", ShowTheorembaseCommand()),
      ("View Theorem Base", ViewTheorembaseCommand()),
      ("View All Theorem Bases", ViewTheoremBasesCommand()),
      ("View Dependency List", viewDependencyListCommand()),
      ("View Used Spec Theorems", viewUsedSpecTheoremsCommand()),
      ("View System Info", ViewSysinfoCommand()),
      null,
      ("Load New Theorems", LoadNewTheoremsCommand()),
      ("Overwrite Sequents File", OverwriteSequentsFileCommand()),
      ("Print Short Theorem Infos", PrintShortLemmainfosCommand()),
      null,
      ("Merge Extern Theorem Base", MergeExternBaseCommand()),
      ("Add Extern Proofs", AddExternProofCommand()),
      ("Unlock Proof Directory", UnlockProofdirCommand()),
      null,
      ("View SMT Theorems", ViewSMTTheoremsCommand()),
      ("View SMT Infos", ViewSMTInfosCommand())),
    menu("Rules",
      ("View Simplifier Rules", viewSimplifierRulesCommand()),
      ("View Local Simplifier Rules", viewLocalSimplifierRulesCommand()),
      ("Print Simplifier Rules", PrintSimplifierrulesCommand()),
      ("Hide Simplifier Rules", HideSimplifierRulesCommand()),
      null,
      ("View Forward Rules", viewForwardRulesCommand()),
      ("Add Forward Rules", AddForwardRulesCommand(None)),
      ("Delete Forward Rules", DeleteForwardRulesCommand(None)),
      ("View Local Forward Rules", viewLocalForwardRulesCommand()),
      ("Add Local Forward Rules", AddLocalForwardRulesCommand(None)),
      ("Delete Local Forward Rules", DeleteLocalForwardRulesCommand(None)),
      null,
      ("View Cut Rules", viewCutRulesCommand()),
      ("Add Cut Rules", AddCutRulesAskCommand()),
      ("Delete Cut Rules", DeleteCutRulesAskCommand()),
      ("View Local Cut Rules", viewLocalCutRulesCommand()),
      ("Add Local Cut Rules", AddLocalCutRulesAskCommand()),
      ("Delete Local Cut Rules", DeleteLocalCutRulesAskCommand()),
      null,
      ("View Elimination Rules", viewEliminationRulesCommand()),
      ("Add Elimination Rules", AddEliminationRulesAskCommand(false)),
      ("Delete Elimination Rules", DeleteEliminationRulesAskCommand(false)),
      ("Add Variable Elimination Rules", AddEliminationRulesAskCommand(true)),
      ("Delete Variable Elimination Rules", DeleteEliminationRulesAskCommand(true)),
      null,
      ("View Features", ViewFeaturesCommand()),
      ("Add Feature", AddFeatureCommand()),
      ("Delete Feature", DeleteFeatureCommand())),
    menu("Heuristics",
      ("View Heuristic Info of the Specification", ViewSpecheuinfoCommand()),
      ("Add Heuristic Info", AddSpecheuinfoCommand()),
      ("Delete Heuristic Info", DeleteSpecheuinfoCommand()),
      ("View Global Heuristic Infos", viewHeuristicInfoCommand()),
      null,
      ("Read Heuristics File", ReadHeuristicsFileCommand())),
    menu("LaTeX",
      ("LaTeX Specification", LatexSpecificationCommand()),
      ("LaTeX Theorems", LatexTheoremsCommand()),
      ("LaTeX Short Theorem Infos", LatexPrintShortLemmaInfosCommand()),
      ("LaTeX Symbol Table", LatexPrintSymbolTableCommand()),
      ("LaTeX Used Properties", LatexUsedPropertiesCommand())))

  /** The rule entries of the popup of several selected theorems: each acts on the theorems named. */
  def theoremRules(names: List[String]): JMenu = menu("Rules",
    ("Add Forward Rules", AddForwardRulesCommand(Some(names))),
    ("Delete Forward Rules", DeleteForwardRulesCommand(Some(names))),
    ("Add Local Forward Rules", AddLocalForwardRulesCommand(Some(names))),
    ("Delete Local Forward Rules", DeleteLocalForwardRulesCommand(Some(names))),
    ("Delete Cut Rules", DeleteCutRulesCommand(names)),
    ("Add Local Cut Rules", AddLocalCutRulesCommand(names)),
    ("Delete Local Cut Rules", DeleteLocalCutRulesCommand(names)),
    ("Add Elimination Rules", AddEliminationRulesCommand(names, false)),
    ("Delete Elimination Rules", DeleteEliminationRulesCommand(names, false)),
    ("Add Variable Elimination Rules", AddEliminationRulesCommand(names, true)),
    ("Delete Variable Elimination Rules", DeleteEliminationRulesCommand(names, true)))
}
