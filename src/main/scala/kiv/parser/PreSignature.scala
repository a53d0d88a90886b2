package kiv.parser
import kiv.expr._
import kiv.signature.Csignature
import kiv.util._



case class PreSignature(tycodeflist: List[PreSigTyCo], sortcommentlist: List[(TyCo, String)],
                        opdeflist: List[PreSigOp], procdeflist: List[PreSigProc],
                        vardeflist: List[PreSigVar],
                        popdeflist: List[PreSigOp], keywordTokens: List[StringAndLocation]) extends KivType with SourceLocation {
  /**
   * Covers only signature entries, so sort comments and keyword tokens contribute no locations.
   */
  override def locations = presigentries.flatMap(_.locations)

  /**
   * Sort comments and keyword tokens are not entries, so every entry-based view here skips them.
   */
  val presigentries : List[PreSigEntry] = tycodeflist ::: opdeflist ::: procdeflist ::: vardeflist ::: popdeflist
  def toplevelExprs : List[PreExpr]  = vardeflist.map(_.toPreXov)
  /** These are all toplevel pretypes that occur in signature entries. Note that this does not make
    * much sense to overload, because some signature entries may contain types (variables)
    */
  def toplevelTypes : List[PreType] = presigentries.flatMap(_.getAllPreTypes)
  def toplevelOpdefs: List[PreSigOp] = opdeflist ++ popdeflist
  /** This extracts all kiv-style comments (-- ... --) from a signature.
    */
  def kivComments : List[StringAndLocation] = presigentries.map(_.comment).filterNot(_.loc == ZeroLocation)
  /**
   * Null until assigned; union builds a fresh instance, so its result starts without one.
   */
  var csignature : Csignature = _

  /**
   * Each list is merged separately.
   */
  def union(other : PreSignature) : PreSignature = PreSignature(
    Primitive.detunion(tycodeflist, other.tycodeflist),
    Primitive.detunion(sortcommentlist, other.sortcommentlist),
    Primitive.detunion(opdeflist, other.opdeflist),
    Primitive.detunion(procdeflist, other.procdeflist),
    Primitive.detunion(vardeflist, other.vardeflist),
    Primitive.detunion(popdeflist, other.popdeflist),
    Primitive.detunion(keywordTokens, other.keywordTokens))

}
