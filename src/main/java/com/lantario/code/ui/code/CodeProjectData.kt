package com.lantario.code.ui.code

/**
 * Immutable value for a project entry; only path may be null.
 */
data class CodeProjectData(
    val outfit: String,
    val phase: String,
    val name: String,
    val path: String?
)
