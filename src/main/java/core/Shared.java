package core;

/** Marker interface implemented by common.SharedDefaults; its callers use no members. */
public interface Shared {
}
