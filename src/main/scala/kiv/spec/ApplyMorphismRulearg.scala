package kiv.spec

import kiv.rule.Rulearg

/**
 * The morphism mixin of rule arguments (Rulearg extends it). No caller renames a rule argument
 * through it, so it declares no member.
 */
trait ApplyMorphismRulearg {
  this: Rulearg =>
}
