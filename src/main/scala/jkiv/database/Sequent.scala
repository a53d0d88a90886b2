package jkiv.database

import javax.swing.text._
import java.awt.Color
import kiv.communication._
import java.beans.PropertyChangeListener
import kiv.printer.Prettyprint
import kiv.parser.{Location, ZeroLocation}
import jkiv.GlobalProperties
import kiv.util.MoreStringFct

/**
 * A graphical representation of the Sequent part of a Goal.
 */

object Sequent {
  private final val defaultAttributes = new SimpleAttributeSet()
  private final val markTemporaryAttributes = new SimpleAttributeSet()
  private final val markRuleAttributes = new SimpleAttributeSet()
  private final val markChangedAttributes = new SimpleAttributeSet()
  private final val markRuleChangedAttributes = new SimpleAttributeSet()
  private final val highlightLocalAttributes = new SimpleAttributeSet()
  private final val highlightGlobalAttributes = new SimpleAttributeSet()
  private final val boldAttributes = new SimpleAttributeSet()

  private val defaultColor = GlobalProperties.getColor("Sequent.FG")

  StyleConstants.setForeground(defaultAttributes, defaultColor)

  StyleConstants.setForeground(markTemporaryAttributes,
    GlobalProperties.getColor("Sequent.MarkUnknown"))
  StyleConstants.setForeground(markRuleAttributes,
    GlobalProperties.getColor("Sequent.MarkRule"))
  StyleConstants.setForeground(markChangedAttributes,
    GlobalProperties.getColor("Sequent.MarkChanged"))
  StyleConstants.setForeground(markRuleChangedAttributes,
    GlobalProperties.getColor("Sequent.MarkRuleChanged"))

  StyleConstants.setBackground(highlightLocalAttributes,
    GlobalProperties.getColor("Sequent.HighlightLocal"))
  StyleConstants.setBackground(highlightGlobalAttributes,
    GlobalProperties.getColor("Sequent.HighlightGlobal"))

  StyleConstants.setBold(boldAttributes, true)

  def markToAttrSet(mt:  MarkingType) = mt match {
    case RuleMark         => markRuleAttributes
    case ChangedMark      => markChangedAttributes
    case RuleChangedMark  => markRuleChangedAttributes
    case TemporaryMark    => markTemporaryAttributes
    case UnMarked         => defaultAttributes
    case BoldMarked       => boldAttributes
  }

  def default = new Sequent(new kiv.communication.Sequent("", null, Nil, null))
}

class Sequent(seq: kiv.communication.Sequent)  {

  private val permMarkings = scala.collection.mutable.ListBuffer(seq.markings: _*)
  private val contextMarkings = scala.collection.mutable.ListBuffer[Marking]()

  private var bgColor: Color = null

  private val sequent = new DefaultStyledDocument()
  private var seqtext: String = _

  /**Links to some position in a source document.*/
  private var link: ObservableObject[String] = _
  def getSequent = seq.sequent

  def getText = seq.text

  private var contextTree: ContextNode = _

  /**Adds a string using the default text attributes*/
  private def addDefaultString(str: String) {
    addString(str, Sequent.defaultAttributes)
  }

  /**Sets the background color for the view*/
  def setBackground(bgColor: Color) {
    this.bgColor = bgColor
    StyleConstants.setBackground(unhighlighted, bgColor)
  }

  /**@returns The DefaultStyledDocument document that is used.*/
  def getDocument: StyledDocument = sequent

  /**@returns The string representation of this Sequent.*/
  def getSequentString: String = {
    try {
      sequent.getText(0, sequent.getLength)
    } catch {
      case _: BadLocationException => ""
    }
  }

  /**Appends a string to the embedded DefaultStyledDocument
   * with attributes given by @code{a}.
   */
  private def addString(str: String, a: AttributeSet) {
    try {
      sequent.insertString(sequent.getLength, str, a)
    } catch {case _: javax.swing.text.BadLocationException =>}
    seqtext = null
  }

  def printMarkings() = {
    var res = ""
    for (m <- permMarkings)
      // Length and type are written with no separator between them.
      res = res + ("<" + m.startIndex + "," + m.length + m.typ + ">")
    res
  }

  /** Removes all markings from the Document. */
  def removeAllMarks() {
    // Remove all marks to start from scratch
    sequent.setCharacterAttributes(0, sequent.getLength, Sequent.defaultAttributes, false)
    // Add permanent Markings again
    for (m <- permMarkings)
      // Permanent markings are reapplied after the reset so they stay visible; both calls merge
      // attributes, so highlight backgrounds are kept.
      sequent.setCharacterAttributes(m.startIndex, m.length, Sequent.markToAttrSet(m.typ), false)
  }

  /**Removes all marks for the given location.*/
  def removeMarks(loc: Location) {
    if (loc == null) return
    // Clearing just the region is done only when there are no permanent markings, since it would
    // erase one lying inside it; otherwise the whole document is reset and they are reapplied.
    if (permMarkings.size == 0)
      sequent.setCharacterAttributes(loc.position, loc.length,  Sequent.defaultAttributes, false)
    else removeAllMarks()
  }

  /**Removes all marks for the given context.*/
  def removeMarks(ctx: ContextNode) {
    if (ctx == null) return
    if (permMarkings.size == 0)
      sequent.setCharacterAttributes(ctx.start, ctx.getLength,  Sequent.defaultAttributes, false)
    else removeAllMarks()
  }

  /**Unmarks the document at old and adds marks at new.
   * If there are no permanent markings then we change just
   * the specified regions which can be quite fast.
   * Otherwise we remove all markings and add new ones.
   */
  def updateMark(last_loc: Location, new_loc: Location) {
    if (permMarkings.size == 0) {
      if (last_loc == null) {
        if (new_loc != null)
          addMark(new_loc)
      } else if (new_loc == null)
        removeMarks(last_loc)
      else {
        // Ends are inclusive: position 4, length 3 gives 4 to 6. The old range is reset before the
        // new one is marked, so an overlapping part ends up marked.
        val newStart = new_loc.position
        val lastStart = last_loc.position
        val newEnd = new_loc.position + new_loc.length - 1
        val lastEnd = last_loc.position + last_loc.length - 1

        //Ranges that don't coincide should be removed
        addMark(lastStart, lastEnd, UnMarked, false)
        //Ranges that are new should be changed
        addMark(newStart, newEnd, TemporaryMark, false)
      }
    } else {
      // A region reset could wipe permanent markings, so everything is reset, they are reapplied,
      // and then the new mark is added.
      removeAllMarks()
      addMark(new_loc)
    }
  }

  private def getMarkingFor(index1: Int, index2: Int) : Marking = {
    for (m <- contextMarkings)
      // Only an exact range counts; an overlapping highlight is not found.
      if (m.startIndex == index1 && index2 == index1 + m.length - 1)
        return m
    null
  }

  /**Highlights a region of the given document starting at index1 (incl.)
   * and ending at index2 (incl.) with the specified color.
   * If @code{remove} is true, then highlighting at the specified
   * range is removed.
   */
  def addHighlight(index1: Int, index2: Int, remove: Boolean, initialColor: Color) {
    var color = initialColor

    // Don't do anything unnecessary
    if (index1 >= sequent.getLength) return
    // Both indices are inclusive, so 3 to 5 covers 5 - 3 + 1 = 3 characters.
    if (index2 > sequent.getLength) return

    // See if marking is already there
    val oldMarking = getMarkingFor(index1, index2)
    if ((oldMarking == null) && remove) return
    if ((oldMarking != null) && remove) {
      // Removing paints the range with the view background given to setBackground.
      color = bgColor
      contextMarkings -= oldMarking
    }
    else if (oldMarking == null && !remove) {
      contextMarkings += new Marking(index1, index2 - index1 + 1, null)
    }
    // A separate attribute set is used, so the local highlight set shared through the companion
    // keeps its color.
    val attr = new SimpleAttributeSet()
    StyleConstants.setBackground(attr, color)
    sequent.setCharacterAttributes(index1, index2 - index1 + 1, attr, false)
  }

  /**Removes all highlighting from the Document.*/
  def removeAllHighlighting() {
    contextMarkings.clear
    // Unlike removeAllMarks this replaces attributes, so backgrounds and everything else are
    // dropped before the permanent markings return.
    sequent.setCharacterAttributes(0, sequent.getLength, Sequent.defaultAttributes, true)

    // Add permanent Markings again
    for (m <- permMarkings)
      sequent.setCharacterAttributes(m.startIndex, m.length, Sequent.markToAttrSet(m.typ), false)
  }

  /**Marks a region of the given document starting at index1 (incl.)
   * and ending at index2 (incl.) with the attributes of @code{mt}.
   * If @code{permanent} is true, the marking is kept and restored
   * whenever the marks are reset.
   */
  private def addMark(index1: Int, index2: Int, mt: MarkingType , permanent: Boolean) {
    // Out-of-range requests are ignored and leave the document unchanged.
    if (index1 >= sequent.getLength) return
    if (index2 > sequent.getLength) return

    if (permanent)
      // Stored as start and length, the form the reset loops read back.
      permMarkings += new Marking(index1, index2 - index1 + 1, mt)

    sequent.setCharacterAttributes(index1, index2 - index1 + 1, Sequent.markToAttrSet(mt), false)
  }

  /**
   * Marks the specified location in the document.
   * @param loc The Location in the document.
   * @param marking The Marking type to use, either UnMarked, TemporaryMark,
   * ChangedMark, RuleMark, RuleChangedMark, or BoldMarked
   */
  def addMark(loc: Location, marking: MarkingType = TemporaryMark) {
    if (loc != null)
      addMark(loc.position, loc.position + loc.length - 1, marking, false)
  }

  /**Callback for documents with expert mode on.*/
  def addObserverLink(pcl: PropertyChangeListener) = link.addObserver(pcl)
  def setObserverLink(pcl: PropertyChangeListener) = {
    // This drops every listener, including ones added through addObserverLink.
    link.deleteObservers
    link.addObserver(pcl)
  }

  def getLink : String = link.get

  /**Sets the link shown.*/
  def setLink(l : String) = {
	link.set(l)
  }

  def obj_at_path(obj:Any,path:List[Int]) : (Any,List[Int]) = {
  	// Lists are walked by position and other Products by element; a negative or out-of-range index
  	// stops the walk and the unused rest is returned. For List(a, (b, c)) the path 1 0 gives b
  	// with an empty rest.
  	if (path == List()) (obj,List()) else
	  {val hd = path.head
	  val rpath = path.tail
  	if (hd < 0) (obj,path) else obj match
	{case obj : List[_] => if (hd < obj.length) obj_at_path(obj(hd),rpath) else (obj,path)
	case obj : Product => if (hd < obj.productArity) obj_at_path(obj.productElement(hd), rpath) else (obj,path)
	case _ => (obj,path)}}}

  def ExprToPath(path:String,seq:kiv.proof.Seq) : String = {
	// Gives "NOGOAL" with no sequent, "NO PATH" if parsing fails, "ERROR" if walking or printing
	// fails, and "ILLEGAL" with the unused rest for a path not fully used.
	if (seq == null) "NOGOAL" else
  	try
	{val ints0 = MoreStringFct.divide_string_omit(path,' ').map(MoreStringFct.string_to_int)
	 // The second number must be zero and is dropped, so "3 0 1" becomes 3 1.
	 val ints = if (ints0.length < 2) ints0 else {
	   if (ints0(1) != 0) {System.err.println("Ignoring illegal non-zero second element of path in ExprtoPathGetter")};
	   ints0.head :: ints0.tail.tail
	 };
	try
	{val (obj,xpath) = obj_at_path(seq,ints)
	if (xpath == List()) Prettyprint.pp(obj)
	else "ILLEGAL" + xpath + " IN " + Prettyprint.pp(obj)}
  	catch {case _: Throwable => "ERROR"}}
  	catch {case _:Throwable => "NO PATH"}}
  
  def setLink(context: ContextNode) {
  	// Links change only in expert mode; the text is the path, a colon, then the printed
  	// expression.
  	if(GlobalProperties.getExpertMode()){
  		if (context == null) setLink("NONE") else {
		val path = context.getLink
		setLink(path + ":" + ExprToPath(path, seq.sequent))
  		}}}

  def getContext() : ContextNode = {
    contextTree
  }

  def getContext(index : Int) : ContextNode = {
    if(contextTree == null) return null
    contextTree.getContext(index)
  }

  // These run in the constructor before unhighlighted and link are assigned below, so nothing
  // called here may use those fields.
  addDefaultString(seq.text)
  removeAllMarks

  final private val unhighlighted = new SimpleAttributeSet()

  link = new ObservableObject[String]("unknown", "LINK")
  contextTree = seq.contextTree

  /**Adds highlighting to the document for the specified list
   * of Location's.
   * The global parameter indicates whether the highlighting
   * should be global (with a different color).
   */
  def addHighlight(locs: List[Location], global: Boolean) {
    val attr = if (global) Sequent.highlightGlobalAttributes else Sequent.highlightLocalAttributes

    for(loc <- locs) {
      // ZeroLocation entries are skipped; the others use their length directly, not an inclusive
      // end.
      if (loc != ZeroLocation) {
        sequent.setCharacterAttributes(loc.position, loc.length, attr, false)
      }
    }
  }

  def removeHighlight(locs: List[Location]) {
    for (loc <- locs) {
      if (loc != ZeroLocation)
        sequent.setCharacterAttributes(loc.position, loc.length, unhighlighted, false)
    }
  }

}
