package cloud.cyritro.mycraft.audio;

/**
 * This class has no members.
 */
public final class ServerMusic$$ExternalSyntheticBackport0 {
}
