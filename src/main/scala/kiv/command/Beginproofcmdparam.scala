package kiv.command

import kiv.util.KivType

/**
 * What beginning (or continuing) the proof of a theorem needs: the theorem's name, whether its
 * saved proof is loaded, whether an old proof is discarded, whether heuristics start switched off,
 * and the heuristics to select (None keeps the current ones).
 */
case class Beginproofcmdparam(beginproofname: String,
                              beginproofloadp: Boolean,
                              beginproofdiscardoldp: Boolean,
                              beginproofheuristicsoffp: Boolean,
                              beginproofheuristics: Option[List[String]]) extends KivType
