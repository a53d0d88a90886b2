/*
 * Bundles a module with its parsed instantiated spec and end-module keyword.
 */
package kiv.parser

import kiv.module.Module

case class PreModule(module : Module, preinstspec : PreInstantiatedSpec, endmoduleKeyword : StringAndLocation)
