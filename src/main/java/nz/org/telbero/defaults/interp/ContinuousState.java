/*
 * Empty base class named as the runtime class of continuous function values.
 */
package nz.org.telbero.defaults.interp;

abstract class ContinuousState {}
