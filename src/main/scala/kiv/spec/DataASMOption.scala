package kiv.spec

/**
 * Sealed, so every subclass must be defined in this same file.
 */
abstract sealed class DataASMOption extends ApplyMappingDataASMOption with ApplyMorphismDataASMOption
