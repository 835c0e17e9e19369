/*
 * An empty final class with no fields or methods, holding no state or behaviour.
 */
package cloud.cyritro.mycraft.input;

public final class Hotbar$$ExternalSyntheticBackport0 {}
