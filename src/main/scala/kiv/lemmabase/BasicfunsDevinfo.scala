/*
 * Loads a unit's lemma base from the directory that unitlemmadir gives for that unit.
 */
package kiv.lemmabase
import kiv.project.Unitname

trait BasicfunsDevinfo{this: kiv.kivstate.Devinfo =>
   def load_unit_lemmabase_no_fuss(unit_name:Unitname) = Basicfuns.load_lemmabase_no_fuss(unitlemmadir(unit_name))
}
