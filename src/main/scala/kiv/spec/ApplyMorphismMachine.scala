/*
 * Rebuilds a Machine with its declarations, thread id, crash spec, data ASM type, state lists,
 * options and available submachines mapped. The name and usedsubmachines are copied unchanged.
 */
package kiv.spec

import kiv.parser._

trait ApplyMorphismMachine {
  self : Machine =>
  def apply_morphism(morphism : Morphism) : Machine =
   Machine(self.name, self.decllist map {_.apply_morphism(morphism)}, self.threadid map {_.ap_morphism_xov(morphism)}, self.crash apply_morphism morphism, self.dataasmtype apply_morphism morphism, self.state map {_.ap_morphism_xov(morphism)}, 
       self.localstate map {_.ap_morphism_xov(morphism)}, self.ghoststate map {_.ap_morphism_xov(morphism)}, self.options map {_ apply_morphism morphism},
       self.availablesubmachines map {_ apply_morphism morphism}, self.usedsubmachines)
}
