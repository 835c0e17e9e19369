/*
 * Declares an empty public final class with no fields or methods.
 */
package cloud.cyritro.mycraft.entity;

public final class AmbientCreatures$$ExternalSyntheticBackport0 {
}
