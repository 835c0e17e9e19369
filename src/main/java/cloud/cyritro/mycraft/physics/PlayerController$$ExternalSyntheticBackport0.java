/*
 * Declares an empty final class that has no fields, methods or behaviour.
 */
package cloud.cyritro.mycraft.physics;

public final class PlayerController$$ExternalSyntheticBackport0 {}
