/*
 * Models the lemma browser as a Swing tree whose root holds one node per specification lemma base,
 * optionally one per instance, and lemma leaves below, and keeps the view state that decides which
 * nodes appear. The companion's makeTree overloads build the tree top-down. They drop nodes hidden
 * by the library and simp-rule flags, by per-spec, per-instance or per-lemma visibility unless
 * showAll is set, and by the search string, and they set each child's parent after building it.
 * updateState and saveExpState record visibility and expansion changes keyed by node names.
 * loadStates resets everything and reads saved settings back for the current project, saveStates
 * writes them out, and the tree must be rebuilt for changed state to show.
 */
package jkiv.gui.strategywindow

import javax.swing.tree._
import jkiv.communication._
import kiv.fileio._
import kiv.lemmabase._
import kiv.project._

import java.io._

/* ------------------------------------------------- LEMMATREENODE ----------------------------------------------- */

abstract class LemmaTreeNode extends TreeNode {
  /**
   * Taken from GUICommunication.devinfo when the node is constructed.
   */
  var dev = GUICommunication.devinfo
  /**
   * In the node classes shown here getChildAt, getChildCount and getIndex all read this list, so
   * its order is the display order.
   */
  def childs : List[LemmaTreeNode]
  /**
   * Stays null on the root; the makeTree overloads assign it after building a parent, and the
   * state functions walk it upward to name specs and instances.
   */
  var parent : LemmaTreeNode = null
  override def getParent() : TreeNode = parent
  def isToplevelLemma = false
}

/* ------------------------------------------------- LEMMATREENODE COMPANION OBJECT ------------------------------ */

object LemmaTreeNode {

  // Configuration
  var pdebug = false

  // Search data
  var searchStr = ""
  /**
   * True matches lemma names by prefix, false by substring; see isSearched.
   */
  var searchPrefix = true

  // View Info
  var showAll = false
  /**
   * showAll disregards the stored + and - states, while hideSimpRules and hideLibrary still apply
   * even when showAll is set.
   */
  var hideSimpRules = false
  var hideLibrary = false

  // Store location
  var directory : File = null

  // expand / collapse  information
  // Cached visibility info:
  // Lemmabase level, given by (specname or specname*instname) + all lemmas
  // Instances : specname*instname
  // Specs: specname
  var lemmaStates : Map[(String, String, String), Boolean] = Map()
  /**
   * Keyed by (spec, shown instance name), with an uninstantiated instance appearing as
   * <uninstantiated>; specStates is keyed by spec name alone and also covers the top-level lemma
   * base.
   */
  var instStates : Map[(String, String), Boolean] = Map()
  var specStates : Map[String, Boolean] = Map()

  // Is node (Spec) / (Spec, Inst) expanded ?
  var expSpecs : Set[String] = Set()
  /**
   * Each pair holds the spec node's and the instance node's toString.
   */
  var expInsts : Set[(String, String)] = Set()

  /**
   * Accepts the current top-level spec name spn or any spec that has a speclemmabase; loadStates
   * uses it to drop entries for specs no longer present.
   */
  def existsSpec(specname: String, spn: String, base: Lemmabase, specbases: List[Speclemmabase]) : Boolean = {
    return specname == spn || specbases.exists( (p:Speclemmabase) => p.speclbname == specname )
  }

  /**
   * Instance names here are real ones, so callers pass "" for <uninstantiated>; the top-level spec
   * has only that empty instance, e.g. (spn, "") is true and (spn, "i1") is false.
   */
  def existsSpecInst(specname: String, instname:String, spn: String, base: Lemmabase, specbases: List[Speclemmabase]) : Boolean = {
    if(specname == spn) return instname == "";
    val optspb = specbases.find(_.speclbname == specname)
    if(optspb.isEmpty) return false
    val ilbs = optspb.get.speclbbases
    return ilbs.exists( (p: Instlemmabase) => p.instlbname == instname )
  }

  /**
   * Same lookup as existsSpecInst one level deeper: for the top spec the lemma is searched in
   * base, otherwise in the named instance's lemma base, and a missing spec or instance gives
   * false.
   */
  def existsSpecInstLem(specname: String, instname:String, lemmaname: String, spn: String, base: Lemmabase, specbases: List[Speclemmabase]) : Boolean = {
    if(specname == spn) return instname == "" && base.thelemmas.exists( (x: Lemmainfo0) => x.lemmaname == lemmaname )
    val optspb = specbases.find(_.speclbname == specname)
    if(optspb.isEmpty) return false
    val ilbs = optspb.get.speclbbases
    val optilb = ilbs.find(_.instlbname == instname)
    if(optilb.isEmpty) return false
    return optilb.get.instlbbase.thelemmas.exists( (x:Lemmainfo0) => x.lemmaname == lemmaname )
  }

  /**
   * Records a node being expanded or collapsed in expSpecs or expInsts, dispatching on node type;
   * a repeated add or remove only prints a warning and leaves the sets unchanged.
   */
  def saveExpState (node : LemmaTreeNode, isExpanded: Boolean) {
    if(pdebug) System.out.println("saveExpState:  " + node + ":" + isExpanded)

    val nodename = node.toString
    def specBranch() {
      if(isExpanded) {
        // If node has been expanded, store this information
        if( expSpecs.contains(nodename) ) {
          System.err.println("Warning: Trying to add " + nodename + " while already there")
        } else {
          expSpecs = expSpecs ++ Set(nodename)
        }
      } else {
	if( !expSpecs.contains(nodename) ) {
	  System.err.println("Warning: Trying to delete " + nodename + " not there")
	} else {
          if(pdebug) {
            if( expSpecs.contains(nodename) ) {
              System.out.println(" Deleting spec + insts of " + nodename)
            } else {
              System.out.println("Warning: Trying to deleting non-present spec + insts of " + nodename);
            }
	  }
          expSpecs = expSpecs &~ Set(nodename)
	  // Collapsing spec also means colapsing insts!
	  if(pdebug) System.out.println("Deleting instances:  " + expInsts.filter(_._1 == nodename))
          expInsts = expInsts.filter(_._1 != nodename)
	}
      }
    }

    // Instance level, keyed by (parent spec node name, instance node name).
    def instBranch() {
      if(isExpanded) {
        // If node has been expanded, store this information
        if( expInsts.contains((node.parent.toString, nodename)) ) {
          System.err.println("Warning: Trying to add (" + node.parent.toString + "," + nodename + ") while already there")
        } else {
          expInsts = expInsts ++ Set((node.parent.toString, nodename))
        }
      } else {
        // Else delete old information
	if( !expInsts.contains((node.parent.toString, nodename)) ) {
	  System.err.println("Warning: Trying to delete (" + node.parent.toString + "," + nodename + ") while not there")
        } else {
          expInsts = expInsts &~ Set((node.parent.toString, nodename))
        }
      }
    }

    node match {
      case _ : SpeclemmabaseNode => specBranch()
      // A lemma base directly under the root is the top-level spec's own base, so it is treated as
      // a spec; other lemma bases are instances, and lemma nodes are ignored.
      case _ : LemmabaseNode => if(node.parent.isInstanceOf[RootNode]) specBranch() else instBranch()
      case _ => {}
    }

    if(pdebug) {
      System.out.println("expSpecs = " + expSpecs.toList)
      System.out.println("expInsts = " + expInsts.toList)
    }
  }

  // Some(b) stores visibility b for the node's key, and None removes the entry so makeTree shows
  // the node again. Lemma keys are (spec, instance, lemma name) from getSpecInstName, lemma bases
  // use the same spec/instance split as saveExpState, and any other node is keyed as a spec by its
  // name.
  def updateState(node : LemmaTreeNode, isVisible : Option[Boolean]) {
    node match {
      case node : LemmaNode => {
        val (specname, instname) = getSpecInstName(node)
        if(isVisible.isEmpty)
          lemmaStates -= ((specname, instname, node.toString))
        else
          lemmaStates += (((specname, instname, node.toString)->isVisible.get))
      }
      case node : LemmabaseNode => if(!node.parent.isInstanceOf[RootNode]) {
        val specinst = (node.parent.toString, node.toString);
        if(isVisible.isEmpty)
          instStates -= specinst
        else
          instStates += ((specinst->isVisible.get))
      } else {
        val specname = node.toString
        if(isVisible.isEmpty)
          specStates -= specname
        else
          specStates += ((specname->isVisible.get))
      }
      case _ => {
        val specname = node.toString
        if(isVisible.isEmpty)
          specStates -= specname
        else
          specStates += ((specname->isVisible.get))
      }
    }
  }

  // For Lemmas
  def getSpecInstName (node : LemmaNode) : (String, String) = {
    // Under a spec node or a root-level lemma base the instance is <uninstantiated>; otherwise the
    // grandparent names the spec and the parent the instance, e.g. a lemma under instance node i1
    // of spec S gives (S, i1).
    node.parent match {
      case _ : SpeclemmabaseNode => (node.parent.toString, "<uninstantiated>")
      case _ : LemmabaseNode => if(node.parent.parent.isInstanceOf[RootNode]) (node.parent.toString, "<uninstantiated>") else (node.parent.parent.toString, node.parent.toString)
      case _ => throw new NoSuchElementException("Illegal node in getSpecInstName")
    }
  }

  // Reads back what updateState stored, choosing the key the same way; None means no stored state.
  def getState (node : LemmaTreeNode) : Option[Boolean] = {
    node match {
      case node : LemmaNode => {
        val (specname, instname) = getSpecInstName(node)
        lemmaStates.get((specname, instname, node.toString))
      }
      case node : LemmabaseNode => if(!node.parent.isInstanceOf[RootNode])
        instStates.get((node.parent.toString, node.toString))
      else specStates.get(node.toString)
      case _ => specStates.get(node.toString)
    }
  }

  // Clears all state and flags first, so a missing file leaves the defaults. Lines are split on
  // single spaces and matched by word count: 1 for a flag, 2 for a spec, 3 for an instance, 4 for
  // a lemma, with +, - or expanded as the last word.
  def loadStates(dir: File, specname: String, base: Lemmabase, specbases: List[Speclemmabase]) {
    lemmaStates = Map()
    instStates = Map()
    expSpecs = Set()
    expInsts = Set()
    specStates = Map()
    showAll = false
    hideSimpRules = false
    hideLibrary = false
    val filename = GlobalFileDirNames.config_lemmas_filename;
    val datei : File = new File(dir, filename);
    if(!datei.exists()) return
    val fis = new FileInputStream(datei);
    val isr = new InputStreamReader(fis);
    val br = new BufferedReader(isr);

    var line = br.readLine();
    while(line != null) {
      // A name containing a space changes the word count, so such a line lands in another case or
      // in the ignored default.
      val words = line.split(" ")
      words match {
        case Array("ShowAll") => showAll = true
        case Array("HideSimpRules") => hideSimpRules = true
        case Array("HideLibrary") => hideLibrary = true
        case Array(sn, "+") => if(existsSpec(sn, specname, base, specbases)) specStates += ((sn->true))
        case Array(sn, "-") => if(existsSpec(sn, specname, base, specbases)) specStates += ((sn->false))
        case Array(sn, "expanded") => if(existsSpec(sn, specname, base, specbases)) expSpecs ++= Set(sn)
        // Existence is checked with the real instance name, but the key keeps <uninstantiated> as
        // written, matching the tree's node names; e.g. "S <uninstantiated> -" checks (S, "") and
        // stores (S, <uninstantiated>) -> false.
        case Array(sn, in, "+") => if(existsSpecInst(sn, if(in == "<uninstantiated>") "" else in, specname, base, specbases)) instStates += (((sn, in)->true))
        case Array(sn, in, "-") => if(existsSpecInst(sn, if(in == "<uninstantiated>") "" else in, specname, base, specbases)) instStates += (((sn, in)->false))
        case Array(sn, in, "expanded") => {
          val realin = if(in == "<uninstantiated>") "" else in
          if(existsSpecInst(sn, realin, specname, base, specbases)) expInsts ++= Set((sn, in))
        }
        // Lemma entries survive only if the lemma still exists in that spec's or instance's base.
        case Array(sn, in, ln, "-") => {
          val realin = if(in == "<uninstantiated>") "" else in
          if(existsSpecInstLem(sn, realin, ln, specname, base, specbases)) lemmaStates += (((sn, in, ln) -> false))
        }
        case Array(sn, in, ln, "+") => {
          val realin = if(in == "<uninstantiated>") "" else in
          if(existsSpecInstLem(sn, realin, ln, specname, base, specbases)) lemmaStates += (((sn, in, ln) -> true))
        }
        case _ => {}
      }
      line = br.readLine()
    }
    br.close()
  }

  // Does nothing until directory is set; otherwise replaces the settings file with the current
  // state in the format loadStates reads, giving up with a message if deleting or creating the
  // file throws.
  def saveStates() {
    if(directory == null) {
      return
    }
    val filename = GlobalFileDirNames.config_lemmas_filename;
    val datei : File = new File(directory, filename);
    if(datei.exists()) {
      try {
        datei.delete()
      } catch {
        case x : Throwable => {
          System.err.println("Internal error in saveStates: Could not delete old version of file " + datei.getAbsolutePath())
          return
        }
      }
    }
    try {
      datei.createNewFile()
    } catch {
      case x : Throwable => {
        System.err.println("Internal error in saveStates: Could not create file " + datei.getAbsolutePath())
        return
      }
    }

    // The file was just recreated empty, so append mode writes from its start.
    val fos = new FileOutputStream(datei, true)
    var bw = new BufferedWriter(new OutputStreamWriter(fos))

    // Write global view states first
    if(hideSimpRules) bw.write("HideSimpRules\n")
    if(hideLibrary) bw.write("HideLibrary\n")
    if(showAll) bw.write("ShowAll\n")

    // Then lemmas
    for(((sn, in, ln), bv) <- lemmaStates) {
      bw.write(sn + " " + in + " " + ln + " " + (if(bv) "+" else "-") + "\n")
    }
    // Then instances
    for(((sn, in), bv) <- instStates) {
      bw.write(sn + " " + in + " " + (if(bv) "+" else "-") + "\n")
    }
    // Then specs
    for((sn, bv) <- specStates) {
      bw.write(sn + " " + (if(bv) "+" else "-") + "\n")
    }

    // expanded infos for instances
    for((sn, in) <- expInsts) {
      bw.write(sn + " " + in + " " + "expanded\n")
    }
    // expanded infos for specs
    expSpecs.foreach( (specname:String) => {
      bw.write(specname + " " + "expanded\n")
    }
                   )

    bw.close()
  }

  // Builds the whole lemma tree below a root node
  def makeTree(specname : String, base : Lemmabase, spbases:List[Speclemmabase], dvg:Devgraph) : LemmaTreeNode = {
    // Maybe the top-level spec itself has lemmas
    val optchild = makeTree(specname, "", false, base, true)

    // The top-level spec's own base, when it yields a node, comes first, followed by the other
    // spec bases in name order; each of them gets the root as parent.
    val childs = if(optchild.isEmpty) spbases.sortBy(_.speclbname).flatMap(makeTree(_, dvg)) else optchild.get :: spbases.sortBy(_.speclbname).flatMap(makeTree(_, dvg))
    val node = new RootNode(childs)
    childs.foreach (_.parent = node)

    return node
  }

  // Speclemmabse with all instlemmabases
  def makeTree(spbase : Speclemmabase, dvg:Devgraph) : Option[LemmaTreeNode] = {
    // The development graph tells whether the spec is a library spec, which hides it under
    // hideLibrary even when showAll is set.
    val libp = dvg.devget_spec(spbase.speclbname).libp
    if(libp && hideLibrary)
      return None
    if(!showAll && specStates.get(spbase.speclbname) == Some(false))
      return None

    val instlbases = spbase.speclbbases
    val childs = instlbases.flatMap(
      (inst : Instlemmabase) => {
        makeTree(spbase.speclbname, inst.instlbname, libp, inst.instlbbase, false)})
    if(childs.isEmpty) return None
    // With exactly one instance the instance level is skipped and its lemmas hang directly under
    // the spec node. Parent is still set on the instance nodes, so such lemmas keep their instance
    // node as parent and getSpecInstName still yields (spec, instance).
    val childs1 = if(childs.length == 1) childs.head.childs else childs
    val basenode = new SpeclemmabaseNode(spbase, libp, childs1)
    childs.foreach (_.parent = basenode)

    if(childs.isEmpty) None
    else Some(basenode)
  }

  // An all-lowercase search string is compared against the lowercased lemma name, and any
  // uppercase letter makes the comparison exact; e.g. "ind" matches Induction by prefix, while
  // "Ind" does not match induction.
  def isSearched(lemma : Lemmainfo0) = {
    // Search for lemma
    var search = searchStr
    var lowerSearch = searchStr.toLowerCase
    val ln =
      // Either ignore case in lemma or not, search always for lower if search keyphrase is lower
      if(search == lowerSearch) lemma.lemmaname.toLowerCase
      else lemma.lemmaname
    if(searchPrefix) ln.startsWith(searchStr)
    else ln.contains(searchStr)

  }
  // The top-level base is hidden through specStates and its lemmas use is_localsimprule, while an
  // instance base is hidden through instStates and uses is_simprule. Lemmas come from theseqlemmas
  // sorted by name, and a base with no surviving lemma, e.g. when the search matches none, yields
  // None.
  def makeTree(specname : String, instname : String, libp : Boolean, base : Lemmabase, topbase: Boolean): Option[LemmaTreeNode] = {
    val showninstname = if(instname == "") "<uninstantiated>" else instname
    if(!showAll &&
      (if(topbase) specStates.get(specname) else instStates.get((specname, showninstname))) == Some(false))
      return None

    val lemmas = base.theseqlemmas.sortBy(_.lemmaname)
    if(lemmas.isEmpty) return None;

    val childs = lemmas.flatMap ((lemma : Lemmainfo0) => makeTree(specname, showninstname ,lemma, if(topbase) lemma.is_localsimprule else lemma.is_simprule))
    // The top-level base is named after the spec and an instance base after the instance, with an
    // empty name shown as <uninstantiated>.
    val basenode = new LemmabaseNode(base, libp, childs, if(topbase) specname else instname)
    childs.foreach (_.parent = basenode)

    if(childs.isEmpty) None
    else Some(basenode)
  }

  // Filters in order: simp rules under hideSimpRules, then a stored false state unless showAll is
  // set, then the search string.
  def makeTree(specname : String, showninstname : String, lemma : Lemmainfo0, isSimp : Boolean) : Option[LemmaTreeNode] = {
    if(isSimp && hideSimpRules) return None
    if(!showAll && lemmaStates.get((specname, showninstname, lemma.lemmaname)) == Some(false)) return None

    if(!isSearched(lemma)) return None

    return Some(new LemmaNode(lemma))
  }
}
