/*
 * Holds the parameter and result types of a parsed procedure signature and reports their source
 * locations.
 */
package kiv.parser

import kiv.util.KivType
import kiv.signature.{InstallSigPreProcType, GlobalSig}

case class PreProcType(svalueparams : List[PreType], svarparams: List[PreType], soutparams: List[PreType],
                       resulttype: PreType) extends KivType with SourceLocation with InstallSigPreProcType {
  /**
   * Concatenates the locations of each type in getAllPreTypes in order, so a unit result adds
   * none.
   */
  override def locations = getAllPreTypes.flatMap(inputType => inputType.pretycolocs)

  // the unit result type is left out
  def getAllPreTypes = svalueparams ++ svarparams ++ soutparams ++
    (if (resulttype == GlobalSig.unit_type) Nil else List(resulttype))
}
