package kiv.parser

object GeneratedParser {
  /**
   * Built once on first access of this object and shared thereafter.
   */
  val PARSING_TABLES = new _root_.beaver.ParsingTables(classOf[GeneratedParser])
}
