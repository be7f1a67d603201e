package core;

/** Helper held by common.SharedDefaults; its callers need only the no-arg constructor. */
public class Helper {
}
