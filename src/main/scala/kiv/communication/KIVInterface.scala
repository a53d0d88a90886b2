package kiv.communication

import kiv.command.{Applyrulecmdparam, Beginproofcmdparam, Reusecompletecmdparam}
import kiv.expr.Expr
import kiv.heuristic.Heuinfo
import kiv.kivstate.Booloption
import kiv.proof.{Seq, Treepath}
import kiv.proofreuse.Nodeinfo
import kiv.project.{Specname, Unitname}
import kiv.spec.Theorem

/**
 * What the commands of the windows do to the system while a project is open: each
 * CosiCommand's apply calls one of these, and gets the interface to apply the next command to.
 */
trait KIVInterface {
  def ActualizeSpecification(unitname: Specname): KIVInterface
  def AddBothSimplifierRules(names: Option[List[String]]): KIVInterface
  def AddCutRulesAsk(): KIVInterface
  def AddEliminationRules(names: List[String], varelim: Boolean): KIVInterface
  def AddEliminationRulesAsk(varelim: Boolean): KIVInterface
  def AddExternProof(): KIVInterface
  def AddFeature: KIVInterface
  def AddForwardRules(names: Option[List[String]]): KIVInterface
  def AddGlobalHeuinfo(nameinfo: Option[(String, Heuinfo)]): KIVInterface
  def AddLabels(optlemname: Option[String]): KIVInterface
  def AddLocalCutRules(names: List[String]): KIVInterface
  def AddLocalCutRulesAsk(): KIVInterface
  def AddLocalForwardRules(names: Option[List[String]]): KIVInterface
  def AddLocalSimplifierRules(names: Option[List[String]]): KIVInterface
  def AddSimplifierRules(names: Option[List[String]]): KIVInterface
  def AddSpecheuinfo(): KIVInterface
  def AddTheoremUnit(unitname: Unitname): KIVInterface
  def AddUnits: KIVInterface
  def AnalyzeBranch(): KIVInterface
  def ApplyHotLemma(lemname: String, specname: String, instname: String): KIVInterface
  def ApplyLemma(name: String): KIVInterface
  def ApplyProofLemma(id: Int): KIVInterface
  def ApplyRule(name: String): KIVInterface
  def ApplyRuleArg(param: Applyrulecmdparam): KIVInterface
  def ApplyVDInduction(id: Int): KIVInterface
  def Backtrace(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]): KIVInterface
  def Backtrack(): KIVInterface
  def BeginProof(lemname: String): KIVInterface
  def BeginProofAsk(): KIVInterface
  def BeginProofExt(lemname: String, loadp: Boolean, discardoldp: Boolean, heuristicsoffp: Boolean): KIVInterface
  def BeginSomeProofs(param: Option[Reusecompletecmdparam]): KIVInterface
  def BeginSubproof(seq: Seq, commandlist: List[CosiCommand]): KIVInterface
  def ChangeLemmas(thmlist: List[Theorem]): KIVInterface
  def changeProjectname: KIVInterface
  def checkLibraries: KIVInterface
  def checkSpecifications: KIVInterface
  def CheckSpecTheorems(): KIVInterface
  def CloseCurrentUnit: KIVInterface
  def CloseProof(interactive: Boolean): KIVInterface
  def CloseThisUnit(): KIVInterface
  def CloseUnit(name: Unitname): KIVInterface
  def CloseUnits: KIVInterface
  def CntexContinueInfo: KIVInterface
  def CollapseTree(id: Int): KIVInterface
  def Continue(): KIVInterface
  def ContinueProof(theoremname: String): KIVInterface
  def ContinueProofArg(param: Beginproofcmdparam): KIVInterface
  def ContinueProofAsk(): KIVInterface
  def CopySpecification(unitname: Option[Unitname]): KIVInterface
  def CopyTheorem(name: Option[String]): KIVInterface
  def Counterexample(arg: Option[(List[Expr], Boolean, Boolean)]): KIVInterface
  def CreateDataSpecification(usedUnitnames: List[Specname]): KIVInterface
  def CreateModule(): KIVInterface
  def CreateReducedDataASMSpecification(unitname: Specname): KIVInterface
  def CreateSpecification(): KIVInterface
  def DeleteBothSimplifierRules(names: Option[List[String]]): KIVInterface
  def DeleteCutRules(names: List[String]): KIVInterface
  def DeleteCutRulesAsk(): KIVInterface
  def DeleteEliminationRules(names: List[String], varelim: Boolean): KIVInterface
  def DeleteEliminationRulesAsk(varelim: Boolean): KIVInterface
  def DeleteFeature: KIVInterface
  def DeleteForwardRules(names: Option[List[String]]): KIVInterface
  def DeleteLocalCutRules(names: List[String]): KIVInterface
  def DeleteLocalCutRulesAsk(): KIVInterface
  def DeleteLocalForwardRules(names: Option[List[String]]): KIVInterface
  def DeleteLocalSimplifierRules(names: Option[List[String]]): KIVInterface
  def DeleteModule(): KIVInterface
  def deleteProof(theoremname: String): KIVInterface
  def DeleteSimplifierRules(names: Option[List[String]]): KIVInterface
  def DeleteSomeProofs: KIVInterface
  def DeleteSpecheuinfo(): KIVInterface
  def DeleteSpecifications(unitnames: List[Unitname]): KIVInterface
  def DeleteTheorem(name: String): KIVInterface
  def DeleteTheorems(names: Option[List[String]]): KIVInterface
  def DeleteUnit(unitname: Unitname): KIVInterface
  def EditFormulas(): KIVInterface
  def editModule(): KIVInterface
  def EditPatterns(): KIVInterface
  def EditSequentsFile(unitname: Option[Unitname]): KIVInterface
  def EditSpecification: KIVInterface
  def EditThisSpecification: KIVInterface
  def editUnit(unit: Unitname): KIVInterface
  def EnableHeuristics(enable: Boolean): KIVInterface
  def EndSubproof(): KIVInterface
  def EnrichSpecification(unitnames: List[Specname]): KIVInterface
  def EnterLockedState(unitnames: List[Unitname]): KIVInterface
  def EnterLockedStateCurrent(): KIVInterface
  def EnterLockedStateModule(): KIVInterface
  def EnterLockedStateSpecification(): KIVInterface
  def EnterProvedState(unitnames: List[Unitname]): KIVInterface
  def EnterProvedStateCurrent(): KIVInterface
  def EnterProvedStateModule(): KIVInterface
  def EnterProvedStateSpecification: KIVInterface
  def EvalCounterExample(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]): KIVInterface
  def ExitKIV(): KIVInterface
  def ExitVerify(): KIVInterface
  def ExportProjectHTML(includeTheoremBases: Boolean, includeSymbols: Boolean, includeStatistics: Boolean, includeProofs: Boolean): KIVInterface
  def ExportProof(name: Option[String]): KIVInterface
  def FileSave(): KIVInterface
  def FixProject: KIVInterface
  def GenerateAssertionsDataASM(unitname: Specname): KIVInterface
  def GenerateLabelsDataASM(unitname: Specname): KIVInterface
  def generateLemmaVariants(theoremname: String, varianttype: String): KIVInterface
  def GoalAgain: KIVInterface
  def GoalAgainWithIndhyp: KIVInterface
  def HideFormulas: KIVInterface
  def HideSimplifierRules: KIVInterface
  def hideUnit(unitname: Unitname): KIVInterface
  def Import(dir_sels: Option[(String, List[String])]): KIVInterface
  def InitVerify(): KIVInterface
  def InstallModule: KIVInterface
  def InstallSpecifications(unitnames: List[Unitname]): KIVInterface
  def InstallUnit(unitname: Unitname): KIVInterface
  def InstantiateSpecification(unitname: Specname): KIVInterface
  def invalidateProof(theoremname: String, interactive: Boolean): KIVInterface
  def InvalidateSomeProofs: KIVInterface
  def KeepTree(id: Int, keep: Boolean): KIVInterface
  def LatexMegaStatistic: KIVInterface
  def latexPrintModules: KIVInterface
  def latexPrintShortLemmaInfos: KIVInterface
  def latexPrintSpecifications: KIVInterface
  def latexPrintSymbolTable: KIVInterface
  def LatexProofProtocol: KIVInterface
  def LatexReplay(): KIVInterface
  def LatexSpecification: KIVInterface
  def LatexTheorems: KIVInterface
  def LatexUsedProperties: KIVInterface
  def LeaveLockedState(unitnames: List[Unitname]): KIVInterface
  def LeaveLockedStateCurrent: KIVInterface
  def LeaveLockedStateModule: KIVInterface
  def LeaveLockedStateSpecification: KIVInterface
  def LeaveProvedState(unitnames: List[Unitname]): KIVInterface
  def LeaveProvedStateCurrent(): KIVInterface
  def LeaveProvedStateModule(): KIVInterface
  def LeaveProvedStateSpecification(): KIVInterface
  def LoadNewTheorems: KIVInterface
  def LoadParserAbbrevations(): KIVInterface
  def LoadProof(theoremname: Option[String]): KIVInterface
  def LoadTheorems: KIVInterface
  def LoadUnit: KIVInterface
  def MakeCurrentLemma(): KIVInterface
  def MakeLemma(id: Int, path_name: Option[(Treepath, String)]): KIVInterface
  def makeLibrary: KIVInterface
  def MarkRules(id: Int): KIVInterface
  def MarkSimprules(id: Int): KIVInterface
  def MergeExternBase: KIVInterface
  def moduleAdd: KIVInterface
  def moduleCreate(): KIVInterface
  def modulePrint(uname: Unitname): KIVInterface
  def NewDeleteSomeProofs(arg: Option[List[String]]): KIVInterface
  def NewReplaySomeProofs(arg: Option[List[String]]): KIVInterface
  def NextGoal(): KIVInterface
  def openGoalMultiplePopup(shiftPressed: Boolean, ctree_paths: List[List[Int]]): KIVInterface
  def openGoalPopup(shiftPressed: Boolean, ctree_path: List[Int]): KIVInterface
  def OpenGoals(): KIVInterface
  def OverwriteSequentsFile(): KIVInterface
  def PreviousGoal(): KIVInterface
  def PrintModule: KIVInterface
  def PrintModules(): KIVInterface
  def PrintShortLemmainfos(): KIVInterface
  def PrintSimplifierrules: KIVInterface
  def PrintSpecification: KIVInterface
  def PrintSpecifications(): KIVInterface
  def PrintSymbolTable(): KIVInterface
  def ProveSomeState(param: Reusecompletecmdparam): KIVInterface
  def PruneTree(id: Int, path: Option[Treepath]): KIVInterface
  def QuitTree(id: Int): KIVInterface
  def ReadHeuristicsFile(): KIVInterface
  def ReduceDataASM(unitname: Specname): KIVInterface
  def ReloadConfig: KIVInterface
  def ReloadModule: KIVInterface
  def ReloadonlythisUnit(unitname: Unitname): KIVInterface
  def ReloadPatterns: KIVInterface
  def ReloadSpecification: KIVInterface
  def ReloadSpecTheorems: KIVInterface
  def ReloadUnit(unitname: Unitname): KIVInterface
  def ReloadUnitFull(unitname: Option[Unitname]): KIVInterface
  def renameEntireLibrary(): KIVInterface
  def renameLibrary(unitNames: List[Unitname]): KIVInterface
  def renameModule(): KIVInterface
  def renameSpecification(): KIVInterface
  def renameTheorem(oldName: String, newName: String): KIVInterface
  def renameUnit(originalName: Unitname, newName: Option[String]): KIVInterface
  def ReplayAdjustRuleTree(id: Int, path: Option[Treepath]): KIVInterface
  def ReplayAllProofs(justinvalid: Boolean, replayprojectp: Boolean): KIVInterface
  def ReplayProject(justinvalids: Boolean): KIVInterface
  def ReplayProof(name: String, heu_names: Option[List[String]]): KIVInterface
  def ReplaySomeProofs(arg: Option[Reusecompletecmdparam]): KIVInterface
  def ReplaySomeState(arg: Reusecompletecmdparam): KIVInterface
  def ReplayTree(id: Int): KIVInterface
  def Reprove(theoremname: Option[String]): KIVInterface
  def ReproveSome(): KIVInterface
  def Save: KIVInterface
  def SaveParserAbbrevations(): KIVInterface
  def SavePruneViewTree(id: Int): KIVInterface
  def SaveUnit: KIVInterface
  def SelectHeuristics(heunames: Option[(Option[Boolean], List[String])]): KIVInterface
  def setOptions(options: List[Booloption]): KIVInterface
  def SetTheoremFeatures(lemname: String, features: List[String]): KIVInterface
  def ShowCurrentTree(dontrecycle: Boolean): KIVInterface
  def ShowGoalinfo: KIVInterface
  def ShowNewTheoremPopup(lemname: String): KIVInterface
  def showOptionsDialog(): KIVInterface
  def ShowTheorembase(): KIVInterface
  def ShowTheoremPopup(lemname: String): KIVInterface
  def ShowUnitsummary(): KIVInterface
  def specificationAdd: KIVInterface
  def specificationPrint(uname: Unitname): KIVInterface
  def SwitchGoal(id: Int): KIVInterface
  def SwitchGoalMenu(): KIVInterface
  def SwitchWindowsFlag: KIVInterface
  def TransmitHeuristicsState(): KIVInterface
  def TreeContinue(id: Int): KIVInterface
  def UninstallModule: KIVInterface
  def UninstallSpecifications(unitnames: List[Unitname]): KIVInterface
  def UninstallUnit(unitname: Unitname): KIVInterface
  def unlockProjectDir: KIVInterface
  def UnlockProofdir: KIVInterface
  def unmakeLibrary: KIVInterface
  def UpdateProof: KIVInterface
  def VerifyInfo(backtraceconditionlist: List[List[Expr]], backtracenodeinfolist: List[Nodeinfo]): KIVInterface
  def ViewAssertions(): KIVInterface
  def viewConfigFile: KIVInterface
  def viewCutRules(): KIVInterface
  def viewDependencyGraph(theoremname: Option[String]): KIVInterface
  def viewDependencyList: KIVInterface
  def viewEliminationRules: KIVInterface
  def viewEverythingProved: KIVInterface
  def viewExternProof(): KIVInterface
  def ViewFeatures(): KIVInterface
  def viewForwardRules(): KIVInterface
  def viewHeuristicInfo: KIVInterface
  def viewLocalCutRules: KIVInterface
  def viewLocalForwardRules(): KIVInterface
  def viewLocalSimplifierRules(): KIVInterface
  def viewModules: KIVInterface
  def viewOpHierarchy: KIVInterface
  def ViewParserAbbreviations(): KIVInterface
  def viewPatterns: KIVInterface
  def viewProjectStatistics: KIVInterface
  def viewProof(name: Option[String]): KIVInterface
  def viewProofinfo(name: Option[String]): KIVInterface
  def viewProvedstateInfo(): KIVInterface
  def ViewSignature(unitname: Unitname): KIVInterface
  def viewSimplifierRules(): KIVInterface
  def viewSimprulesProof: KIVInterface
  def viewSMTInfos: KIVInterface
  def viewSMTTheorems: KIVInterface
  def ViewSpecheuinfo(): KIVInterface
  def viewSpecification: KIVInterface
  def viewSpecifications: KIVInterface
  def viewSpecInfos: KIVInterface
  def ViewSpecLemma(lemname: String, specname: String, instname: String): KIVInterface
  def ViewSpecTheorem(specname: String, name: String): KIVInterface
  def viewSpecTheorems: KIVInterface
  def viewStatistic: KIVInterface
  def ViewSysinfo(): KIVInterface
  def viewTheorem(name: Option[String]): KIVInterface
  def viewTheorembase(): KIVInterface
  def viewTheoremBases: KIVInterface
  def ViewUnit(unitname: Unitname): KIVInterface
  def viewUsedSimprules: KIVInterface
  def viewUsedSpecTheorems: KIVInterface
  def WorkOnModule(): KIVInterface
  def WorkOnSpecification(): KIVInterface
  def WorkOnUnit(unitname: Option[Unitname]): KIVInterface
  def WriteHeuristicsFile(heunames: List[String]): KIVInterface
}
