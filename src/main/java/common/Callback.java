package common;

/** Callback type of NoOpCallback and SharedDefaults.NO_OP; it declares no methods. */
public interface Callback {
}
