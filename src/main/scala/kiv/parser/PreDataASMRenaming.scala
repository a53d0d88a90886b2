/*
 * Holds a parsed data ASM renaming: an old name and old state variables, paired with a new name
 * and renamed state variables. checkStateRenaming checks the two state lists and throws a
 * Typeerror at this renaming's location on the first failure. No program, label or keyword tokens
 * are carried.
 */
package kiv.parser

import kiv.printer.Prettyprint
import kiv.util._

case class PreDataASMRenaming(oldName: SymbolAndLocation,
                              oldState: List[PreXov],
                              newName: SymbolAndLocation,
                              newState: List[PrePolyXov]) extends SourceLocation with ExtractPreExprs with ExtractTokens {

  /**
   * The old and new name locations come first, then every location of each old state variable,
   * then of each renamed one.
   */
  override def locations:List[Location] = oldName.loc :: newName.loc :: oldState.flatMap(_.locations) ::: newState.flatMap(_.locations)
  def getAllPreExprs:List[PreExpr] = oldState ::: newState
  override val progTokens:List[StringAndLocation] = Nil
  override val labelTokens:List[PreLabelToken] = Nil
  override val keywordTokens:List[StringAndLocation] = Nil

  def checkStateRenaming() = {
    // Lengths are compared before duplicates, so lists of 2 and 3 variables fail here whatever
    // they contain.
    if(oldState.length != newState.length)
      throw Typeerror(Prettyprint.xformat("Lists of old state variables (~A) " +
        "and renamed state variables (~A) have different lengths.", oldState.map(_.xov), newState.map(_.xovsym)), location)

    val oldStateDups = ListFct.get_dups_once(oldState)
    if(!oldStateDups.isEmpty)
      throw Typeerror(Prettyprint.xformat("Lists of old state variables contains duplicates ~A.", oldStateDups.map(_.xov)), location)
    val newStateDups = ListFct.get_dups_once(newState)
    if(!newStateDups.isEmpty)
      throw Typeerror(Prettyprint.xformat("Lists of renamed state variables contains duplicates ~A.", newStateDups.map(_.xovsym)), location)
  }
}
