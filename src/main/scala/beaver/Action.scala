package beaver

/** Represents a reduce action on the LALR automaton. */
abstract class Action {
  /**
   * Reduce the input symbol arguments to produce a new symbol.
   * @param args Argument symbols
   * @param offset Index to start read argument symbols from
   * @return The reduced symbol
   */
  def reduce(args: Array[beaver.Symbol], offset: Int): beaver.Symbol
}

/** Reduces to a symbol without a value. */
object NONE extends Action {
  /**
   * Ignores args and offset and returns a new symbol whose value is null.
   */
  def reduce(args: Array[beaver.Symbol], offset: Int): beaver.Symbol =
    new beaver.Symbol(null)
}

/** Reduces to the argument symbol right after the offset. */
object RETURN extends Action {
  /**
   * Returns the existing symbol, not a copy. With offset 2 this is args(3), and it throws if
   * offset + 1 >= args.length.
   */
  def reduce(args: Array[beaver.Symbol], offset: Int): beaver.Symbol =
    args(offset + 1)
}
