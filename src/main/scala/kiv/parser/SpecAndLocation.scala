/*
 * Bundles a Spec with a StringAndLocation as one immutable value.
 */
package kiv.parser

import kiv.spec.Spec

case class SpecAndLocation(spec: Spec, strloc: StringAndLocation);
