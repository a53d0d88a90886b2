/*
 * A beaver Symbol token that also keeps line, column, position and length for getters.
 */
package kiv.parser

import beaver.Symbol

/* Non-contextfree tokens (with values) */
class Terminal(private[this] val id: Short, private[this] val line: Int, private[this] val column: Int, private[this] val position: Int, private[this] val length: Int, private[this] val value: Any) 
	extends Symbol(id, line, column, length, value)
	{
	def getLine: Int = line;
	def getColumn: Int = column;
	/**
	 * Position is kept only here and is not passed to Symbol.
	 */
	def getPosition: Int = position;
	def getLength: Int = length;
	}
