/*
 * Wraps one lemma record from the theorem base and derives from it everything a theorem list
 * needs: a proof status, display strings, a color key, feature-flag predicates, and Swing menu
 * items that send commands to the prover. Every predicate recomputes from the current `theorem`,
 * which `update` replaces, so nothing is cached and a view refreshes by swapping the record. Menu
 * builders return null when an action does not apply to this theorem, and most items are disabled
 * while the owning unit is in its proved state. Flag items compute the complete new feature set
 * when the menu is built and send it through SetTheoremFeaturesCommand. Multi-selection items look
 * up each named theorem in `theorembase` to decide whether they are enabled and what their
 * tooltips say.
 */
package jkiv.database

import scala.language.postfixOps

import jkiv.util.StringUtilities
import java.nio.file._
import kiv.communication._
import kiv.lemmabase._
import kiv.printer.Prettyprint
import java.awt.event._
import jkiv.KivAction
import jkiv.gui.util.JKivMenuItem
import jkiv.gui.menu.JKivMenu
import jkiv.gui.util.JKivCheckBoxMenuItem
import jkiv.KIVSystem
import jkiv.gui.InputWindow
import javax.swing.AbstractAction

/**
 * `theorem` is mutable and is replaced only through `update`; `theorembase` supplies the unit's
 * proved state and the lookups by name used by the multi-selection menus.
 */
class TheoremView(var theorem: Lemmainfo0, val theorembase: TheoremBase) {

  /**
   * The eight possible proof states. Only dlg_proofstatus produces them, and getProofStatusVerbose
   * and colorName map each one to a text or a color key.
   */
  sealed abstract class Status
  object Status {
    case object SignatureInvalid extends Status
    case object Invalid extends Status
    case object UsedInvalid extends Status
    case object ForcedInvalidProved extends Status
    case object ForcedInvalidPartiallyProved extends Status
    case object Proved extends Status
    case object PartiallyProved extends Status
    case object Unproved extends Status
  }

  /**
   * Read again on every call, so enablement always reflects the unit's state at the moment the
   * menu is built.
   */
  def unitInProvedState = theorembase.unit.inProvedState

  /**
   * Classifies a lemma in two phases: a non-empty validity list always yields one of the four
   * invalid states, and only an empty list leads to the valid states. Example: validity holds one
   * entry with usedchangedp true and forcedinvalidp false, and no Siginvalid. siginv and forcedinv
   * are false, usedinv is true, so the result is UsedInvalid.
   */
  def dlg_proofstatus(linfo : Lemmainfo0) : Status = {
    val ltype = linfo.lemmatype
    val axiom = ltype.axiomlemmap;
    val inval = linfo.validity
    // A proof counts as present if the lemma reports an existing proof or if its proof bag has
    // entries.
    val proof = linfo.proofexistsp || !linfo.lemmaproofbag.isEmpty
    val comp = linfo.provedp
    // Because the list is known to be non-empty here, the `forall` checks below cannot be
    // vacuously true.
    if (inval != Nil) {
      val siginv = inval contains Siginvalid
      // Signature invalidity wins over everything else. Forced invalidity applies only when every
      // entry is forced, and it is then split by whether the proof is complete.
      val forcedinv = inval forall (_ forcedinvalidp)
      val usedinv = inval forall (x => x.forcedinvalidp || x.simpchangedp || x.usedchangedp)
      if(siginv) Status.SignatureInvalid
      else if(forcedinv) if (comp) Status.ForcedInvalidProved else Status.ForcedInvalidPartiallyProved
      else if(usedinv) Status.UsedInvalid
      else Status.Invalid
    } else {
      // With no validity problems, an axiom is reported as Unproved even if provedp is set.
      // Otherwise completeness is checked before partial existence.
      if(axiom) Status.Unproved
      else if(comp) Status.Proved
      else if(proof) Status.PartiallyProved
      else Status.Unproved
    }
  }


  def name : String = theorem.lemmaname
  /**
   * Takes the first goal kind whose predicate holds, in the order sequent, general, noeth, decl,
   * and falls back to the text "No goal". The result is then pretty-printed in truncated form.
   */
  def shortsequent : String = {
    val lgoal = theorem.lemmagoal
    val goalcont =
      if (lgoal.seqgoalp) lgoal.goalseq
      else if (lgoal.gengoalp) lgoal.goalgen
      else if (lgoal.noethgoalp) lgoal.goalnoeth
      else if (lgoal.declgoalp) lgoal.goaldecl
      else "No goal"

    Prettyprint.xpp_truncated(goalcont,0,5,false)
  }
  /**
   * Recomputed on every call. The is* predicates below each call it again, so a single predicate
   * may classify the lemma up to three times.
   */
  def proofstatus : Status = dlg_proofstatus(theorem)
  def features : Set[String] = theorem.simpfeatures.toSet
  def isUnlabeledDecllemma: Boolean = theorem.isUnlabeledDecllemma
  /**
   * Always false, so the `!isLocked` guards in the proof actions never exclude anything; the
   * remaining conditions alone decide.
   */
  def isLocked : Boolean = false

  def isAxiom : Boolean = {
    theorem.lemmatype == Axiomlemma
  }
  def isProofObligation : Boolean = {
    theorem.lemmatype == Obligationlemma
  }

  def isUserLemma : Boolean = {
    theorem.lemmatype == Userlemma
  }

  /**
   * Reads the raw simpfeatures list rather than the `features` set; getActionCopyTheorem uses it
   * to hide Copy for theorems that are already copies.
   */
  def isCopied : Boolean = theorem.simpfeatures contains "copied"

  /**
   * Any lemma type other than axiom or obligation is reported as "User Theorem", not only
   * Userlemma.
   */
  def typeString : String = {
    if(isAxiom) "Axiom"
    else if(isProofObligation) "Proof Obligation"
    else "User Theorem"
  }

  def isProofInvalid : Boolean = proofstatus == Status.Invalid
  def isUnproved : Boolean = proofstatus == Status.Unproved
  def isPartiallyProvedValid : Boolean = proofstatus == Status.PartiallyProved
  def isPartiallyProvedInvalid : Boolean = proofstatus == Status.ForcedInvalidPartiallyProved
  def isUsedInvalid : Boolean = proofstatus == Status.UsedInvalid
  def isProved : Boolean = proofstatus == Status.Proved
  def isProvedInvalid : Boolean = proofstatus == Status.ForcedInvalidProved
  def isSigInvalid : Boolean = proofstatus == Status.SignatureInvalid
  /**
   * Full invalidity covers Invalid, UsedInvalid and SignatureInvalid. Weak invalidity covers
   * UsedInvalid, both forced states and Invalid. UsedInvalid and Invalid belong to both groups.
   */
  def isFullInvalid : Boolean = proofstatus == Status.Invalid || proofstatus == Status.UsedInvalid || isSigInvalid
  def isWeakInvalid : Boolean = proofstatus == Status.UsedInvalid || isProvedInvalid || isPartiallyProvedInvalid || isProofInvalid
  /**
   * Full validity holds only for Proved, PartiallyProved and Unproved. Weak validity additionally
   * admits ForcedInvalidProved and ForcedInvalidPartiallyProved.
   */
  def isFullValid : Boolean = !isSigInvalid && !isFullInvalid && !isWeakInvalid
  def isWeakValid : Boolean = !isSigInvalid && !isFullInvalid

  /**
   * True for every status except Unproved, including the invalid ones. An axiom is Unproved unless
   * its validity list is non-empty.
   */
  def proofExists : Boolean = !(proofstatus == Status.Unproved)

  /**
   * The one-line forms pass the text through StringUtilities.normalizeWhiteSpaces, while the
   * multi-line forms return it unchanged.
   */
  def oneLineSequent : String = StringUtilities.normalizeWhiteSpaces(shortsequent)
  def multiLineSequent : String = shortsequent
  def oneLineComment : String = StringUtilities.normalizeWhiteSpaces(theorem.lemmacomment)
  def multiLineComment : String = theorem.lemmacomment

  /**
   * Axioms are handled before the status is examined. In the match, the case order matters: an
   * obligation that is Proved or PartiallyProved gets those texts, while an obligation in any
   * other state, including the invalid ones, is reported as still to be done.
   */
  def getProofStatusVerbose() : String = {
    if(isAxiom) {
      "An Axiom."
    } else {
      proofstatus match {
        case Status.Proved => "Proven."
        case Status.PartiallyProved => "A partial proof exists."
        case _ if isProofObligation => "Proof Obligation, still to be done."
        case Status.Unproved => "Theorem, still to be done."
        case Status.UsedInvalid => "Theorem is invalid, since it uses changed lemmas. Proof can be continued, will prune invalid parts."
        case Status.SignatureInvalid => "Theorem is SigInvalid, i.e. it uses symbols that are no longer present in the current signature."
        case Status.Invalid => "Theorem is invalid, since its goal changed."
        case Status.ForcedInvalidPartiallyProved => "Theorem is invalid, partial proof can be continued."
        case Status.ForcedInvalidProved => "Theorem is invalid, complete proof can be loaded."
        case _ => throw new IllegalArgumentException()
      }
    }
  }


  /**
   * Mirrors the case order of getProofStatusVerbose, so the color key and the verbose text always
   * agree for the same theorem.
   */
  def colorName : String = {
    if(isAxiom) {
      "ThmlistAxiom"
    } else {
      proofstatus match {
        case Status.Proved => "ThmlistProved"
        case Status.PartiallyProved => "ThmlistPartial"
        case _ if isProofObligation => "ThmlistNeedProof"
        case Status.Unproved => "ThmlistUnproved"
        case Status.UsedInvalid => "ThmlistUsedInvalid"
        case Status.SignatureInvalid => "ThmlistSigInvalid"
        case Status.Invalid => "ThmlistInvalid"
        case Status.ForcedInvalidPartiallyProved => "ThmlistForcedInvalidPartiallyProved"
        case Status.ForcedInvalidProved => "ThmlistForcedInvalidProved"
        case _ => throw new IllegalArgumentException()
      }
    }
  }

  // simp status of lemma
  def isLocalSimp : Boolean = features.contains("localsimp") || features.contains("ls")
  /**
   * Simp and local simp accept both a long and a short spelling, whereas every other flag below is
   * matched by a single exact string.
   */
  def isSimp : Boolean = features.contains("simp") || features.contains("s")
  def isLocalForward : Boolean = features.contains("localforward")
  def isForward : Boolean = features.contains("forward")
  def isLocalCut : Boolean = features.contains("localcut")
  def isCut : Boolean = features.contains("cut")
  def isElim : Boolean = features.contains("elim")
  def isVarElim : Boolean = features.contains("varelim")

  /**
   * The directional and weak simplifier variants use short codes only: ws, lws, as, ss, las and
   * lss.
   */
  def isWeakSimp : Boolean = {
    features.contains("ws")
  }
  def isLocalWeakSimp : Boolean = {
    features.contains("lws")
  }
  def isAntSimp : Boolean = {
    features.contains("as")
  }
  def isSucSimp : Boolean = {
    features.contains("ss")
  }
  def isLocalAntSimp : Boolean = {
    features.contains("las")
  }
  def isLocalSucSimp : Boolean = {
    features.contains("lss")
  }


  def isTl : Boolean = features.contains("tl")
  def isSMT : Boolean = features.contains("smt")
  def isNoSMT : Boolean = features.contains("nosmt")
  def isNoRW: Boolean = features.contains("norw")

  /**
   * Only sequent goals can qualify; the first element of the tuple returned by good_as_simp_rule
   * is the answer, and every other goal kind yields false.
   */
  def isGoodAsSimp : Boolean = theorem.lemmagoal match {
    case s:Seqgoal =>
      val (simprulep,frule,grule,_) = s.goalseq.good_as_simp_rule
      simprulep
    case _ => false
  }

  /**
   * These group all four variants, so a theorem with only "as" set still counts as a global
   * simplifier rule.
   */
  private def isAnyLocalSimp: Boolean = isLocalSimp || isLocalAntSimp || isLocalSucSimp || isLocalWeakSimp
  private def isAnyGlobalSimp: Boolean = isSimp || isAntSimp || isSucSimp || isWeakSimp

  /**
   * The first three columns exclude each other. The none column additionally requires
   * isGoodAsSimp, so a theorem with no simp flags that is not good as a simp rule appears in no
   * column.
   */
  def isGoodForLocalColumn: Boolean = isAnyLocalSimp && !isAnyGlobalSimp
  def isGoodForGlobalColumn: Boolean = isAnyGlobalSimp && !isAnyLocalSimp
  def isGoodForBothColumn: Boolean = isAnyGlobalSimp && isAnyLocalSimp
  def isGoodForNoneColumn: Boolean = isGoodAsSimp && !isAnyGlobalSimp && !isAnyLocalSimp

  /**
   * Returns a new set and leaves the theorem unchanged; the change takes effect only when the set
   * is sent to the prover. Example: features {"s","cut"} and flag "cut" give {"s"}, while flag
   * "elim" gives {"s","cut","elim"}.
   */
  def toggleFlag(flag : String) : Set[String] = if(features contains flag) features - flag else features + flag
  /**
   * Flags that are not present are simply ignored.
   */
  def removeFlags(flags : String*) : Set[String] = features -- flags

  // Actions
  def getActionView : JKivMenuItem = {
    val action = new KivAction("View", new ViewTheoremCommand(name))
    new JKivMenuItem(action)
  }

  def getActionAddLabels : JKivMenuItem = {
    val action = new KivAction("Add Labels to Declaration", new AddLabelsCommand(Some(name)))
    new JKivMenuItem(action)
  }
  /**
   * Opens the external editor on the given sequents file at this theorem's name, instead of
   * sending a prover command; unlike most actions, it is not gated by the proved state.
   */
  def getActionEdit(sequentsPath : Path) : JKivMenuItem = {
    val action = new AbstractAction("Edit") {
      override def actionPerformed(e: ActionEvent): Unit = {
        kiv.editor.EditorLauncher.openTheorem(sequentsPath.toFile.getAbsolutePath, name)
      }
    }
    new JKivMenuItem(action)
  }
  /**
   * Returns null for axioms and unproved theorems, so callers must check for null before adding
   * the item.
   */
  def getActionViewDepGraph : JKivMenuItem = {
    if(!isAxiom && proofstatus != Status.Unproved) {
      val action = new KivAction("View Dependency Graph", new ViewDependencyGraphCommand(name))
      new JKivMenuItem(action)
    } else {
      return null
    }
  }
  def getActionInsert : JKivMenuItem = {
    val action = new KivAction("Apply on Current Goal", new ApplyLemmaCommand(name))
    new JKivMenuItem(action)
  }

  /**
   * Builds a submenu with three entries that differ only in the mode string passed to
   * GenerateLemmaVariants; disabling the parent menu disables all of them at once.
   */
  def getActionGenerateVariants : JKivMenu = {

    val jm = new JKivMenu("Generate Variants")
    jm.setOpaque(true)
    jm.setBackground("MenuItem.BG")
    jm.setForeground("MenuItem.FG")

    val cnf_action = new KivAction("CNF Variants", new GenerateLemmaVariants(name, "CNF"))
    val jmi_cnf = new JKivMenuItem(cnf_action)
    val cp_action = new KivAction("Critical Pair Variants", new GenerateLemmaVariants(name, "CritPair"))
    val jmi_cp = new JKivMenuItem(cp_action)
    val red_action = new KivAction("Reduce Variants", new GenerateLemmaVariants(name, "Reduce"))
    val jmi_red = new JKivMenuItem(red_action)

    jm.add(jmi_cnf)
    jm.add(jmi_cp)
    jm.add(jmi_red)

    jm.setEnabled(!unitInProvedState)

    return jm
  }

  def getActionRenameTheorem : JKivMenuItem = {
    val action =  new AbstractAction("Rename") {
      override def actionPerformed(ae: ActionEvent): Unit = {
        // The input field is prefilled with the current name. ownChoice reads theorem.lemmaname
        // when OK is pressed, so a rename always uses the record current at that moment, and
        // cancelling sends nothing.
        new InputWindow(null, (s => "New theorem name:"), None, true, "Rename Theorem", List(), NullValidator, List("OK"),  true, Some(theorem.lemmaname)) {
          def cancel {/*ignore*/}
          def multipleChoices(items:List[(String, Int)], buttonname:String): Unit = ???
          def singleChoice(item:String, index:Int, buttonname:String): Unit = ???
          def ownChoice(item:String, buttonname:String) {
            KIVSystem.sendKIV(new RenameTheoremCommand(theorem.lemmaname, item))
          }
        }
      }
    }

    val jmi = new JKivMenuItem(action)
    jmi.setEnabled(!unitInProvedState)
    return jmi
  }
  def getActionCopyTheorem : JKivMenuItem = {
    // Returns null for copied theorems, before the action is built.
    if(isCopied) return null
    val action = new KivAction("Copy", new CopyTheoremCommand(Some(name)))
    val jmi = new JKivMenuItem(action)
    jmi.setEnabled(!unitInProvedState)
    return jmi
  }
  def getActionDelete : JKivMenuItem = {
    // Axioms and proof obligations cannot be deleted; for them this returns null.
    if(!isAxiom && !isProofObligation) {
      val action = new KivAction("Delete", new DeleteTheoremCommand(name))
      val jmi = new JKivMenuItem(action)
      jmi.setEnabled(!unitInProvedState)
      return jmi
    } else {
      return null
    }
  }

  /**
   * Treats all four local variants as one switch. When any of them is set, the item is shown
   * checked and clicking clears all four. Otherwise it adds only "ls". Example: features
   * {"las","s"} give alreadyLocalSimp true and the new set {"s"}.
   */
  def getActionLocalSimp(goodAsSimp : Boolean) : JKivCheckBoxMenuItem = {
    var alreadyLocalSimp = false
    if (isLocalSimp || isLocalAntSimp || isLocalSucSimp || isLocalWeakSimp) {
      alreadyLocalSimp = true
    }
    var newFeatures = removeFlags("ls", "las", "lss", "lws")
    // On a Set, `+=` rebinds the var to a new set, so the features snapshot taken above is not
    // modified.
    if (!alreadyLocalSimp) newFeatures += "ls"

    val action = new KivAction("Local Simplifier Rule", new SetTheoremFeaturesCommand(name, newFeatures))
    val jmi = new JKivCheckBoxMenuItem(action, alreadyLocalSimp)
    if(!goodAsSimp) jmi.setEnabled(false)
    return jmi
  }

  /**
   * Older single-flag form: it toggles only "ls" and leaves "las", "lss" and "lws" as they are.
   */
  def getActionOldLocalSimp(goodAsSimp : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Local Simplifier Rule", new SetTheoremFeaturesCommand(name, toggleFlag("ls")))
    val jmi = new JKivCheckBoxMenuItem(action, isLocalSimp)
    if(!goodAsSimp) jmi.setEnabled(false)
    return jmi
  }
  /**
   * Same scheme as getActionLocalSimp for the global variants: any of s, as, ss or ws counts as
   * set, and clicking clears all four or adds only "s".
   */
  def getActionSimp(goodAsSimp : Boolean) : JKivCheckBoxMenuItem = {
    var alreadySimp = false

    if (isSimp || isAntSimp || isSucSimp || isWeakSimp) alreadySimp = true
    var newFeatures = removeFlags("s", "as", "ss", "ws")
    if (!alreadySimp) newFeatures += "s"

    val action = new KivAction("Simplifier Rule", new SetTheoremFeaturesCommand(name, newFeatures))
    val jmi = new JKivCheckBoxMenuItem(action, alreadySimp)
    if(!goodAsSimp) jmi.setEnabled(false)
    return jmi
  }

  def getActionOldSimp(goodAsSimp : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Simplifier Rule", new SetTheoremFeaturesCommand(name, toggleFlag("s")))
    val jmi = new JKivCheckBoxMenuItem(action, isSimp)
    if(!goodAsSimp) jmi.setEnabled(false)
    return jmi
  }

  /**
   * The single-flag items share one pattern: the check state mirrors the current flag, clicking
   * toggles exactly that flag, and a false capability argument disables the item.
   */
  def getActionLocalForward(goodAsForw : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Local Forward Rule", new SetTheoremFeaturesCommand(name, toggleFlag("localforward")))
    val jmi = new JKivCheckBoxMenuItem(action, isLocalForward)
    if(!goodAsForw) jmi.setEnabled(false)
    return jmi
  }
  def getActionForward(goodAsForw : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Forward Rule", new SetTheoremFeaturesCommand(name, toggleFlag("forward")))
    val jmi = new JKivCheckBoxMenuItem(action, isForward)
    if(!goodAsForw) jmi.setEnabled(false)
    return jmi
  }
  def getActionLocalCut(goodAsCut : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Local Cut Rule", new SetTheoremFeaturesCommand(name, toggleFlag("localcut")))
    val jmi = new JKivCheckBoxMenuItem(action, isLocalCut)
    if(!goodAsCut) jmi.setEnabled(false)
    return jmi
  }
  def getActionCut(goodAsCut : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Cut Rule", new SetTheoremFeaturesCommand(name, toggleFlag("cut")))
    val jmi = new JKivCheckBoxMenuItem(action, isCut)
    if(!goodAsCut) jmi.setEnabled(false)
    return jmi
  }
  def getActionElim(goodAsElim : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Elimination Rule", new SetTheoremFeaturesCommand(name, toggleFlag("elim")))
    val jmi = new JKivCheckBoxMenuItem(action, isElim)
    if(!goodAsElim) jmi.setEnabled(false)
    return jmi
  }

  def getActionVarElim(goodAsElim : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("VarElimination Rule", new SetTheoremFeaturesCommand(name, toggleFlag("varelim")))
    val jmi = new JKivCheckBoxMenuItem(action, isVarElim)
    if(!goodAsElim) jmi.setEnabled(false)
    return jmi
  }

  def getActionTl(goodAsTl : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Temporal Logic Rule", new SetTheoremFeaturesCommand(name, toggleFlag("tl")))
    val jmi = new JKivCheckBoxMenuItem(action, isTl)
    if(!goodAsTl) jmi.setEnabled(false)
    return jmi
  }

  /**
   * The norw and SMT items take no capability argument and are therefore always enabled.
   */
  def getActionNoRW : JKivCheckBoxMenuItem = {
    val action = new KivAction("norw (disabled in context rewrite)", new SetTheoremFeaturesCommand(name, toggleFlag("norw")))
    new JKivCheckBoxMenuItem(action, isNoRW)
  }

  def getActionSMT : JKivCheckBoxMenuItem = {
    val action = new KivAction("SMT", new SetTheoremFeaturesCommand(name, toggleFlag("smt")))
    new JKivCheckBoxMenuItem(action, isSMT)
  }
  def getActionNoSMT : JKivCheckBoxMenuItem = {
    val action = new KivAction("NoSMT", new SetTheoremFeaturesCommand(name, toggleFlag("nosmt")))
    new JKivCheckBoxMenuItem(action, isNoSMT)
  }
  /**
   * The four directional items are disabled when goodAsrewrite is true, the same polarity used for
   * the Ant and Suc boxes in getActionDetailedsimplifier.
   */
  def getActionAntSimp(goodAsrewrite : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Antecedent", new SetTheoremFeaturesCommand(name, toggleFlag("as")))
    val jmi = new JKivCheckBoxMenuItem(action, isAntSimp)
    if(goodAsrewrite) jmi.setEnabled(false)
    return jmi
  }
  def getActionLocalAntSimp(goodAsrewrite : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Local Antecedent", new SetTheoremFeaturesCommand(name, toggleFlag("las")))
    val jmi = new JKivCheckBoxMenuItem(action, isLocalAntSimp)
    if(goodAsrewrite) jmi.setEnabled(false)
    return jmi
  }
  def getActionSucSimp(goodAsrewrite : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Succedent", new SetTheoremFeaturesCommand(name, toggleFlag("ss")))
    val jmi = new JKivCheckBoxMenuItem(action, isSucSimp)
    if(goodAsrewrite) jmi.setEnabled(false)
    return jmi
  }
  def getActionLocalSucSimp(goodAsrewrite : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Local Succedent", new SetTheoremFeaturesCommand(name, toggleFlag("lss")))
    val jmi = new JKivCheckBoxMenuItem(action, isLocalSucSimp)
    if(goodAsrewrite) jmi.setEnabled(false)
    return jmi
  }
  /**
   * The weak items use the usual polarity: they are disabled when goodAsWeak is false.
   */
  def getActionWeakSimp(goodAsWeak : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Weak Rule", new SetTheoremFeaturesCommand(name, toggleFlag("ws")))
    val jmi = new JKivCheckBoxMenuItem(action, isWeakSimp)
    if(!goodAsWeak) jmi.setEnabled(false)
    return jmi
  }
  def getActionLocalWeakSimp(goodAsWeak : Boolean) : JKivCheckBoxMenuItem = {
    val action = new KivAction("Local Weak Rule", new SetTheoremFeaturesCommand(name, toggleFlag("lws")))
    val jmi = new JKivCheckBoxMenuItem(action, isLocalWeakSimp)
    if(!goodAsWeak) jmi.setEnabled(false)
    return jmi
  }

  /**
   * Groups the six directional and weak flags in one submenu, ordered as global and local pairs.
   * Each box starts with its current flag state and toggles only its own flag when clicked.
   */
  def getActionDetailedsimplifier(goodAsSimp : Boolean, goodAsWeak : Boolean, goodAsrewrite : Boolean) : JKivMenu = {
    val actionsuc = new KivAction("Succedent", new SetTheoremFeaturesCommand(name, toggleFlag("ss")))
    val actionant = new KivAction("Antecedent", new SetTheoremFeaturesCommand(name, toggleFlag("as")))
    val actionweak = new KivAction("WeakRule", new SetTheoremFeaturesCommand(name, toggleFlag("ws")))

    val lactionant = new KivAction("LocalAntecedent", new SetTheoremFeaturesCommand(name, toggleFlag("las")))
    val lactionsuc = new KivAction("LocalSuccedent", new SetTheoremFeaturesCommand(name, toggleFlag("lss")))
    val lactionweak = new KivAction("LocalWeakRule", new SetTheoremFeaturesCommand(name, toggleFlag("lws")))

    val details = new JKivMenu("Simplifier Details")
    details.setOpaque(true)

    val ant = new JKivCheckBoxMenuItem("Ant", isAntSimp)
    val suc = new JKivCheckBoxMenuItem("Suc", isSucSimp)
    val weak = new JKivCheckBoxMenuItem("Weak", isWeakSimp)

    val lant = new JKivCheckBoxMenuItem("LocalAnt", isLocalAntSimp)
    val lsuc = new JKivCheckBoxMenuItem("LocalSuc", isLocalSucSimp)
    val lweak = new JKivCheckBoxMenuItem("LocalWeak", isLocalWeakSimp)

    ant.setAction(actionant)
    suc.setAction(actionsuc)
    weak.setAction(actionweak)

    lant.setAction(lactionant)
    lsuc.setAction(lactionsuc)
    lweak.setAction(lactionweak)

    // The directional boxes depend on goodAsrewrite, the weak boxes on goodAsWeak, and the whole
    // submenu on goodAsSimp; a disabled parent overrides enabled children.
    ant.setEnabled(!goodAsrewrite)
    suc.setEnabled(!goodAsrewrite)

    lant.setEnabled(!goodAsrewrite)
    lsuc.setEnabled(!goodAsrewrite)

    weak.setEnabled(goodAsWeak)
    lweak.setEnabled(goodAsWeak)

    details.add(ant)
    details.add(lant)
    details.add(suc)
    details.add(lsuc)
    details.add(weak)
    details.add(lweak)

    details.setEnabled(goodAsSimp)
    return details
  }

  /**
   * Because every value is derived from `theorem` when it is requested, replacing the record is
   * enough to refresh status, flags and the menus built afterwards.
   */
  def update(newTheorem : Lemmainfo0): Unit = {
    theorem = newTheorem
  }

  def getActionBeginProof : JKivMenuItem = {
    if(!isAxiom && !isLocked) {
      // The label is identical in both cases; only the command differs, re-proving when any proof
      // exists and starting fresh otherwise.
      val action = if(proofExists) new KivAction("New Proof", new ReproveCommand(name))
      else new KivAction("New Proof", new BeginProofCommand(name))
      val jmi = new JKivMenuItem(action)
      jmi.setEnabled(!unitInProvedState)
      return jmi
    } else {
      return null
    }
  }
  def getActionLoadProof : JKivMenuItem = {
    // Admits Proved, PartiallyProved, the two forced states and UsedInvalid; proofExists excludes
    // Unproved. Partial and used-invalid proofs get Continue, while Proved and ForcedInvalidProved
    // get Load. Example: ForcedInvalidPartiallyProved gives "Continue Proof".
    if(!isLocked && proofExists && (isWeakValid || isUsedInvalid)) {
      val action = if(isPartiallyProvedValid || isPartiallyProvedInvalid || isUsedInvalid)
        new KivAction("Continue Proof", new ContinueProofCommand(name))
      else
        new KivAction("Load Proof", new LoadProofCommand(name))
      val jmi = new JKivMenuItem(action)
      jmi.setEnabled(!unitInProvedState)
      return jmi
    } else {
      return null
    }
  }
  def getActionDeleteProof : JKivMenuItem = {
    if(!isLocked && proofExists) {
      val action = new KivAction("Delete Proof", new DeleteProofCommand(name))
      val jmi = new JKivMenuItem(action)
      jmi.setEnabled(!unitInProvedState)
      return jmi
    } else {
      return null
    }
  }
  def getActionInvalidateProof : JKivMenuItem = {
    // Together with proofExists, full validity limits this to Proved and PartiallyProved theorems.
    if(!isLocked && proofExists && isFullValid) {
      val action = new KivAction("Invalidate Proof", new InvalidateProofCommand(name, true))
      val jmi = new JKivMenuItem(action)
      jmi.setEnabled(!unitInProvedState)
      return jmi
    } else {
      return null
    }
  }
  def getActionReplayProof : JKivMenuItem = {
    // Replay, view and view-info appear whenever any proof exists, whatever the validity state.
    if(!isLocked && proofExists) {
      val action = new KivAction("Replay Proof", new ReplayProofCommand(name))
      val jmi = new JKivMenuItem(action)
      jmi.setEnabled(!unitInProvedState)
      return jmi
    } else {
      return null
    }
  }
  def getActionViewProof : JKivMenuItem = {
    if(!isLocked && proofExists) {
      val action = new KivAction("View Proof", new ViewProofCommand(name))
      new JKivMenuItem(action)
    } else {
      return null
    }
  }
  def getActionViewProofInfo : JKivMenuItem = {
    if(!isLocked && proofExists) {
      val action = new KivAction("View Proof Info", new viewProofinfoCommand(Some(name)))
      new JKivMenuItem(action)
    } else {
      return null
    }
  }

  /**
   * The guard checks this theorem, but enablement depends on every named theorem. The item is
   * disabled if any of them is an axiom or sig-invalid, or if the unit is proved. With an empty
   * list, only the unit state matters.
   */
  def getActionReplaySomeProofs(names : List[String]) : JKivMenuItem = {
    if(!isLocked && proofExists) {
      var retList = new collection.mutable.ListBuffer[Boolean]()
      var axiomList = new collection.mutable.ListBuffer[String]()
      var sigInvalidList = new collection.mutable.ListBuffer[String]()

      for(name <- names) {
        // Each name is looked up in the theorem base several times; a true entry means that
        // theorem is neither an axiom nor sig-invalid.
        retList += (!theorembase.getTheorem(name).isAxiom && !theorembase.getTheorem(name).isSigInvalid)
        if(theorembase.getTheorem(name).isAxiom == true) {
          axiomList += name
        }
        if(theorembase.getTheorem(name).isSigInvalid == true) {
          sigInvalidList += name
        }
      }

      val option : scala.Option[scala.List[String]] = Some(names)
      val action = new KivAction("Replay Proofs", new NewReplaySomeProofsCommand(option))
      val jmi = new JKivMenuItem(action)
      // The tooltip is built only for the offending names. If the item is disabled merely because
      // the unit is proved, it gets no tooltip.
      if(retList.contains(false) || unitInProvedState)  {
        jmi.setEnabled(false)

        if(axiomList.nonEmpty) {
          jmi.setToolTipText("Following theorems are axioms:")
          for(axiom <- axiomList) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + axiom )
          }
        }
        if(sigInvalidList.nonEmpty) {
          // Appends to the axiom list if that part was written, otherwise starts a new tooltip.
          // Example: names a (axiom) and b (sig-invalid) give "Following theorems are axioms:\n
          // -a\nFollowing theorems are sigInvalid:\n -b".
          jmi.setToolTipText(if(jmi.getToolTipText != null) jmi.getToolTipText + "\nFollowing theorems are sigInvalid:" else "Following theorems are sigInvalid:")
          for(sigInvalid <- sigInvalidList) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + sigInvalid )
          }
        }
      } else {
        jmi.setEnabled(true)
      }
      return jmi
    } else {
      return null
    }
  }

  /**
   * Both commands are built without a list of names; only this theorem's proof existence chooses
   * between them.
   */
  def getActionBeginSomeProofs : JKivMenuItem = {
    if(!isAxiom && !isLocked) {
      val action = if(proofExists) new KivAction("Begin Some Proof", new ReproveSomeCommand())
      else new KivAction("Begin Some Proof", new BeginSomeProofsCommand())
      val jmi = new JKivMenuItem(action)
      jmi.setEnabled(!unitInProvedState)
      return jmi
    } else {
      return null
    }
  }
  /**
   * Uses the same axiom and sig-invalid screening and the same tooltip text as
   * getActionReplaySomeProofs, but sends NewDeleteSomeProofsCommand.
   */
  def getActionDeleteSomeProofs(names : List[String]) : JKivMenuItem = {
    if(!isLocked && proofExists) {
      var retList = new collection.mutable.ListBuffer[Boolean]()
      var axiomList = new collection.mutable.ListBuffer[String]()
      var sigInvalidList = new collection.mutable.ListBuffer[String]()

      for(name <- names) {
        retList += (!theorembase.getTheorem(name).isAxiom && !theorembase.getTheorem(name).isSigInvalid)
        if(theorembase.getTheorem(name).isAxiom == true) {
          axiomList += name
        }
        if(theorembase.getTheorem(name).isSigInvalid == true) {
          sigInvalidList += name
        }
      }

      val option : scala.Option[scala.List[String]] = Some(names)
      val action = new KivAction("Delete Proofs", new NewDeleteSomeProofsCommand(option))
      val jmi = new JKivMenuItem(action)
      if(retList.contains(false) || unitInProvedState)  {
        jmi.setEnabled(false)

        if(axiomList.nonEmpty) {
          jmi.setToolTipText("Following theorems are axioms:")
          for(axiom <- axiomList) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + axiom )
          }
        }
        if(sigInvalidList.nonEmpty) {
          jmi.setToolTipText(if(jmi.getToolTipText != null) jmi.getToolTipText + "\nFollowing theorems are sigInvalid:" else "Following theorems are sigInvalid:")
          for(sigInvalid <- sigInvalidList) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + sigInvalid )
          }
        }
      } else {
        jmi.setEnabled(true)
      }
      return jmi
    } else {
      return null
    }
  }

  /**
   * Same screening and tooltip construction as the replay and delete variants, sending
   * NewInvalidateSomeProofsCommand for the whole list.
   */
  def getActionInvalidateSomeProofs(names: List[String]) : JKivMenuItem = {
    if(!isLocked && proofExists) {
      var retList = new collection.mutable.ListBuffer[Boolean]()
      var axiomList = new collection.mutable.ListBuffer[String]()
      var sigInvalidList = new collection.mutable.ListBuffer[String]()
      for (name <- names) {
        retList += (!theorembase.getTheorem(name).isAxiom && !theorembase.getTheorem(name).isSigInvalid)
        if (theorembase.getTheorem(name).isAxiom == true) {
          axiomList += name
        }
        if (theorembase.getTheorem(name).isSigInvalid == true) {
          sigInvalidList += name
        }
      }

      val option: scala.Option[scala.List[String]] = Some(names)
      val action = new KivAction("Invalidate Proofs", new NewInvalidateSomeProofsCommand(option))
      val jmi = new JKivMenuItem(action)
      if (retList.contains(false) || unitInProvedState) {
        jmi.setEnabled(false)

        if (axiomList.nonEmpty) {
          jmi.setToolTipText("Following theorems are axioms:")
          for (axiom <- axiomList) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + axiom)
          }
        }
        if (sigInvalidList.nonEmpty) {
          jmi.setToolTipText(if (jmi.getToolTipText != null) jmi.getToolTipText + "\nFollowing theorems are sigInvalid:" else "Following theorems are sigInvalid:")
          for (sigInvalid <- sigInvalidList) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + sigInvalid)
          }
        }
      } else {
        jmi.setEnabled(true)
      }
      return jmi

    } else {
      return null
    }
  }

  /**
   * A permanently disabled item that only carries its label as a notice.
   */
  def getActionNoMultActions : JKivMenuItem = {
    val jmi = new JKivMenuItem("Only multiple actions for proved theorems")
    jmi.setEnabled(false)
    return jmi
  }

  def getActionBothSimp(goodAsSimp : Boolean) : JKivMenuItem = {
    // Only the flags "s" and "ls" are considered here. Clicking removes both when both are set;
    // otherwise it sets both.
    val alreadySimp = isSimp && isLocalSimp
    val onlyOne = isGoodForLocalColumn || isGoodForGlobalColumn
    val nonSimp = !isSimp && !isLocalSimp

    var action : KivAction = null
    var newFeatures = removeFlags("s", "ls")
    if (!alreadySimp) {
      newFeatures += "s"
      newFeatures += "ls"
    }

    if (alreadySimp) {
      action = new KivAction("Delete Local & Global Simplifier Rules", new SetTheoremFeaturesCommand(name, newFeatures))
    } else {
      action = new KivAction("Add Local & Global Simplifier Rules", new SetTheoremFeaturesCommand(name, newFeatures))
    }

    val jmi = new JKivMenuItem(action)
    // Enablement changes only when this theorem sits in exactly one column. It is then enabled
    // only if neither "s" nor "ls" is set. Example: features {"as"} give onlyOne and nonSimp, so
    // the item is enabled and would send {"as","s","ls"}.
    if (onlyOne) {
      if (!nonSimp) {
        jmi.setEnabled(false)
      } else {
        jmi.setEnabled(true)
      }
    }
    return jmi
  }

  /**
   * The label is chosen from this theorem alone: Add if it is not a local simp rule, Delete if it
   * is. The command then covers all named theorems.
   */
  def getActionMultLocalSimp(goodAsSimp : Boolean, names: List[String]) : JKivMenuItem = {
    val option : scala.Option[scala.List[String]] = Some(names)
    var deleteRetList = new collection.mutable.ListBuffer[Boolean]()
    var addRetList = new collection.mutable.ListBuffer[Boolean]()
    
    var deleteStringList = new collection.mutable.ListBuffer[String]()
    var addStringList = new collection.mutable.ListBuffer[String]()

    var alreadySimp = false
    if (isLocalSimp) {
      alreadySimp = true
    }
    removeFlags("ls", "localsimp", "lws", "las", "lss")
    var action : jkiv.KivAction = null
    // For each name, deleteRetList records whether the theorem is a local simp rule and addRetList
    // the opposite. deleteStringList collects the names without the flag, and addStringList those
    // with it, which supply the tooltips below.
    for ( i <- 0 to (names.size - 1) ) {
      deleteRetList += theorembase.getTheorem(names(i)).isLocalSimp
      addRetList +=  !theorembase.getTheorem(names(i)).isLocalSimp
      if(!theorembase.getTheorem(names(i)).isLocalSimp) {
        deleteStringList += names(i)
      }
      if(theorembase.getTheorem(names(i)).isLocalSimp) {
        addStringList += names(i)
      }
    }

    if(!alreadySimp) {
      action = new KivAction("Add Local Simplifier Rules", new AddLocalSimplifierRulesCommand(option))
    } else {
      action = new KivAction("Delete Local Simplifier Rules", new DeleteLocalSimplifierRulesCommand(option))
    }

    val jmi = new JKivMenuItem(action)

    // The branch is chosen by comparing the item's text with the labels above, so any change to a
    // label must be made in both places.
    if(jmi.getText() == "Add Local Simplifier Rules" ) {
      // Adding is disabled if any named theorem already has the flag, and that theorem is listed
      // in the tooltip. Deleting is disabled if any named theorem lacks it.
      if(addRetList.contains(false)) {
        jmi.setEnabled(false)
        jmi.setToolTipText("Following theorems are already local simplifier rules:")
        for(i <- 0 to (addStringList.size - 1)) {
          jmi.setToolTipText(jmi.getToolTipText + "\n -" + addStringList(i) )
        }
      } else {
        jmi.setEnabled(true)
      }
    } else if (jmi.getText() == "Delete Local Simplifier Rules") {
      if(deleteRetList.contains(false)) {
        jmi.setEnabled(false)
        jmi.setToolTipText("Following theorems are not local simplifier rules:")
        for(i <- 0 to (deleteStringList.size - 1)) {
          jmi.setToolTipText(jmi.getToolTipText + "\n -" + deleteStringList(i) )
        }
      } else {
        jmi.setEnabled(true)
      }
    }

    return jmi

  }

  /**
   * Global counterpart of getActionMultLocalSimp. It uses isSimp, which matches "s" or "simp", and
   * the same label-driven enablement and tooltips.
   */
  def getActionMultSimp(goodAsSimp : Boolean, names: List[String]) : JKivMenuItem = {
    val option : scala.Option[scala.List[String]] = Some(names)
    var deleteRetList = new collection.mutable.ListBuffer[Boolean]()
    var addRetList = new collection.mutable.ListBuffer[Boolean]()

    var deleteStringList = new collection.mutable.ListBuffer[String]()
    var addStringList = new collection.mutable.ListBuffer[String]()

    var alreadySimp = false
    if (isSimp) {
      alreadySimp = true
    }
    removeFlags("s", "simp", "ws", "as", "ss")
    var action : jkiv.KivAction = null
    for ( i <- 0 to (names.size - 1) ) {
      deleteRetList += theorembase.getTheorem(names(i)).isSimp
      addRetList +=  !theorembase.getTheorem(names(i)).isSimp
      if(!theorembase.getTheorem(names(i)).isSimp) {
        deleteStringList += names(i)
      }
      if(theorembase.getTheorem(names(i)).isSimp) {
        addStringList += names(i)
      }
    }

    if(!alreadySimp) {
      action = new KivAction("Add Simplifier Rules", new AddSimplifierRulesCommand(option))
    } else {
      action = new KivAction("Delete Simplifier Rules", new DeleteSimplifierRulesCommand(option))
    }

    val jmi = new JKivMenuItem(action)

    if(jmi.getText() == "Add Simplifier Rules" ) {
      if(addRetList.contains(false)) {
        jmi.setEnabled(false)
        jmi.setToolTipText("Following theorems are already simplifier rules:")
        for(i <- 0 to (addStringList.size - 1)) {
          jmi.setToolTipText(jmi.getToolTipText + "\n -" + addStringList(i) )
        }
      } else {
        jmi.setEnabled(true)
      }
    } else if (jmi.getText() == "Delete Simplifier Rules") {
      if(deleteRetList.contains(false)) {
        jmi.setEnabled(false)
        jmi.setToolTipText("Following theorems are not simplifier rules:")
        for(i <- 0 to (deleteStringList.size - 1)) {
          jmi.setToolTipText(jmi.getToolTipText + "\n -" + deleteStringList(i) )
        }
      } else {
        jmi.setEnabled(true)
      }
    }

    return jmi
  }

  /**
   * The label depends on whether this theorem has both simp and local simp. Each named theorem
   * passes only if it has neither flag.
   */
  def getActionBothSimp(goodAsSimp : Boolean, names : List[String]) : JKivMenuItem = {
    val option : scala.Option[scala.List[String]] = Some(names)

    val alreadySimp = isLocalSimp && isSimp

    var retList = new collection.mutable.ListBuffer[Boolean]()
    var simpStringList = new collection.mutable.ListBuffer[String]()
    var localSimpStringList = new collection.mutable.ListBuffer[String]()

    val onlyOne = isGoodForLocalColumn || isGoodForGlobalColumn

    removeFlags("s", "ls", "ws", "lws", "as", "las", "ss", "lss")
    var action : jkiv.KivAction = null
    for(i <- 0 to (names.size - 1)) {
      retList += (!theorembase.getTheorem(names(i)).isSimp && !theorembase.getTheorem(names(i)).isLocalSimp)
      if(theorembase.getTheorem(names(i)).isSimp) {
        simpStringList += names(i)
      }
      if(theorembase.getTheorem(names(i)).isLocalSimp) {
        localSimpStringList += names(i)
      }
    }

    if (alreadySimp) {
      action = new KivAction("Delete Local & Global Simplifier Rules", new DeleteBothSimplifierRulesCommand(option))
    } else {
      action = new KivAction("Add Local & Global Simplifier Rules", new AddBothSimplifierRulesCommand(option))
    }
    val jmi = new JKivMenuItem(action)
    // Only when this theorem is in exactly one column can named theorems that already have a flag
    // disable the item. Their names are then listed under separate global and local headings, and
    // in every other case the item is enabled.
    if(onlyOne) {
      if(retList.contains(false)) {
        jmi.setEnabled(false)
        if(simpStringList.size > 0) {
          jmi.setToolTipText("Following theorems are already simplifier rules:")
          for(i <- 0 to (simpStringList.size - 1)) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + simpStringList(i) )
          }
        }
        if(localSimpStringList.size > 0) {
          if(jmi.getToolTipText != null) {
            jmi.setToolTipText(jmi.getToolTipText + "\nFollowing theorems are already local simplifier rules:")
          } else {
            jmi.setToolTipText("Following theorems are already local simplifier rules:")
          }
          for(i <- 0 to (localSimpStringList.size - 1)) {
            jmi.setToolTipText(jmi.getToolTipText + "\n -" + localSimpStringList(i) )
          }
        }
      } else {
        jmi.setEnabled(true)
      }
    } else {
      jmi.setEnabled(true)
    }
    return jmi
  }
}
