/*
 * Maps exception specifications: the formula with the simple formula mapping and, for an
 * operation-specific one, the operation, which ap_hmap_partialop requires to stay a single plain
 * operation.
 */
package kiv.spec

import kiv.expr.{DefaultExceptionSpecification, ExceptionSpecification, OpExceptionSpecification}

trait ApplyMappingExceptionSpecification {
	this: ExceptionSpecification =>

	def ap_simplehmap(hmap: Sigmap): ExceptionSpecification = this match {
		case DefaultExceptionSpecification(fma) =>
			DefaultExceptionSpecification(fma.ap_simplehmap_fma(hmap))
		case OpExceptionSpecification(op,fma) =>
			OpExceptionSpecification(op.ap_hmap_partialop(hmap),fma.ap_simplehmap_fma(hmap))
	}
}
