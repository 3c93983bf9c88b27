/*
 * Tags applyRequest calls: SESSION_CONFIG for capture parameters, DEFAULT for reset.
 */
package app.camera;

/** Which part of the camera's request a parameter update belongs to. */
public enum ParameterType {
    SESSION_CONFIG,
    DEFAULT
}
