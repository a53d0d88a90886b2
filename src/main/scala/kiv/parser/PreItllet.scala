/*
 * Parsed PreItllet form: let and in tokens, declarations and body program.
 */
package kiv.parser



case class PreItllet(letToken : StringAndLocation, patvdl : PreVdl, inToken : StringAndLocation, prog : PrePExpr) extends PreAnyLet
