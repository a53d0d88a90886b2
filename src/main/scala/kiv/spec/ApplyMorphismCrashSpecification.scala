/*
 * Rebuilds a CrashSpecification with its expressions, classifier variables and recovery procedure
 * mapped. withcrashneutrality, introducingsynced and introducingclassifier are copied unchanged,
 * and syncedwhen goes through apply_morphism_lambda.
 */
package kiv.spec

trait ApplyMorphismCrashSpecification {
  self : CrashSpecification =>
  def apply_morphism(morphism : Morphism) : CrashSpecification =
      CrashSpecification(self.crashpred map {_.ap_morphism(morphism)}, self.crashdomain map {_.ap_morphism(morphism)}, self.withcrashneutrality,
          self.syncedpred ap_morphism morphism, self.reexecrestriction ap_morphism morphism, self.introducingsynced, 
          self.crashclassifier map {_.ap_morphism_xov(morphism)}, self.classifierinit map (_ ap_morphism morphism), 
          self.introducingclassifier, self.syncedwhen map {_ apply_morphism_lambda morphism}, self.localcrash map (_ ap_morphism morphism),
          self.globalcrash map (_ ap_morphism morphism), self.recoveryproc map (_.ap_morphism(morphism)))

}
