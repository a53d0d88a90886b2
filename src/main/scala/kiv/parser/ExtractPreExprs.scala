/*
 * Declares the single query that lists a node's contained pre-expressions.
 */
package kiv.parser

trait ExtractPreExprs {
  def getAllPreExprs : List[PreExpr]
}
