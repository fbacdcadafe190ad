/*
 * Marks navigation-drawer setup code as experimental; kept at runtime.
 */
package com.drariro.mirrorclient.ui

@Retention(AnnotationRetention.RUNTIME)
annotation class ExperimentalNavController
