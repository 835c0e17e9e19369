package cloud.cyritro.mycraft.net;

/**
 * Empty final class with no members.
 */
public final class ApiClient$$ExternalSyntheticBackport3 {}
