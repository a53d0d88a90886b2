package kiv.dataasm

import kiv.parser.Machine
import kiv.spec.Spec
import kiv.util.Primitive.detunion

/** The machines that a specification can use as submachines: the data ASMs among the
 *  specifications it is built on, with their own available submachines. */
object Submachines {

  def getSubmachines(speclist: List[Spec]): List[Machine] =
    speclist.foldLeft(List[Machine]())((machines, spec) =>
      detunion(machines, Machine.spec2machine(spec).toList ::: spec.availablesubmachines))
}
