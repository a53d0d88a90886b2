package kiv.automaton

import kiv.parser.StringAndLocation
import kiv.util.Typeerror

/** An option that can be given to the automaton, like a verification condition
  * modification */
sealed abstract class AutomatonOption {}

/**
 * The two stringOption overloads must stay inverses: each option maps to one string, and that
 * string parses back to the same option. A new option needs a case in both.
 */
object AutomatonOption {

  /**
    Convert an automaton option from a string to our internal presentation
    @param strloc The string that specifies this option and its location that we parsed
    @return The computer readable Option
  */
  def stringOption(strloc : StringAndLocation) : AutomatonOption = strloc.str match {
    case "no_definedness" => NoDefinednessAutomatonOption
    case "simplified_itl_axioms" => SimplifiedItlAutomatonOption
    case "expand_local_state" => ExpandStateAutomatonOption
    // The error carries the parsed location, so an unknown option is reported at its place in the
    // source.
    case _ => throw Typeerror("Unknown automaton option: "+strloc.str, strloc.loc)
  }

  /**
    Convert automaton options to strings
  */
  def stringOption(option : AutomatonOption) : String = option match {
    // Because AutomatonOption is sealed, the compiler can warn when a case is missing here, but
    // not when one is missing in the string parser above.
    case NoDefinednessAutomatonOption => "no_definedness"
    case SimplifiedItlAutomatonOption => "simplified_itl_axioms"
    case ExpandStateAutomatonOption => "expand_local_state"
  }

}

/** Don't translate programs with the correctness formula being definedness
  * preserving. */
case object NoDefinednessAutomatonOption extends AutomatonOption {
  def NoDefinednessAutomatonOption : AutomatonOption = this }

/** Instead of using a complicated technique to generate the vc of
  * programs, use the easier technique to generate ITL axioms that
  * strongly resemble the operational semantics of the program.
  */
case object SimplifiedItlAutomatonOption extends AutomatonOption {
  def SimplifiedItlAutomatonOption : AutomatonOption = this }

/** Expand the additionally introduced state name, i.e. the  @ state(...)
  * into the original formula. */
case object ExpandStateAutomatonOption extends AutomatonOption {
  def ExpandStateAutomatonOption : AutomatonOption = this }
